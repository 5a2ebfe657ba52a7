/*
 * Hosts MainPreferencesFragment for the widget id given in the launching intent, or for the app
 * when there is none. It restarts itself once calendar permission is granted so the fragment
 * re-reads calendars. It also offers startForResult, which hands out its own request codes and
 * sends matching results to a callback.
 */
package com.fendavel.justeuncalendrier.settings.main;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fendavel.common.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class PreferencesActivity extends android.app.Activity {
    /**
     * Keyed by the generated request code and holding the caller's code and callback;
     * onActivityResult looks results up here.
     */
    private Map<Integer, ResultEntry> pendingResults = new HashMap<Integer, ResultEntry>();
    /**
     * Starts at 0, so the first generated request code is 1.
     */
    private final java.util.concurrent.atomic.AtomicInteger requestCodes = new java.util.concurrent.atomic.AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        Intent intent = getIntent();
        // A missing extra gives INVALID_APPWIDGET_ID, which makes the fragment edit app-level
        // settings.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        final MainPreferencesFragment fragment = new MainPreferencesFragment();
        Bundle args = new Bundle();
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        fragment.setArguments(args);
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 100 is the code the fragment uses when asking for READ_CALENDAR. A denial, or an empty
        // result array, does nothing.
        if (100 == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.trackEvent("permission", "READ_CALENDAR");
                final Intent intent = getIntent();
                // Relaunches the same intent with transitions suppressed on both sides of finish,
                // so the screen is rebuilt with calendar access without a visible animation.
                overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                finish();

                overridePendingTransition(0, 0);
                startActivity(intent);

            }
        }
    }


    private int nextRequestCode() {
        return requestCodes.incrementAndGet();
    }

    public interface ResultCallback {
        void receiveIntent(Intent data);
    }

    public interface ResultHandler {
        void handleResult(int resultCode, Intent data);
    }

    protected class ResultEntry {
        private Integer requestCode;
        private ResultCallback callback;
        private ResultHandler handler;

        public ResultEntry(final Integer requestCode, final ResultCallback callback) {
            this.requestCode = requestCode;
            this.callback = callback;
        }
    }

    /**
     * The caller's requestCode is only stored; startActivityForResult gets a fresh generated code,
     * and the result is matched back through pendingResults.
     */
    public void startForResult(final Intent intent, final int requestCode, final ResultCallback callback) {
        final int newRequestCode = nextRequestCode();
        pendingResults.put(newRequestCode, new ResultEntry(requestCode, callback));
        startActivityForResult(intent, newRequestCode);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final ResultEntry resultEntry = pendingResults.get(requestCode);
        if (resultEntry != null) {
            if (resultEntry.callback != null) {
                // A callback receives the result data only when the caller passed 516165 as its
                // request code; the result code is not checked.
                if (516165 == resultEntry.requestCode) {
                    resultEntry.callback.receiveIntent(data);
                }
            } else if (resultEntry.handler != null) {
                resultEntry.handler.handleResult(resultCode, data);
            }
        }
    }
}
