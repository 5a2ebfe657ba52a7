/*
 * Draws a rounded rectangle with one radius for all corners. From API 21 it uses
 * Canvas.drawRoundRect with equal x and y radii; on older versions it builds a closed Path. The
 * path starts just after the top-left curve and runs clockwise along each edge. Each corner bends
 * through a quadratic curve whose control point is the rectangle's own corner.
 */
package com.fendavel.common.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;

public class RoundRectDrawing {

    private static Path createRoundRectPath(RectF rect, float topLeftX, float topRightX,
                                        float bottomRightX, float bottomLeftX) {

        Path path = new Path();

        // Negative radii are clamped to zero, giving a square corner. Radii larger than half a
        // side are not capped, so opposite curves can overlap.
        if (topLeftX < 0)
            topLeftX = 0;
        if (topRightX < 0)
            topRightX = 0;
        if (bottomLeftX < 0)
            bottomLeftX = 0;
        if (bottomRightX < 0)
            bottomRightX = 0;

        path.moveTo(rect.left + topLeftX, rect.top);
        path.lineTo(rect.right - topRightX, rect.top);
        // A quadratic curve with the corner as control point approximates a quarter circle, so
        // these corners differ slightly from the true arcs drawn on newer devices.
        path.quadTo(rect.right, rect.top, rect.right, rect.top + topRightX);
        path.lineTo(rect.right, rect.bottom - bottomRightX);
        path.quadTo(rect.right, rect.bottom, rect.right - bottomRightX, rect.bottom);
        path.lineTo(rect.left + bottomLeftX, rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - bottomLeftX);
        path.lineTo(rect.left, rect.top + topLeftX);
        path.quadTo(rect.left, rect.top, rect.left + topLeftX, rect.top);
        path.close();

        return path;
    }

    public static void drawRoundRect(Canvas canvas,float left, float top,float right, float bottom,float radius, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(left,top,right,bottom, radius,radius, paint);
        } else {
            // Older devices: draw the rounded rectangle as a path
            float topLeftX = radius;
            float topRightX = radius;
            float bottomLeftX = radius;
            float bottomRightX = radius;

            canvas.drawPath(createRoundRectPath(new RectF(left,top,right,bottom), topLeftX, topRightX,bottomRightX, bottomLeftX), paint);
        }
    }

    /**
     * Unpacks the RectF and delegates, so the same version switch applies.
     */
    public static void drawRoundRectInBounds(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
        drawRoundRect(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, cornerRadius, paint);
    }
}
