/*
 * Sends a theme's fifteen colours to a remote service and loads them back. Export reads the
 * colours for themeId, increments a stored export counter, posts the colours as JSON, and shows
 * the number the service returns in a dialog with a copy button. Import asks the user for that
 * number and fetches JSON from the themes URL with the number appended. It then writes every
 * colour into that theme's secondary preferences and recreates the activity so it redraws.
 * Failures are reported through dialogs or toasts, and showErrorDialog also sends an analytics
 * event.
 */
package com.fendavel.justeuncalendrier.settings.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.AppConfig;
import com.fendavel.common.CalendarUtils;
import com.fendavel.common.HttpPostTask;
import com.fendavel.justeuncalendrier.pro.R;
import com.fendavel.justeuncalendrier.theme.ThemeColors;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeTransfer {
    public static void exportTheme(final Activity activity, int themeId) {
        final Resources resources = activity.getResources();

        // The network check comes first, so the export counter is not incremented when no network
        // is available.
        if(! CalendarUtils.isNetworkAvailable(activity)) {
            showErrorDialog(activity, resources.getString(R.string.export_theme_error_no_internet));
            return;
        }

        // Colours come from the theme's secondary preferences, while the counter lives in the main
        // preferences obtained with INVALID_APPWIDGET_ID.
        ThemeColors theme = com.fendavel.justeuncalendrier.common.CalendarUtils.getThemeForId(themeId, com.fendavel.justeuncalendrier.common.CalendarUtils.getSecondaryPreferences(activity.getApplicationContext(), themeId));
        SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getPreferences(activity, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The counter is incremented and saved before the request, and its new value is sent as
        // "n". For example, a stored 4 sends 5 and stores 5, even if the post later fails.
        long nbExport = prefs.getLong("nb_export_theme", 0);
        nbExport++;
        prefs.edit().putLong("nb_export_theme", nbExport).apply();

        JSONObject json = new JSONObject();

        // Any exception while building the JSON, including one from a null theme, shows the
        // prepare error and returns before any request is made.
        try {
            json.put("n", nbExport);
            JSONObject colors = new JSONObject();
            // putColor skips zero values, so the "colors" object can hold fewer than fifteen keys.
            putColor(colors, "bgApp", theme.bgApp);
            putColor(colors, "bgDay", theme.bgDay);
            putColor(colors, "bgFerie", theme.bgFerie);
            putColor(colors, "bgHeader", theme.bgHeader);
            putColor(colors, "bgMonth", theme.bgMonth);
            putColor(colors, "bgToday", theme.bgToday);
            putColor(colors, "bgWeekend1", theme.bgWeekend1);
            putColor(colors, "bgWeekend2", theme.bgWeekend2);
            putColor(colors, "textDay", theme.textDay);
            putColor(colors, "textFerie", theme.textFerie);
            putColor(colors, "textHeader", theme.textHeader);
            putColor(colors, "textMonth", theme.textMonth);
            putColor(colors, "textToday", theme.textToday);
            putColor(colors, "textWeekend1", theme.textWeekend1);
            putColor(colors, "textWeekend2", theme.textWeekend2);

            json.put("colors", colors);
        } catch (Exception e) {
            showErrorDialog(activity, resources.getString(R.string.theme_export_error_prepare_json));
            return;
        }

        // The service receives two form values: the action name and the JSON text under "data".
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("action", "cal_export_theme");
        requestParams.put("data", json.toString());

        HttpPostTask pushTask = new HttpPostTask(AppConfig.wsBaseUrl, requestParams, new HttpPostTask.ResponseListener() {
            public void onSuccess(String result) {
                // A null result is ignored without any message; a non-null one is parsed by
                // showExportResult.
                if (result != null) {
                    showExportResult(activity, result);
                }
            }

            public void onFailure(final int statusCode, final String ex) {
                // The failure toast, which shows the status code and message, is posted through
                // runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.theme_export_error_connection) + "(error " + statusCode + ", " + ex + ")", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        pushTask.execute();
    }

    private static void putColor(JSONObject json, String jsonName, int value) throws JSONException {
        // A value of 0 is left out, and on import a missing key is stored as white, so a zero
        // colour comes back as white.
        if(value != 0) {
            json.put(jsonName, CalendarUtils.toHexColor(value));
        }
    }

    private static void showExportResult(Activity activity, String result) {
        Resources resources = activity.getResources();
        try {
            // The reply must be JSON with a "num" field. A parse error or any later exception
            // tracks the raw reply and shows it to the user.
            JSONObject json = new JSONObject(result);

            if(! json.has("num")) {
                showErrorDialog(activity, resources.getString(R.string.theme_export_error_read_json_no_num));
                return;
            }

            String number = json.getString("num");

            // The message is built from the first text, the number, the second text, and then the
            // third text followed by the theme list address.
            String okText = resources.getString(R.string.theme_export_ok_1) + "\n\n";
            okText += number + "\n\n";
            okText += resources.getString(R.string.theme_export_ok_2) + "\n\n";
            okText += resources.getString(R.string.theme_export_ok_3) + " ";
            okText += resources.getString(R.string.url_fendavel_liste_theme) + ".";

            TextView view = new TextView(activity);

            // Make the view display a link
            SpannableString linkText = new SpannableString(okText);
            // Linkify wraps web addresses in the text in clickable spans, and LinkMovementMethod
            // is needed for taps on them to open.
            Linkify.addLinks(linkText, Linkify.WEB_URLS);
            view.setText(linkText);
            view.setMovementMethod(LinkMovementMethod.getInstance());

            showExportDialog(activity, view, number);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().trackEvent("error export theme : retour", result);
            showErrorDialog(activity, resources.getString(R.string.theme_export_error_read_json) + " : " + result);
        }
    }

    private static void showErrorDialog(Activity activity, String message) {
        // Every call both shows a plain message dialog and records the same message as an
        // analytics event.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.create().show();

        AnalyticsTracker.getInstance().trackEvent("error import/export theme", message);
    }

    private static void showExportDialog(final Activity activity, TextView view, final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        view.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        view.setPadding(10, 10, 10, 10);
        builder.setView(view);

        // The copy button gets a null listener here and its real listener after show, because
        // getButton returns the button only once the dialog is shown. A listener set directly on
        // the Button replaces the builder's handling, which would otherwise dismiss the dialog, so
        // the dialog stays open after copying.
        builder.setNeutralButton(R.string.export_bouton_copy_color, null);

        builder.setPositiveButton(R.string.export_bouton_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard(activity, number);
            }
        });

        AnalyticsTracker.getInstance().trackEvent("export theme", "ok");
    }

    private static void copyToClipboard(Activity activity, String number) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The number is used as both the clip label and its text.
        ClipData clip = ClipData.newPlainText(number, number);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(activity, activity.getString(R.string.export_number_copied) + " : " + number, Toast.LENGTH_LONG).show();
    }

    // Import theme
    // ------------
    public static void importTheme(final Activity activity, final int themeId){
        final Resources resources = activity.getResources();

        // No network means an error dialog and no input prompt.
        if(! CalendarUtils.isNetworkAvailable(activity)) {
            showErrorDialog(activity, resources.getString(R.string.import_theme_error_no_internet));
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.theme_import_title);

        final EditText input = new EditText(activity);
        // The field asks for a numeric keyboard, but the typed text is still checked with
        // isNumeric in downloadTheme.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setRawInputType(Configuration.KEYBOARD_12KEY);
        alert.setView(input);

        alert.setPositiveButton(R.string.theme_import_bt_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is passed untrimmed; downloadTheme trims it.
                String number = input.getText().toString();
                downloadTheme(activity, themeId, number);
            }
        });

        alert.setNegativeButton(R.string.theme_import_bt_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();
    }

    private static void downloadTheme(final Activity activity, final int themeId, String number) {
        // Trimming happens before validation, so " 42 " is accepted and becomes "42".
        if(number != null) {
            number = number.trim();
        }

        // Anything Double.parseDouble accepts passes, so "12.5" or "1e3" are appended to the URL
        // unchanged.
        if(!isNumeric(number)) {
            Toast.makeText(activity, activity.getString(R.string.theme_import_saisie_incorrecte), Toast.LENGTH_LONG).show();
            return;
        }

        // Copied into a final local so the anonymous listener can name it in the not-found toast.
        final String enteredNumber = number;

        HashMap<String, String> requestParams = new HashMap<String, String>();

        // The request goes to the themes base URL followed by the number, with an empty parameter
        // map.
        HttpPostTask pushTask = new HttpPostTask(AppConfig.themesBaseUrl + number, requestParams, new HttpPostTask.ResponseListener() {
            public void onSuccess(String result) {
                if (result != null) {
                    // Apply theme
                    applyThemeJson(activity, result, themeId);
                }
            }

            public void onFailure(final int statusCode, final String ex) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // HTTP 404 gets its own message naming the entered number, and other
                        // failures show the status and message.
                        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                            Toast.makeText(activity, activity.getString(R.string.theme_import_error_404) + "(" + enteredNumber + ")", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(activity, activity.getString(R.string.theme_import_error_connection) + "(error " + statusCode + ", " + ex + ")", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        pushTask.execute();
    }

    public static boolean isNumeric(String str) {
        // Returns true when Double.parseDouble accepts the string, including signs, decimals,
        // exponents and surrounding whitespace. Only NumberFormatException is caught, so callers
        // must pass a non-null string.
        try {
            Double.parseDouble(str);
        }
        catch(NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private static void applyThemeJson(Activity activity, String result, int themeId) {
        Resources resources = activity.getResources();
        try {
            JSONObject json = new JSONObject(result);
            // Colours are written to the secondary preferences of themeId, which is where
            // exportTheme reads them.
            SharedPreferences prefs = com.fendavel.justeuncalendrier.common.CalendarUtils.getSecondaryPreferences(activity.getApplicationContext(), themeId);

            // Without "colors" the method stops with a dialog before any preference is written.
            if(! json.has("colors")) {
                showErrorDialog(activity, resources.getString(R.string.import_theme_error_read_json_no_colors));
                return;
            }

            JSONObject colors = json.getJSONObject("colors");

            // Each call writes its key even when the key is missing from the JSON, so after a
            // successful import all fifteen colour keys are set.
            importColor(colors, "bgApp", PreferenceColorEnum.BG_APP, prefs);
            importColor(colors, "bgDay", PreferenceColorEnum.BG_DAY, prefs);
            importColor(colors, "bgFerie", PreferenceColorEnum.BG_FERIE, prefs);
            importColor(colors, "bgHeader", PreferenceColorEnum.BG_HEADER, prefs);
            importColor(colors, "bgMonth", PreferenceColorEnum.BG_MONTH, prefs);
            importColor(colors, "bgToday", PreferenceColorEnum.BG_TODAY, prefs);
            importColor(colors, "bgWeekend1", PreferenceColorEnum.BG_WEEKEND1, prefs);
            importColor(colors, "bgWeekend2", PreferenceColorEnum.BG_WEEKEND2, prefs);
            importColor(colors, "textDay", PreferenceColorEnum.TEXT_DAY, prefs);
            importColor(colors, "textFerie", PreferenceColorEnum.TEXT_FERIE, prefs);
            importColor(colors, "textHeader", PreferenceColorEnum.TEXT_HEADER, prefs);
            importColor(colors, "textMonth", PreferenceColorEnum.TEXT_MONTH, prefs);
            importColor(colors, "textToday", PreferenceColorEnum.TEXT_TODAY, prefs);
            importColor(colors, "textWeekend1", PreferenceColorEnum.TEXT_WEEKEND1, prefs);
            importColor(colors, "textWeekend2", PreferenceColorEnum.TEXT_WEEKEND2, prefs);

            // Recreating the activity rebuilds its views so they read the newly stored colours.
            recreateActivity(activity);
            Toast.makeText(activity, activity.getString(R.string.import_theme_done), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().trackEvent("error import theme", result);
            showErrorDialog(activity, resources.getString(R.string.import_theme_error_read_json) + " : " + result);
            // This return keeps the success analytics event below from being sent after a failure.
            return;
        }

        AnalyticsTracker.getInstance().trackEvent("import theme", "ok");
    }

    private static void recreateActivity(Activity activity) {
        activity.recreate();
    }

    /**
     * Stores a colour under the preference key of colorSetting.
     */
    private static void importColor(JSONObject colors, String jsonKey, PreferenceColorEnum colorSetting, SharedPreferences prefs) throws JSONException {
        // Accepts any string Color.parseColor understands, such as "#00ff00". A missing key, an
        // empty string or an unparsable value stores Color.WHITE instead, so no previous colour
        // survives an import. For example, "bgDay":"xyz" stores white under color_bg_day.
        boolean imported = false;
        if(colors.has(jsonKey)) {
            String colorStr = colors.getString(jsonKey);

            if(!TextUtils.isEmpty(colorStr)) {
                try {
                    int color = Color.parseColor(colorStr);
                    prefs.edit().putInt(colorSetting.getKey(), color).apply();
                    imported = true;
                } catch(Exception e){
                    // colorstr is maybe the wrong format, do not import it.
                }
            }

        }

        if(!imported) {
            prefs.edit().putInt(colorSetting.getKey(), Color.WHITE).apply();
        }
    }
}
