/*
 * Custom view that paints a colour as a rounded swatch with a cyan border and opens a
 * ColorPickerDialog when tapped. The starting colour comes from the colorDefault attribute of the
 * ColorCheckboxPreference styleable. setColor changes it from a colour string, and pressing OK in
 * the dialog changes it to the picked colour. Every accepted colour goes through setCurrentColor,
 * which stores it for getColor, rebuilds the background and notifies the optional
 * ColorChangeListener.
 */
package com.fendavel.justeuncalendrier.settings.colorpreference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.fendavel.justeuncalendrier.pro.R;

/**
 * Icone qui affiche une couleur et qui au clic ouvre le color picker
 */
public class ColorIcon extends View {

    public interface ColorChangeListener {
        /**
         * Called on each set, even when the new colour equals the old one.
         */
        void onColorChanged(int newColor);
    }

    /**
     * Never changed in this class, so the dialog always receives 0 as its default.
     */
    private int defaultColor = 0;

    private ColorChangeListener onChangeListener;

    private int color;

    public ColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public ColorIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs) {
        // Reuses the ColorCheckboxPreference styleable, and its colorDefault attribute is read as
        // the initial color string.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ColorCheckboxPreference);
        try {
            String colorStr = styledAttrs.getString(R.styleable.ColorCheckboxPreference_colorDefault);
            if (colorStr != null) {
                // The listener cannot be set yet during construction, so this initial colour is
                // never reported.
                setCurrentColor(Color.parseColor(colorStr));
            }
        } catch (Exception e) {
            // ignore
        }
        styledAttrs.recycle();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPicker();
            }
        });
        // A 20x20 minimum keeps the swatch tappable when the layout gives it no size.
        setMinimumWidth(20);
        setMinimumHeight(20);
    }

    private void setCurrentColor(int currentColor) {
        setBackgroundColor(currentColor);

        this.color = currentColor;
        // The rounded drawable replaces the plain background set above: the colour is filled, the
        // corners are rounded by 3 and a 2-pixel cyan stroke is drawn around it.
        GradientDrawable bgndGradient = new GradientDrawable();
        bgndGradient.setColor(currentColor);
        bgndGradient.setCornerRadius(3);
        bgndGradient.setStroke(2, Color.CYAN);
        setBackground(bgndGradient);
        // Redraws and remeasures so the new background shows at once.
        invalidate();
        requestLayout();

        if (onChangeListener != null) {
            onChangeListener.onColorChanged(currentColor);
        }
    }

    public void setColor(String value) {
        // A null or empty value is replaced by a fixed ARGB string; an unparseable value is
        // swallowed, leaving the colour unchanged and the listener not called.
        String toParse = TextUtils.isEmpty(value) ? "#00000000" : value;
        try {
            setCurrentColor(Color.parseColor(toParse));
        } catch (Exception e) {
            // ignore
        }
    }

    public int getColor() {
        return color;
    }

    private void showColorPicker() {
        // The picker starts from the stored colour, with defaultColor (always 0) as its default.
        final afzkl.development.colorpickerview.dialog.ColorPickerDialog dialog = new afzkl.development.colorpickerview.dialog.ColorPickerDialog(getContext(), color,defaultColor);
        dialog.setAlphaSliderVisible(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ignore
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only OK applies the colour; Cancel does nothing.
                int newColor = dialog.getColor();
                setCurrentColor(newColor);
            }
        });
        dialog.show();
    }


    /**
     * Set after construction, so only later changes are reported.
     */
    public void setOnChangeListener(ColorChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }
}
