/*
 * Hosts the theme editor: reads the theme id handed over in the launching intent and shows a
 * ThemePreferenceFragment for it as the whole screen content.
 */
package com.fendavel.justeuncalendrier.settings.theme.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PreferenceThemeActivity extends Activity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An intent without the extra gives 0, and the fragment then loads no theme preferences.
        int themeId = getIntent().getIntExtra("themeId", 0);

        ThemePreferenceFragment fragment = new ThemePreferenceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("themeId", themeId);
        fragment.setArguments(bundle);

        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
