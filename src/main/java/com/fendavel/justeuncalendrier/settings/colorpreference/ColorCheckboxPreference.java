/*
 * Checkbox preference that also shows a colour swatch button; tapping the swatch opens a
 * ColorPickerDialog with an alpha slider, and pressing OK saves the picked colour. The colour is
 * kept in SharedPreferences under the preference key plus "_color", separate from the checkbox's
 * boolean value, and colorKeyFor builds the same key from outside. When the row view is created,
 * the swatch is filled from the stored colour if the preference is persistent. Otherwise it uses
 * the value given to setCurrentColor, falling back on the colorDefault XML attribute. Each new
 * colour that differs from the previous one is reported to the optional ColorSelectionListener.
 */
package com.fendavel.justeuncalendrier.settings.colorpreference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fendavel.justeuncalendrier.pro.R;

/**
 * Checkbox + text color button
 */
public class ColorCheckboxPreference extends CheckBoxPreference implements View.OnClickListener {

    /**
     * Interface permettant d'avertir du changement de couleur
     */
    public interface ColorSelectionListener {
        /**
         * Called after the new colour is saved, with this preference as first argument;
         * updateColor ignores the returned boolean.
         */
        boolean onPreferenceColorChanged(Preference preference, int color);
    }

    /**
     * Null until onCreateView has run, which is why updateColor checks it before painting.
     */
    private View colorButton;
    private ColorSelectionListener colorChangeListener;

    private int defaultColor = 0;
    /**
     * Last colour shown or chosen. It starts at 0, and onCreateView treats 0 as "not set" for a
     * non-persistent preference, so a value of 0 is replaced there by defaultColor.
     */
    private int currentColor;


    public ColorCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ColorCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }


    public void setColorChangeListener(ColorSelectionListener colorChangeListener) {
        this.colorChangeListener = colorChangeListener;
    }

    private void init(Context context,AttributeSet attrs) {
        // The layout must contain a view with id buttonChooseColor, since onCreateView uses that
        // lookup without a null check.
        setLayoutResource(R.layout.checkbox_color_preference);

        // The colorDefault attribute is the default color string. A value Color.parseColor rejects
        // is swallowed, which leaves defaultColor at 0.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ColorCheckboxPreference);
        try {
            String colorStr = styledAttrs.getString(R.styleable.ColorCheckboxPreference_colorDefault);
            if (colorStr != null) {
                defaultColor = Color.parseColor(colorStr);
            }
        } catch (Exception e) {
            // ignore
        }
        // Recycling sits after the try block, so it also runs when parsing the attribute throws.
        styledAttrs.recycle();
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View layout = super.onCreateView(parent);
        colorButton = layout.findViewById(R.id.buttonChooseColor);
        // The swatch handles its own clicks, so the preference's onClick below has nothing to do.
        colorButton.setOnClickListener(view -> showColorPicker());
        colorButton.setMinimumWidth(20);
        colorButton.setMinimumHeight(20);

        int color;
        // For a persistent preference the stored colour wins, with defaultColor when nothing is
        // stored; with key "agenda" the value is read from "agenda_color".
        if (isPersistent()) {
            final SharedPreferences prefs = getSharedPreferences();
            color = prefs.getInt(getColorKey(), defaultColor);
        } else {
            color = currentColor != 0 ? currentColor : defaultColor;
        }

        // With doSave false, showing the row never writes the colour back, but the listener still
        // fires if the colour differs from currentColor.
        updateColor(color, false);

        return layout;
    }

    /**
     * A appeler avant l'affichage si non persistant
     * @param currentColor couleur de départ
     */
    public void setCurrentColor(int currentColor) {
        // Only stores the value: it takes effect at the next onCreateView and does not notify the
        // listener.
        this.currentColor = currentColor;
    }

    private void updateColor(int newColor, boolean doSave) {
        if (colorButton != null) {
            colorButton.setBackgroundColor(newColor);
        }

        if (doSave) {
            // save color
            final SharedPreferences prefs = getSharedPreferences();
            prefs.edit().putInt(getColorKey(), newColor).apply();
        }

        // The comparison needs the previous currentColor, so it must run before the assignment
        // below overwrites it.
        if (newColor != currentColor && colorChangeListener != null) {
            colorChangeListener.onPreferenceColorChanged(this, newColor);
        }
        currentColor = newColor;
    }


    private void showColorPicker() {
        // The dialog opens on the current colour, with defaultColor as its default.
        afzkl.development.colorpickerview.dialog.ColorPickerDialog dialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(getContext(), currentColor,defaultColor);
        dialog.setAlphaSliderVisible(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (dialogInterface, which) -> {
            // ignore
        });
        // Only OK applies the colour, saving it and notifying; Cancel leaves the stored colour and
        // the swatch unchanged.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), (dialogInterface, which) -> {
            int newColor = dialog.getColor();
            updateColor(newColor, true);
        });
        dialog.show();
    }

    private String getColorKey() {
        // Must match colorKeyFor: key "holiday" gives "holiday_color".
        return getKey() + "_color";
    }

    public static String colorKeyFor(String key) {
        return key + "_color";
    }

    @Override
    public void onClick(View v) {
        // nothing here : handled by the button itself (in onCreateView)
    }
}
