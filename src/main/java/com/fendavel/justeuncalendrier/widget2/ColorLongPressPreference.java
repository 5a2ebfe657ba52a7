/*
 * Adds long-press and tap handling to the checkbox child of a color checkbox preference row. A
 * long press is reported to one optional listener and always consumed; a tap on that child is
 * routed to the preference's own onClick.
 */
package com.fendavel.justeuncalendrier.widget2;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.fendavel.justeuncalendrier.settings.colorpreference.ColorCheckboxPreference;

public class ColorLongPressPreference extends ColorCheckboxPreference {

    private ColorLongPressListener longPressListener;

    public interface ColorLongPressListener {
        boolean onLongPress(Preference preference);
    }

    public ColorLongPressPreference(Context context) {
        super(context, null);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Assumes the bound row is a ViewGroup whose second child is the checkbox; the cast fails
        // if the root is not a ViewGroup.
        final View checkBoxView = ((ViewGroup) view).getChildAt(1);
        if (checkBoxView != null) {
            // Ajout d'un listener sur la checkbox
            checkBoxView.setOnLongClickListener(
                    v -> {
                        if (longPressListener != null) {
                            longPressListener.onLongPress(this);
                        }

                        // The long press is consumed whether or not a listener is set, and the
                        // listener's return value is ignored.
                        return true;
                    }
            );

            // Idem pour le onclick
            checkBoxView.setOnClickListener(
                    v -> onClick()
            );
        }
    }

    /**
     * Listener sur l'appui long
     */
    public void setLongPressListener(ColorLongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

}
