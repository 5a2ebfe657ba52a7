/*
 * Shows the bundled licence text: onCreate inflates the licences layout, then fills its text view
 * with the raw licence resource, which readLicencesText reads line by line.
 */
package com.fendavel.justeuncalendrier.settings.licences;

import android.os.Bundle;
import android.widget.TextView;

import com.fendavel.justeuncalendrier.pro.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicencesActivity extends android.app.Activity {

    /**
     * Reads the raw licence resource into one string, adding '\n' after each line, so the result
     * always ends with a newline even if the file does not. The bytes are decoded with the
     * platform default charset. If a read fails, it returns null and the text view gets no text.
     */
    private String readLicencesText() {
        InputStream ins = getResources().openRawResource(R.raw.licences);
        InputStreamReader inputreader = new InputStreamReader(ins);
        BufferedReader buffreader = new BufferedReader(inputreader);
        StringBuilder resultBuilder = new StringBuilder();

        String line;
        try {
            while ((line = buffreader.readLine()) != null) {
                resultBuilder.append(line);
                resultBuilder.append('\n');
            }
            return resultBuilder.toString();
        } catch (IOException e) {
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and resource stream, on
            // success and on failure alike.
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        setContentView(R.layout.preferences_licences);

        TextView textView = findViewById(R.id.preferences_licences_text_view);
        textView.setText(readLicencesText());

    }
}
