/*
 * Shows the text saved by ExceptionLog and lets the user copy it to the clipboard. onCreate reads
 * the file once and keeps the value in a final local. The copy button's listener reuses that
 * local, so it copies what was read when the screen opened. When nothing was saved, a placeholder
 * is displayed, but the copy button still copies the empty string.
 */
package com.fendavel.justeuncalendrier.error;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.justeuncalendrier.pro.R;

public class LastExceptionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_last_exception);

        TextView textViewContenu = findViewById(R.id.last_exception_text_view_contenu);

        final String lastException = ExceptionLog.getLastException(this);
        // An empty string from getLastException means no file or an unreadable file, so a
        // localized placeholder is shown instead of a blank view.
        if ( TextUtils.isEmpty(lastException) ) {
            textViewContenu.setText(getString(R.string.last_exception_no_data));
        }
        else {
            textViewContenu.setText(lastException);
        }

        Button buttonCopier = findViewById(R.id.last_exception_text_view_bt_copier);
        buttonCopier.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(LastExceptionActivity.this.CLIPBOARD_SERVICE);
                    // The same text is used as both the clip label and the clip content.
                    ClipData clip = ClipData.newPlainText(lastException, lastException);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(LastExceptionActivity.this, getString(R.string.last_exception_copiee), Toast.LENGTH_LONG).show();
                }
            }
        );
    }
}
