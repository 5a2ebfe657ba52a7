package com.fendavel.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.evenementperso.PersonalEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Styles a TextView from a PersonalEvent's picto data: pictoType holds the font key, picto the
 * glyph, pictoColor the glyph color.
 */
public class FontStyler {

    /**
     * Keys accepted by getTypeface; each one maps to a font file under assets.
     */
    public static String fontAwesomeKey = "FA";
    public static String zodiacKey = "ZODIAC";
    public static String weatherKey = "W";

    private static String fontAwesomePath = "fonts/fontawesome-webfont.ttf";
    private static String zodiacPath = "fonts/gezodiac.ttf";
    private static String weatherPath = "fonts/weathericons-regular-webfont.ttf";

    private static Map<String, String> fontPaths = new HashMap<>();
    static {
        fontPaths.put(fontAwesomeKey, fontAwesomePath);
        fontPaths.put(zodiacKey, zodiacPath);
        fontPaths.put(weatherKey, weatherPath);
    }

    /**
     * Creates a new Typeface from assets on every call.
     */
    public static Typeface getTypeface(Context context, String fontKey) {
        String path = fontPaths.get(fontKey);
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    public static void applyStyle(Context context, TextView tv, PersonalEvent pe, int defaultTextSize, int defaultTextColor) {
        if (pe != null) {
            Typeface typeface = getTypeface(context, pe.getPictoType() /*picto_type*/);
            tv.setTypeface(typeface);

            tv.setText(pe.getPicto());
            // Color text
            int textColor = 0;
            if (!TextUtils.isEmpty(pe.getPictoColor() /*picto_color*/)) {
                try {
                    textColor = Color.parseColor(pe.getPictoColor());
                } catch (Exception ex) {
                    // nothing
                }
            }
            // A color that fails to parse, or that parses to 0 (transparent black), leaves
            // textColor at 0, so the default color is used.
            if (textColor != 0) {
                tv.setTextColor(textColor);
            } else {
                tv.setTextColor(defaultTextColor);
            }

            tv.setText(pe.getPicto() /*picto*/);
            // Text size
            tv.setTextSize(defaultTextSize);
            // background color
            if (TextUtils.isEmpty(pe.getText()/*text*/) && pe.parsePictoBackgroundColor() != 0) {
                // The picto background is used only for an event with no text and a nonzero
                // picto background. Every other case resets the background to transparent.
                tv.setBackgroundColor(pe.parsePictoBackgroundColor());
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

}
