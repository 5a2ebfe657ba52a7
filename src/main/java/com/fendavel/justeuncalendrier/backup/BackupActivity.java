/*
 * Lets the user copy the app's SQLite database file to the public Downloads directory and later
 * copy a chosen backup back over it. The import and export buttons appear only while
 * write-external-storage permission is held; otherwise only the permission button shows, and a
 * grant reported to onRequestPermissionsResult swaps them. Export copies the database file byte
 * for byte under a timestamped name, then reopens the copy read-only to check that it holds the
 * INFORMATION_PERSO table. Import lists the valid .backup files and asks for confirmation. It then
 * exports the current database with the autosave marker, checks the backup's version, overwrites
 * the database file and relaunches the app. Every status message goes to one result text view
 * through showResult.
 */
package com.fendavel.justeuncalendrier.backup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fendavel.common.AnalyticsTracker;
import com.fendavel.justeuncalendrier.common.PermissionUtils;
import com.fendavel.justeuncalendrier.error.ExceptionLog;
import com.fendavel.justeuncalendrier.pro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BackupActivity extends Activity {
	/**
	 * Suffix added to files written just before an import; chooseBackupFile leaves any file
	 * containing it out of the import list.
	 */
	private static String autosaveMarker = "_autosave_before_import";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_backup_activity);
		final Button btAllowPermission = findViewById(R.id.backup_bt_allow_write_external_storage);
		final Button btImport = findViewById(R.id.backup_bt_import);
		final Button btExport = findViewById(R.id.backup_bt_export);
		
		// Visibility is set once here; a permission granted later is handled in
		// onRequestPermissionsResult.
		if(PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			updateButtonVisibility(true);
		} else {
			updateButtonVisibility(false);
		}
		
		// Request code 101 must match the code checked in onRequestPermissionsResult.
		btAllowPermission.setOnClickListener(v -> PermissionUtils.requestPermission(BackupActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 101));
		btExport.setOnClickListener(v -> {
			try {
				// An empty suffix marks a user-started backup, as opposed to the autosave written
				// before an import.
				exportDatabase("");
			} catch (Exception e) {
				ExceptionLog.logException(BackupActivity.this, e, "Backup");
			}
				}
		);
		btImport.setOnClickListener(v -> {
			try {
				chooseBackupFile();
			} catch (Exception e) {
				ExceptionLog.logException(BackupActivity.this, e, "Restore");
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read because a single permission is requested; an empty result
		// array or a denial leaves the buttons as they are.
		if(101 == requestCode && grantResults.length > 0) {
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
				AnalyticsTracker.getInstance().trackEvent("permission", "WRITE_EXTERNAL_STORAGE");
				updateButtonVisibility(true);
			}
		}
	}

	/**
	 * true shows import and export and hides the permission button; false does the reverse.
	 */
	private void updateButtonVisibility(boolean value) {
		final Button btAllowPermission = findViewById(R.id.backup_bt_allow_write_external_storage);
		final Button btImport = findViewById(R.id.backup_bt_import);
		final Button btExport = findViewById(R.id.backup_bt_export);
		if(value){
			btAllowPermission.setVisibility(View.GONE);
			btImport.setVisibility(View.VISIBLE);
			btExport.setVisibility(View.VISIBLE);
		} else {
			btAllowPermission.setVisibility(View.VISIBLE);
			btImport.setVisibility(View.GONE);
			btExport.setVisibility(View.GONE);
		}
	}

	/**
	 * fileSuffix goes between the fixed part of the name and the extension; null is treated as
	 * empty.
	 */
	private void exportDatabase(String fileSuffix) {
		if(fileSuffix == null) fileSuffix = "";

		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String date = sdf.format(now);
		// Spaces are removed from the app name and it is lowercased, then "_", the yyyyMMdd_HHmmss
		// timestamp, the literal "_12", the suffix and ".backup" are appended; with the autosave
		// suffix the name ends in "_12_autosave_before_import.backup".
		String fileName = getString(R.string.app_name).replace(" ", "").toLowerCase()+"_"+ date +"_12" + fileSuffix + ".backup";
        try {
            showResult(false, getString(R.string.backup_result_start_export));
            File sd = getBackupDirectory();
            File data = getDatabaseFile();

            if (sd == null) {
                showResult(true, getString(R.string.backup_result_export_no_dir_found));
            } else {
                // The target File is built before the writability check so the error message can
                // show its path.
                String backupPath = sd.getAbsolutePath() + "/" + fileName;
                File backupFile = new File(backupPath);
                if (sd.canWrite()) {
                    if (data.exists()) {
                        FileChannel src = new FileInputStream(data).getChannel();
                        FileChannel dst = new FileOutputStream(backupFile).getChannel();
                        try {
                            // Copies src.size() bytes into the destination starting at position 0;
                            // the finally block closes both channels even when the copy throws.
                            dst.transferFrom(src, 0, src.size());
                        } finally {
                            src.close();
                            dst.close();
                        }
                        // The copy is reopened and probed as a database, because a byte copy alone
                        // does not show that the file is usable.
                        if(isValidDatabase(backupFile)) {
							showResult(false, getString(R.string.backup_result_export_done) + " : \n" + backupPath);
							AnalyticsTracker.getInstance().trackEvent("backup", "done");
						} else {
							showResult(true, getString(R.string.backup_result_export_done_but_invalid) + " : \n" + backupPath);
						}
					}
				} else {
					showResult(true, getString(R.string.backup_result_export_sd_cannot_write) + " : " + backupFile.getAbsoluteFile());
				}
			}
		} catch (Exception e) {
			// Any exception, including a failed copy, is both shown to the user and logged.
			showResult(true, getString(R.string.backup_result_export_exception) + " : " + e.getMessage());
			ExceptionLog.logException(BackupActivity.this, e);
		}
	}

	/**
	 * Posts through runOnUiThread, so callers need not be on the main thread; anError selects red
	 * text, otherwise light grey.
	 */
	private void showResult(boolean anError, String message) {
		runOnUiThread(() -> {
			TextView tv_result = findViewById(R.id.backup_result);
			tv_result.setText(message);
			if(anError)
				tv_result.setTextColor(Color.parseColor("#FFDD0000"));
			else
				tv_result.setTextColor(Color.parseColor("#FFCCCCCC"));
		});
	}

	/**
	 * Fills two parallel lists with matching indexes, so the position picked in the dialog maps
	 * back to its File.
	 */
	private void chooseBackupFile() {
		final List<CharSequence> backups = new ArrayList<>();
		final List<File> backupsFiles = new ArrayList<>();

		File sd = getBackupDirectory();
		File[] filesList = sd.listFiles();
		for(File f : filesList) {
			if (f.isFile()) {
				String fileName = f.getName();
				// Skips autosave copies and anything not ending in .backup; the remaining files
				// must also open as valid databases.
				if(fileName.contains(autosaveMarker) || !fileName.endsWith(".backup")) {
					// ignore autosave
				} else {
					if (!isValidDatabase(f)) continue;
					backups.add(fileName);
					backupsFiles.add(f);
				}
			}
		}

		// With no valid file, reports the searched directory instead of opening an empty dialog.
		if(backups.isEmpty()) {
			showResult(false, getString(R.string.backup_result_import_no_file, sd.getAbsolutePath()));
		} else {
			AlertDialog.Builder chooseFileBuilder = new AlertDialog.Builder(this);
			chooseFileBuilder.setTitle(R.string.backup_import_choose_file);
			chooseFileBuilder.setItems(backups.toArray(new CharSequence[backups.size()]), (dialog, pos) -> {
						final String file = backups.get(pos).toString();
						final File f = backupsFiles.get(pos);
						AlertDialog.Builder alertImportDialog = new AlertDialog.Builder(BackupActivity.this);
						alertImportDialog.setTitle(R.string.backup_import_confirm_title);
						alertImportDialog.setMessage(getString(R.string.backup_import_confirm_file, file)+"\n\n"+getString(R.string.backup_import_confirm_file2));
						alertImportDialog.setNeutralButton(R.string.backup_import_confirm_bt_ko, null);
						// Restore runs only from the positive button; the neutral button just
						// closes the dialog.
						alertImportDialog.setPositiveButton(R.string.backup_import_confirm_bt_ok, (dialog1, which) -> {
									dialog1.dismiss();
									restoreBackup(f);
								}
						);
						alertImportDialog.create().show();
					}
			);
			chooseFileBuilder.create().show();
		}
	}

	/**
	 * Returns true only if the file opens read-only and the INFORMATION_PERSO query runs without
	 * throwing; a non-database file or a missing table yields false. The try-with-resources closes
	 * the database.
	 */
	private boolean isValidDatabase(File f) {
		boolean result = false;
		try (SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
			if(checkDB != null){
				// The rows are never read; only whether rawQuery throws matters, so an empty table
				// still counts as valid.
				Cursor cursor = checkDB.rawQuery("SELECT 1 FROM INFORMATION_PERSO LIMIT 1", null);
				if(cursor != null){
					cursor.close();
				}
				result = true;
			}
		}catch(Exception e){
			// rien
		}

		return result;
	}

	/**
	 * The steps run in order: autosave export, version check, overwrite, relaunch. A failed
	 * autosave is only logged and does not stop the import.
	 */
	private void restoreBackup(File f) {
		if (f != null) {
			try {
				exportDatabase(autosaveMarker);
			} catch (Exception e) {
				Log.d("BACKUP", "Erreur de backup avant d'importer", e);
			}
			// A version above 12 shows its own error, while a file that cannot be opened returns
			// false without a message.
			if(isVersionSupported(f)) {
				try {
					// The live database file is overwritten in place; on failure the error is
					// shown and the relaunch is skipped.
					copyStreams(new FileInputStream(f), new FileOutputStream(getDatabaseFile()));
				}catch (Exception e){
					showResult(true, getString(R.string.backup_result_import_error, e.getMessage()));
					return;
				}
				AnalyticsTracker.getInstance().trackEvent("restore", "done");
				// Restarts the app through its launch intent with CLEAR_TOP and NEW_TASK, so the
				// app starts again with the replaced file.
				Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(mStartActivity);
			}
		}
	}

	/**
	 * For example, version 13 gives false and an error naming 13 and 12, while version 12 or lower
	 * gives true.
	 */
	private boolean isVersionSupported(File f) {
		boolean result = false;
		try (SQLiteDatabase checkDB = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY)) {
			if(checkDB != null){
				int version = checkDB.getVersion();
				if(version > 12) {
					showResult(true, getString(R.string.backup_result_import_error_version_db, version, 12));
				} else {
					result = true;
				}
			}
		}catch(Exception e){
			// rien
		}
		return result;
	}

	public File getBackupDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	/**
	 * The nested finally closes dst even if closing src throws; both channels are closed on
	 * success and on failure.
	 */
	public void copyStreams(final FileInputStream inputStream, final FileOutputStream outputStream) throws IOException {
		FileChannel src = null;
		FileChannel dst = null;
		try{
			src = inputStream.getChannel();
			dst = outputStream.getChannel();
			src.transferTo(0, src.size(), dst);
		}finally{
			try{
				if(src != null) {
					src.close();
				}
			}finally {
				if(dst != null) {
					dst.close();
				}
			}
		}
	}

	/**
	 * The same path serves as the export source and the import target.
	 */
	public File getDatabaseFile() {
		return this.getDatabasePath("database.db");
	}

}
