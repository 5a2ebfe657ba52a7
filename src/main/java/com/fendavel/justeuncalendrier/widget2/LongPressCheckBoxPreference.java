/*
 * Adds long-press and tap handling to the checkbox child of a standard checkbox preference row. A
 * long press goes to one optional listener and is always consumed; a tap on that child calls the
 * preference's onClick, which toggles the checked state.
 */
package com.fendavel.justeuncalendrier.widget2;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

public class LongPressCheckBoxPreference extends CheckBoxPreference {

    private LongPressListener longPressListener;

    public interface LongPressListener {
        boolean onLongPress(Preference preference);
    }

    public LongPressCheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Relies on the row root being a ViewGroup whose child at index 1 is the checkbox.
        final View checkBoxView = ((ViewGroup) view).getChildAt(1);
        if (checkBoxView != null) {
            // Ajout d'un listener sur la checkbox
            checkBoxView.setOnLongClickListener(
                    v -> {
                        if (longPressListener != null) {
                            longPressListener.onLongPress(this);
                        }

                        // Returning true consumes the long press even with no listener, and the
                        // listener's own return value is not used.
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
    public void setLongPressListener(LongPressListener longPressListener) {
        this.longPressListener = longPressListener;
    }

}
