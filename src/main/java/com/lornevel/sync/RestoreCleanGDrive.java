/*
 * Finds stray files in the user's Google Drive and deletes the stray covers and images on request.
 * It looks for a single top-level "ViviBook" folder and its "font", "cover" and "photo"
 * subfolders, and marks as stray every Drive file whose title is missing from the local database
 * lists. The flow is onCreate, then a Play services check, then initService (the account chooser
 * or the Drive service), then the network policy in gDriveNetwork, then the SyncGDriveCleanFile
 * scan. If the scan finds stray covers or images, the start button runs SyncGDriveDeleteFiles,
 * which removes only those two kinds. Both tasks share the activity's fields (errorCode,
 * authRequested, the folder references, the title lists and the counts), and the UI callbacks read
 * what the background steps wrote.
 */
package com.lornevel.sync;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornevel.dialog.CustomDialog;
import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RestoreCleanGDrive extends BaseActivity {

	private CustomDialog mCustomDialog;
	private LinearLayout buttonLayout, progressLayout, loadingLayout;
	private ProgressBar progressBar;
	private TextView cancel, start, content, progressTxt;
	private CircularLoadingView loading;

	private SyncGDriveCleanFile syncGDriveCleanFile;
	private SyncGDriveDeleteFiles syncGDriveDeleteFiles;

	/**
	 * 0 means no problem. A folder lookup sets 11 when it finds more than one matching folder, and
	 * the scan sets 22 when it finds nothing to remove. ShowErrorMessage turns 11, 12, 15 and 22
	 * into toasts.
	 */
	private int errorCode;
	/**
	 * Set when the Drive consent screen is launched, so that both onPostExecute methods leave the
	 * activity open to receive that result.
	 */
	private boolean authRequested = false;
	/**
	 * Counts every file listed in the scanned folders before database titles are removed, and
	 * includes fonts.
	 */
	private int totalFiles = 0;
	/**
	 * After the scan, each of these is the number of stray titles left in the matching list, or 0.
	 */
	private int removeFonts = 0, removeCovers = 0, removeImages = 0;

	private com.google.api.services.drive.Drive mService = null;
	private String mAccountName = null;
	/**
	 * The delete task reuses folderCover and folderImage to scope its title queries to the same
	 * folders the scan used.
	 */
	private File parent = null, folderFont = null, folderCover = null, folderImage = null;
	/**
	 * During the scan these hold every Drive title. After removeAll they hold only titles absent
	 * from the database, and a stray title stored twice on Drive appears twice.
	 */
	private ArrayList<String> driveFonts = new ArrayList<>();
	private ArrayList<String> driveCovers = new ArrayList<>();
	private ArrayList<String> driveImages = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.restore_clean_gdrive);
		findViews();
		launchSyncDiaryGDrive();
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On Android 8.0 (API 26) the orientation request is dropped entirely, so the portrait
		// lock from onCreate applies only on other versions.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			super.setRequestedOrientation(requestedOrientation);
		}
	}

	private void findViews() {
		buttonLayout = findViewById(R.id.sync_button_layout);
		progressLayout = findViewById(R.id.sync_progress_layout);
		loadingLayout = findViewById(R.id.sync_loading_layout);
		content = findViewById(R.id.sync_gdrive_content);
		cancel = findViewById(R.id.negative);
		start = findViewById(R.id.positive);
		loading = findViewById(R.id.sync_gdrive_loading);
		progressBar = findViewById(R.id.sync_gdrive_progressbar);
		progressTxt = findViewById(R.id.sync_gdrive_text);
	}

	private void launchSyncDiaryGDrive() {
		// On the first call both fields are null, so the first launch always goes through the Play
		// services check and initService.
		if (mService == null || mAccountName == null) {
			if (isInstalledGooglePlayService()) {
				initService();
			} else {
				installPlayService();
			}
		} else {
			gDriveNetwork();
		}
	}

	private void gDriveNetwork() {
		// With SYNC_USE_DATA false only Wi-Fi is accepted; with it true, Wi-Fi or mobile data. Any
		// other network shows a toast and leaves the screen open without scanning.
		boolean isAllow = Utils.pref.getBoolean("SYNC_USE_DATA", false);
		int ntype = NetworkUtils.getConnectivityStatus(this);
		if (!isAllow) {
			if (ntype == NetworkUtils.TYPE_WIFI) {
				syncDiaryGDrive();
			} else {
				Utils.ShowToast(RestoreCleanGDrive.this, getString(R.string.sync_10));
			}
		} else {
			if (ntype == NetworkUtils.TYPE_WIFI || ntype == NetworkUtils.TYPE_MOBILE) {
				syncDiaryGDrive();
			} else {
				Utils.ShowToast(RestoreCleanGDrive.this, getString(R.string.sync_15));
			}
		}
	}

	private void syncDiaryGDrive() {
		syncGDriveCleanFile = new SyncGDriveCleanFile();
		syncGDriveCleanFile.execute();
	}

	// Escapes a value for use inside a quoted Drive query string
	private static String escapeQuery(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example Bob's.jpg becomes Bob\'s.jpg.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Background scan. It returns true only when stray covers or images exist, and onPostExecute
	 * either offers deletion or reports and closes.
	 */
	private class SyncGDriveCleanFile extends AsyncTaskExecutorService<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			loadingLayout.setVisibility(View.VISIBLE);
			loading.startAnim();
			NetworkUtils.syncStatus = "sync";
			// Reset here so that a scan started again from onActivityResult does not keep the
			// error state or consent flag from the previous attempt.
			errorCode = 0;
			authRequested = false;
			// A scan run again after the consent screen starts from empty lists.
			driveFonts.clear(); driveCovers.clear(); driveImages.clear();
			totalFiles = 0;
			removeFonts = removeCovers = removeImages = 0;
		}

		@Override
		protected Boolean doInBackground(Void voids) {
			try {
				// Null when there is no ViviBook folder or more than one. _isFolderExists then
				// returns null for all three folders, so the scan ends with errorCode 11 or 22.
				parent = _isParentExists();
				// Fonts are scanned only for premium users, and they add to totalFiles but never
				// to the number offered for deletion.
				if (Utils.isPremium()) {
					folderFont = _isFolderExists("font", parent);
					if (folderFont != null) {
						ArrayList<String> dbFonts = Utils.db.getAllFontList();
						// When the database has no fonts, the folder is not listed at all, so its
						// files are neither counted nor marked as stray; the cover and photo
						// sections follow the same rule.
						if (!dbFonts.isEmpty()) {
							com.google.api.services.drive.Drive.Files.List requestFonts = mService.files().list()
									.setQ("'" + folderFont.getId() + "' in parents and trashed = false");
							// Pages are fetched until the next-page token is null or empty. On an
							// IOException the token is cleared and the exception is rethrown to
							// the outer catch, which ends the whole scan.
							do {
								try {
									if (isCancelled()) {
										return false;
									}
									FileList fileList = requestFonts.execute();
									if (!fileList.getItems().isEmpty()) {
										for (File file : fileList.getItems()) {
											driveFonts.add(file.getTitle());
										}
									}
									requestFonts.setPageToken(fileList.getNextPageToken());
								} catch (IOException e) {
									requestFonts.setPageToken(null);
									throw e;
								}

							} while (requestFonts.getPageToken() != null && requestFonts.getPageToken().length() > 0);

							// Example: listing 10 fonts, 20 covers and 5 images gives totalFiles
							// 35. If 3 covers and 2 images are missing from the database, the
							// screen reports 35 files with 5 stray.
							totalFiles += driveFonts.size();
							// find wrong files
							if (!driveFonts.isEmpty()) {
								// removeAll drops every list entry that exactly equals any
								// database title, so matching is by title string alone, with case
								// and whitespace significant.
								driveFonts.removeAll(dbFonts);
							}

							if (!driveFonts.isEmpty()) {
								removeFonts = driveFonts.size();
							}
						}
					}
				}

				folderCover = _isFolderExists("cover", parent);
				if (folderCover != null) {
					ArrayList<String> dbCovers = Utils.db.getAllCoverImageList();
					if (!dbCovers.isEmpty()) {
						com.google.api.services.drive.Drive.Files.List requestCovers = mService.files().list()
								.setQ("mimeType contains 'image/' and '" + folderCover.getId() + "' in parents and trashed = false");
						do {
							try {
								if (isCancelled()) {
									return false;
								}
								FileList fileList = requestCovers.execute();
								if (!fileList.getItems().isEmpty()) {
									for (File file : fileList.getItems()) {
										driveCovers.add(file.getTitle());
									}
								}
								requestCovers.setPageToken(fileList.getNextPageToken());
							} catch (IOException e) {
								requestCovers.setPageToken(null);
								throw e;
							}

						} while (requestCovers.getPageToken() != null && requestCovers.getPageToken().length() > 0);

						totalFiles += driveCovers.size();
						// find wrong covers
						if (!driveCovers.isEmpty()) {
							driveCovers.removeAll(dbCovers);
						}
						if (!driveCovers.isEmpty()) {
							removeCovers = driveCovers.size();
						}
					}
				}

				folderImage = _isFolderExists("photo", parent);
				if (folderImage != null) {
					ArrayList<String> dbImages = Utils.db.getAllMemoImageList();
					if (!dbImages.isEmpty()) {
						com.google.api.services.drive.Drive.Files.List requestImages = mService.files().list()
								.setQ("mimeType contains 'image/' and '" + folderImage.getId() + "' in parents and trashed = false");
						do {
							try {
								if (isCancelled()) {
									return false;
								}
								FileList fileList = requestImages.execute();
								if (!fileList.getItems().isEmpty()) {
									for (File file : fileList.getItems()) {
										driveImages.add(file.getTitle());
									}
								}
								requestImages.setPageToken(fileList.getNextPageToken());
							} catch (IOException e) {
								requestImages.setPageToken(null);
								throw e;
							}

						} while (requestImages.getPageToken() != null && requestImages.getPageToken().length() > 0);

						totalFiles += driveImages.size();
						// find wrong images
						if (!driveImages.isEmpty()) {
							driveImages.removeAll(dbImages);
						}
						if (!driveImages.isEmpty()) {
							removeImages = driveImages.size();
						}
					}
				}

				// Only covers and images decide success. A scan that finds only stray fonts still
				// ends with errorCode 22 and no delete button; duplicate folders keep their 11.
				if ((removeCovers + removeImages) > 0) {
					return true;
				} else if (errorCode == 0) {
					errorCode = 22;
				}

			} catch (UserRecoverableAuthIOException e) {
				catchUserRecoverableAuthIOException(e);
			} catch (IOException e) {
				catchSecurityIOException(e);
			} catch (Exception e) {
				catchSecurityException(e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loadingLayout.setVisibility(View.GONE);
			loading.stopAnim();
			NetworkUtils.syncStatus = "ready";
			if (result) {
				int wrongFiles = removeCovers + removeImages;
				String wrongResult;
				if (wrongFiles > 0) {
					// The setting_211 text receives the total listed count and the stray count,
					// and is then placed inside setting_105.
					wrongResult = String.format(getString(R.string.setting_211), totalFiles, wrongFiles);
				} else {
					wrongResult = getString(R.string.setting_213);
				}
				content.setText(String.format(getString(R.string.setting_105), wrongResult));
				content.setVisibility(View.VISIBLE);
				buttonLayout.setVisibility(View.VISIBLE);
				// Cancel closes the screen without deleting; start launches the delete task.
				cancel.setOnClickListener(dismissClickListener);
				start.setOnClickListener(startClickListener);
			} else {
				// Any failure or empty result shows the matching message and closes the screen,
				// unless the consent screen was opened.
				ShowErrorMessage();
				if (!authRequested) {
					nfinish();
				}
			}
		}
	}

	private View.OnClickListener startClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			syncGDriveDeleteFiles = new SyncGDriveDeleteFiles();
			syncGDriveDeleteFiles.execute();
		}
	};

	private class SyncGDriveDeleteFiles extends AsyncTaskExecutorService<Void, Integer, Boolean> {
		/**
		 * Computed when the task object is built at the start button press, after the scan has set
		 * the counts. The scan shows that button only when this sum is above zero, so the divisor
		 * below is nonzero.
		 */
		int removePhotos = removeCovers + removeImages;
		/**
		 * Counts titles whose query returned at least one file, not individual files deleted.
		 */
		int deleted = 0;

		@Override
		protected void onPreExecute() {
			content.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
			NetworkUtils.syncStatus = "sync";
			errorCode = 0;
			authRequested = false;
		}

		@Override
		protected Boolean doInBackground(Void voids) {

			try {
				// remove wrong covers and images
				for (int i = driveCovers.size() - 1; i >= 0; i--) {
					if (isCancelled()) {
						return false;
					}
					// The title is escaped so that a quote in a file name keeps the query well
					// formed; the folder id goes in as returned by Drive.
					com.google.api.services.drive.Drive.Files.List requestCovers = mService.files().list().setQ("title = '"
							+ escapeQuery(driveCovers.get(i)) + "' and '" + folderCover.getId() + "' in parents and trashed = false");
					do {
						try {
							FileList fileList = requestCovers.execute();
							if (!fileList.getItems().isEmpty()) {
								for (File file : fileList.getItems()) {
									// Every file matching the title is deleted, so duplicates
									// share one query. The second copy of a duplicated title then
									// finds nothing and does not advance the progress.
									deleteDriveFile(mService, file.getId());
								}
								// Multiplying before dividing keeps integer progress from
								// collapsing to 0; with removePhotos 3, the first title gives
								// 1*100/3 = 33 and the third gives 100.
								publishProgress((++deleted) * 100 / removePhotos);
							}
							requestCovers.setPageToken(fileList.getNextPageToken());
						} catch (IOException e) {
							requestCovers.setPageToken(null);
							throw e;
						}
					} while (requestCovers.getPageToken() != null && requestCovers.getPageToken().length() > 0);
				}

				for (int i = driveImages.size() - 1; i >= 0; i--) {
					if (isCancelled()) {
						return false;
					}
					com.google.api.services.drive.Drive.Files.List requestImages = mService.files().list().setQ("title = '"
							+ escapeQuery(driveImages.get(i)) + "' and '" + folderImage.getId() + "' in parents and trashed = false");
					do {
						try {
							FileList fileList = requestImages.execute();
							if (!fileList.getItems().isEmpty()) {
								for (File file : fileList.getItems()) {
									deleteDriveFile(mService, file.getId());
								}
								publishProgress((++deleted) * 100 / removePhotos);
							}
							requestImages.setPageToken(fileList.getNextPageToken());
						} catch (IOException e) {
							requestImages.setPageToken(null);
							throw e;
						}
					} while (requestImages.getPageToken() != null && requestImages.getPageToken().length() > 0);
				}
				return true;
			} catch (UserRecoverableAuthIOException e) {
				catchUserRecoverableAuthIOException(e);
			} catch (IOException e) {
				catchSecurityIOException(e);
			} catch (Exception e) {
				catchSecurityException(e);
			}

			return false;
		}

		@Override
		protected void onProgressUpdate(Integer progress) {
			progressBar.setProgress(progress);
			// Shows the raw counter next to the bar, for example 3 / 5.
			progressTxt.setText(deleted + " / " + removePhotos);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			NetworkUtils.syncStatus = "ready";
			// The screen closes whether or not deletion succeeded, unless the consent screen was
			// opened; only success shows a toast.
			if (result) {
				showToast(getString(R.string.setting_106));
			}
			if (!authRequested) {
				nfinish();
			}
		}
	}

	/**
	 * A failed delete stops the task, which then reports the error instead of the success toast.
	 */
	private static void deleteDriveFile(com.google.api.services.drive.Drive mService, String id) throws IOException {
		// The Drive files.delete call removes the file permanently rather than moving it to the
		// trash, and any IOException it throws propagates to the loop's catch.
		mService.files().delete(id).execute();
	}

	/**
	 * The credential is limited to the DRIVE_FILE scope. An account name saved earlier skips the
	 * chooser and goes straight to building the service and checking the network.
	 */
	private void initService() {
		GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
				Collections.singletonList(DriveScopes.DRIVE_FILE));
		mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
		// No saved account opens the chooser under REQUEST_SERVICE_ACCOUNT_PICKER. The result
		// handler saves the name and calls back here to build the service.
		if (mAccountName == null) {
			try {
				Intent intent;
				// From Android 6.0 the platform AccountManager chooser is used, limited to Google
				// accounts; older versions use the credential's own chooser intent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					intent = AccountManager.newChooseAccountIntent(null, null,
							new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, null, null,
							null, null);
				} else {
					intent = mCredential.newChooseAccountIntent();
				}
				startActivityForResult(intent, Utils.REQUEST_SERVICE_ACCOUNT_PICKER);
			} catch (ActivityNotFoundException e) {
				// Without a chooser activity the user gets a snackbar that can open Play services
				// in the Play Store, and the screen stays open.
				showPlayServiceSnackBar(getString(R.string.sync_50), getString(R.string.dialog_04));
			}
		} else {
			mCredential.setSelectedAccountName(mAccountName);
			mService = getDriveService(mCredential);
			gDriveNetwork();
		}
	}

	private com.google.api.services.drive.Drive getDriveService(GoogleAccountCredential credential) {
		// The root URL comes from the API_ROOT_URL preference and falls back to the Drive library
		// default, with Gson used for JSON.
		return new com.google.api.services.drive.Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(Utils.pref.getString("API_ROOT_URL", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Searches the whole Drive for non-trashed folders titled ViviBook across all pages. Exactly
	 * one match is returned; none returns null and leaves errorCode unchanged; more than one
	 * returns null and sets errorCode to 11.
	 */
	public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
		List<File> result = new ArrayList<>();
		com.google.api.services.drive.Drive.Files.List request = mService.files().list()
				.setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'ViviBook' and trashed = false");
		do {
			try {
				FileList fileList = request.execute();
				result.addAll(fileList.getItems());
				request.setPageToken(fileList.getNextPageToken());
			} catch (IOException e) {
				request.setPageToken(null);
				throw e;
			}

		} while (request.getPageToken() != null && request.getPageToken().length() > 0);

		File parent = null;
		if (result.size() == 1) {
			parent = result.get(0);
		} else if (result.size() > 1) {
			errorCode = 11;
		}
		return parent;
	}

	/**
	 * Same rule as _isParentExists, limited to direct children of parent. A null parent returns
	 * null without any request, and the name is inserted unescaped; the callers here pass fixed
	 * words.
	 */
	public File _isFolderExists(String name, File parent) throws IOException, IllegalArgumentException, SecurityException {
		File folder = null;
		if (parent != null) {
			List<File> result = new ArrayList<>();
			com.google.api.services.drive.Drive.Files.List request = mService.files().list()
					.setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + name + "' and '" + parent.getId() + "' in parents and trashed = false");
			do {
				try {
					FileList fileList = request.execute();
					result.addAll(fileList.getItems());
					request.setPageToken(fileList.getNextPageToken());
				} catch (IOException e) {
					request.setPageToken(null);
					throw e;
				}

			} while (request.getPageToken() != null && request.getPageToken().length() > 0);
			if (result.size() == 1) {
				folder = result.get(0);
			} else if (result.size() > 1) {
				errorCode = 11;
			}
		}
		return folder;
	}

	private boolean isInstalledGooglePlayService() {
		boolean flag;
		try {
			// Only the presence of the Play services package is checked, not its version or
			// whether it is enabled.
			getPackageManager().getApplicationInfo("com.google.android.gms", 0);
			flag = true;
		} catch (PackageManager.NameNotFoundException e) {
			flag = false;
		}
		return flag;
	}

	private void installPlayService() {
		// Dismiss closes this screen, and the install button opens Play services in the Play
		// Store.
		mCustomDialog = new CustomDialog(this,
				getString(R.string.sync_30),
				getString(R.string.sync_31),
				getString(R.string.dialog_01),
				getString(R.string.dialog_08),
				dismissClickListener,
				installClickListener);
		mCustomDialog.show();
	}

	private View.OnClickListener installClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				final Intent goToMarket = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				goToMarket.setPackage("com.android.vending");
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				showToast(getString(R.string.sync_32));
			}
			// The dialog is dismissed whether or not the store opened, and the activity stays open
			// behind it.
			mCustomDialog.dismiss();
		}
	};

	private View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			nfinish();
		}
	};

	private void ShowErrorMessage() {
		// There is no default branch, so errorCode 0 or any other unlisted value shows nothing.
		switch (errorCode) {
			case 11:
				showToast(getString(R.string.intro_21));
				break;
			case 12:
				showToast(getString(R.string.intro_22));
				break;
			case 15:
				showToast(getString(R.string.intro_15));
				break;
			case 22:
				showToast(getString(R.string.setting_110));
		}
	}

	private void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
		// REQUEST_AUTHORIZATION_SYNC starts the consent screen; on RESULT_OK the scan runs again
		// from the start.
		authRequested = true;
		startActivityForResult(e.getIntent(), Utils.REQUEST_AUTHORIZATION_SYNC);
	}

	public void catchSecurityIOException(IOException e) {
		// The message is the same for every IOException; the exception's details are not used.
		showToast(getString(R.string.backup_53));
	}

	public void catchSecurityException(Exception e) {
		showToast(getString(R.string.sync_52));
	}

	private void showPlayServiceSnackBar(String message, String action) {
		View view = getWindow().getDecorView().findViewById(android.R.id.content);
		Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
				.setAction(action, view1 -> {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						intent.setPackage("com.android.vending");
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						showToast(getString(R.string.sync_32));
					}
				});
		Utils.SnackBarStyle(this, snackbar);
		snackbar.show();
	}

	public void showToast(final String message) {
		// Posting to the UI thread lets the background doInBackground methods and exception
		// handlers call this directly.
		runOnUiThread(() -> Utils.ShowToast(RestoreCleanGDrive.this, message));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker result with a null account name does nothing, leaving the screen open. A
		// cancelled picker or a refused consent clears the service and closes with the fade
		// animation.
		switch (requestCode) {
			case Utils.REQUEST_SERVICE_ACCOUNT_PICKER:
				if (resultCode == RESULT_OK) {
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					mAccountName = accountName;
					if (mAccountName != null) {
						Utils.savePrefs("ACCOUNT_NAME", mAccountName);
						initService();
					}
				} else {
					mService = null;
					nfinish();
				}
				break;

			case Utils.REQUEST_AUTHORIZATION_SYNC:
				if (resultCode == RESULT_OK) {
					syncDiaryGDrive();
				} else {
					mService = null;
					nfinish();
				}
				break;
			case Utils.RESULT_UPDATE_GDRIVE:
				if (resultCode == RESULT_OK) {
					// RESULT_UPDATE_GDRIVE also reruns the scan on success, but a failure closes
					// with plain finish and no exit animation.
					syncDiaryGDrive();
				} else {
					finish();
				}
				break;
		}

		// Cleared after every result, including request codes not handled above.
		Utils.lockState2 = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.onResumeLockState(this);
	}

	private void nfinish() {
		finish();
		// Closes with no enter animation and the fade_zoom_out exit animation; the other exits in
		// this class use this too.
		overridePendingTransition(0, R.anim.fade_zoom_out);
	}

	@Override
	public void onBackPressed() {
		// At most one task is shut down: the delete task if one exists and is not cancelled,
		// otherwise the scan. The screen closes in every case.
		if (syncGDriveDeleteFiles != null && !syncGDriveDeleteFiles.isCancelled()) {
			syncGDriveDeleteFiles.shutDown();
		} else if (syncGDriveCleanFile != null && !syncGDriveCleanFile.isCancelled()) {
			syncGDriveCleanFile.shutDown();
		}
		nfinish();
	}
}
