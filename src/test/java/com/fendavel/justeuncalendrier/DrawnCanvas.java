/*
 * A Robolectric canvas shadow that draws nothing. For each text, rectangle or circle call, it
 * appends one line to the description of the target bitmap's shadow. drawn renders a view into a
 * fresh bitmap and splits that description back into lines.
 */
package com.fendavel.justeuncalendrier;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Canvas shadow (legacy graphics) that notes the texts, rectangles and circles drawn on a bitmap. */
@Implements(Canvas.class)
public class DrawnCanvas extends ShadowLegacyCanvas {
    @Override @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        // The colour is printed as eight hex digits, alpha first, so "text 12 #FF000000" is opaque
        // black text.
        note(String.format("text %s #%08X", text, paint.getColor()));
    }

    @Override @Implementation
    protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
        // Only the rectangle's width is kept, truncated to whole pixels.
        note(String.format("rect #%08X %d", paint.getColor(), (int) Math.abs(right - left)));
    }

    @Override @Implementation
    protected void drawCircle(float cx, float cy, float radius, Paint paint) {
        note("circle");
    }

    private void note(String line) {
        // The target bitmap is a private field of ShadowLegacyCanvas, read by reflection; a canvas
        // without one records nothing.
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        if (target != null) {
            shadowOf(target).appendDescription("\n" + line);
        }
    }

    /** What the view draws, one line per text, rectangle or circle. */
    public static List<String> drawn(View view) {
        // Width and height are at least 1 because Bitmap.createBitmap rejects zero sizes, as for a
        // view not yet laid out.
        Bitmap out = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return Arrays.asList(shadowOf(out).getDescription().split("\n"));
    }
}
