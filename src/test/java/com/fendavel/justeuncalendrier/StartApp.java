/*
 * Launches the main activity through the shared test support, draws its whole window into an ARGB
 * bitmap under native graphics, writes that bitmap as a PNG under target, and then prints the text
 * of every TextView the user can see.
 */
package com.fendavel.justeuncalendrier;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: does the host's part (server stand-in, proxy, launcher activity), saves a screenshot, prints the screen's texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class StartApp extends AppTestSupport {
    @Test
    public void start() throws Exception {
        View decor = decor(launchMain());
        // The bitmap takes the decor's laid-out size, so the window must already be measured; a
        // zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (TextView text : findAll(decor, TextView.class)) {
            // isShown also checks every ancestor's visibility, so texts inside hidden containers
            // are left out.
            if (text.isShown()) {
                System.out.println(text.getText());
            }
        }
    }
}
