/*
 * Base background task that downloads a zip, joins the bytes of all its entries into one string,
 * optionally decrypts it, writes it to a private app file and records timestamps in the instance-0
 * preferences. Call setup, and optionally setListener, before execute. doInBackground runs
 * download, which sets the shared error field as it goes, and each later step runs only while
 * error is still null. Subclasses supply URL and file-name templates whose "__CODE__" is replaced
 * by the code, the decryption key and iv, an extra check error and the preference-key prefix.
 */
package com.fendavel.justeuncalendrier.settings.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.common.ErrorEnum;
import com.fendavel.common.crypto.AesCrypto;
import com.fendavel.foot.FootConfig;
import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.error.CalendrierException;
import com.fendavel.justeuncalendrier.pro.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.zip.ZipInputStream;

public abstract class CalendarDownloadTask extends AsyncTask<String, Integer, String> implements FilePrefixProvider {

	private Context context;
	private boolean showToast;
	private String code;
	/**
	 * Holds the first failure of the run. Later steps run only while it is null.
	 */
	private ErrorEnum error = null;
    private DownloadListener listener;

    /**
     * When download runs from doInBackground, these callbacks are called on the worker thread.
     */
    public interface DownloadListener {
        void onSuccess(String code, String file);
        void onError(String code, ErrorEnum error);
        void onFinished();
    }

	@Override
	protected void onPreExecute() {
	}

	protected void onDownloaded(String value) {
		if (!TextUtils.isEmpty(value)) {
			// the download is now done.
		}
	}

	/**
	 * Joins the saved file's lines without separators. It returns an empty string, after logging,
	 * when the file is missing or cannot be read.
	 */
	public String readLocalData() {
		StringBuffer buffer = new StringBuffer();
		try {
			// open the input stream
			FileInputStream fIn = context.openFileInput(getFileName());
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader myReader = new BufferedReader(isr);
			String aDataRow = "";
			while ((aDataRow = myReader.readLine()) != null) {
				buffer.append(aDataRow);
			}
			myReader.close();

		} catch (Exception e) {
			Log.e("DOWNLOAD", "erreur lecture fichier data local", e);
		}
		return buffer.toString();
	}

	protected abstract String getUrlTemplate();

	/**
	 * Throws DOWNLOAD_NO_CODE_TO_DOWNLOAD only when the code is empty and the template needs one.
	 * Templates without the placeholder work with no code.
	 */
	public String getDownloadUrl() throws CalendrierException {
		String url = getUrlTemplate();
		if (!TextUtils.isEmpty(getCode()))
			url = url.replace("__CODE__", code);
		else if (url.contains("__CODE__"))
			throw new CalendrierException(ErrorEnum.DOWNLOAD_NO_CODE_TO_DOWNLOAD);
		return url;
	}

	protected abstract String getFileNameTemplate();

	protected abstract ErrorEnum getCheckError();

	/**
	 * Without a code, the placeholder stays in the file name.
	 */
	public String getFileName() {
		String fileName = getFileNameTemplate();
		if (!TextUtils.isEmpty(getCode()))
			fileName = fileName.replace("__CODE__", code);
		return fileName;
	}

	protected abstract String getDecryptKey();

	protected abstract String getDecryptIv();

	public void setup(Context context, boolean showToast, String code) {
		this.context = context;
		this.showToast = showToast;
		this.code = code;
	}

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    protected String getCode() {
		return code;
	}

	/**
	 * Builds prefix, "_code" when a code is set, then "_suffix". With prefix "calendar_data_" and
	 * code "fr" this gives "calendar_data__fr_" followed by the suffix.
	 */
	private String getPrefKey(String prefSuffix) {
		String key = getFilePrefix();
		if (!TextUtils.isEmpty(code))
			key += "_" + code;
		return key + "_" + prefSuffix;
	}

	protected String download(String... params) {
		// save date download
		final long date = com.fendavel.common.CalendarUtils.dateToLong(null);
		SharedPreferences prefs = CalendarUtils.getPreferences(context, 0);
		prefs.edit().putLong(getPrefKey(FootConfig.startDownloadKey), date).apply();

		long startTime = new Date().getTime();

		String value = "";
		try {
			// telecharge le fichier depuis l'url
			URL url = new URL(getDownloadUrl());

			// Reads every entry until read returns -1 and appends all entries into one buffer.
			// toString decodes the bytes with the platform default charset.
			try (ZipInputStream zis = new ZipInputStream(url.openStream())) {
				ByteArrayOutputStream unzipped = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				while (zis.getNextEntry() != null) {
					int count;
					while ((count = zis.read(buffer, 0, 1024)) >= 0) {
						unzipped.write(buffer, 0, count);
					}
				}
				value = unzipped.toString().trim();
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
			error = ErrorEnum.DOWNLOAD_FILE_MALFORMEDURLEXCEPTION;
			error.setException(e);
		} catch (CalendrierException e) {
			e.printStackTrace();
			error = e.getError();
			error.setException(e);
        } catch (Exception e) {
			e.printStackTrace();
			error = ErrorEnum.DOWNLOAD_FILE_EXCEPTION;
			error.setException(e);
		}

		// erreurs spécifiques à certains fichiers
        if (error == null) {
            // The subclass check runs only after a successful download.
            error = getCheckError();
        }

		// decrypt
        if (error == null) {
            // decrypt may set error and return null. The empty check below then leaves that error
            // unchanged.
            value = decrypt(value);
        }

		// fichier vide
        if (error == null && TextUtils.isEmpty(value)) {
			// A download that is empty, or becomes empty once trimmed or decrypted, counts as a
			// failure.
			error = ErrorEnum.DOWNLOAD_FILE_NO_DATA;
		}

		if (error == null) {
			AnalyticsTracker.getInstance().trackEvent("download", "file", getFileName());
			Log.d("DOWNLOAD", "File download "+getFileName()+" en "+(new Date().getTime() - startTime)+"ms, size="+value.length());

			// A save failure becomes the run's error, so it is reported through the fail key, the
			// toast and onError like a download failure.
			error = saveToStorage(context, value);
		} else {
			Log.d("DOWNLOAD", "File download "+getFileName()+" error ("+error.id+"), size="+(value != null ? value.length() : 0));
		}

		final Resources resources = context.getResources();
		if (error == null) {
			// save date download
			prefs.edit().putLong(getPrefKey(FootConfig.downloadDoneKey), date).apply();
			
			if (showToast) {
				// Toasts are posted to the main looper because this code runs off the main thread.
				// Each is delayed by one second.
				new Handler(Looper.getMainLooper()).postDelayed(
						() -> Toast.makeText(context, resources.getString(R.string.foot_file_download_done), Toast.LENGTH_LONG).show(),
						1000
				);
			}
		} else {
			// save date download
			prefs.edit().putLong(getPrefKey(FootConfig.downloadFailKey), date).apply();

			if (showToast) {
                final ErrorEnum error_final = error;
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // The hint to check the internet connection is added only for the generic
                    // download exception.
                    String endOfMessage = ErrorEnum.DOWNLOAD_FILE_EXCEPTION.equals(error_final) ? resources.getString(R.string.foot_file_download_fail_verif_internet) : "";
                    Toast.makeText(context,
                            resources.getString(R.string.foot_file_download_fail) + " (" + error_final.id + ")." + endOfMessage,
                            Toast.LENGTH_LONG).show();
                }, 1000);
			}

            if (listener != null) {
                listener.onError(code, error);
            }
		}

		if (error == null && listener != null) {
			// onSuccess receives the decrypted content itself, not a file path.
			listener.onSuccess(code, value);
		}

		// The value is returned even on error, and may be null after a failed decryption.
		return value;
	}

	/**
	 * Decrypts only when both the key and the iv are non-empty. Otherwise the value passes through
	 * unchanged. A failure sets error and returns null.
	 */
	protected String decrypt(String value) {
		if (!TextUtils.isEmpty(getDecryptKey()) && !TextUtils.isEmpty(getDecryptIv())) {
			try {
				value = AesCrypto.decrypt(getDecryptKey(), value);
			} catch (Exception e) {
				error = ErrorEnum.DOWNLOAD_FILE_DECRYPT;
				value = null;
			}
		}
		return value;
	}

	/**
	 * An empty value writes nothing, records no timestamp and returns null.
	 */
	public ErrorEnum saveToStorage(Context context, String value) {
		ErrorEnum error = null;

		// save file to internal storage
		if (!TextUtils.isEmpty(value)) {
			// MODE_PRIVATE replaces any earlier file of the same name. The bytes use the default
			// charset.
			try (FileOutputStream fOut = context.openFileOutput(getFileName(), Context.MODE_PRIVATE)) {
				fOut.write(value.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
				error = ErrorEnum.DOWNLOAD_FILE_SAVE_INTERNAL_STORAGE;
				error.setException(e);
			}

			// save date last modif in sharedpref
			SharedPreferences prefs = CalendarUtils.getPreferences(context, 0);
			long date = com.fendavel.common.CalendarUtils.dateToLong(null);
			if (error == null) {
				// save prefs
				Log.d("DOWNLOAD", "File "+getFileName()+"  saved, size="+value.length());
				prefs.edit().putLong(getPrefKey(FootConfig.saveFileDoneKey), date).apply();

			} else {
				Log.e("DOWNLOAD", "File "+getFileName()+" save error, size="+value.length());

				prefs.edit().putLong(getPrefKey(FootConfig.saveFileFailKey), date).apply();
			}
		}

		return error;
	}

	@Override
	protected String doInBackground(String... params) {
		return download(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onDownloaded(result);
	}

}
