/*
 * Runs Google Drive backup, restore and two-way sync for the diary database and its font, cover
 * and memo-photo files, and drives the sync status views. Entry methods get an account and a Drive
 * client through goSyncDiaryGDrive and initService, and syncDiaryGDrive checks the network
 * settings. It then starts one of four background tasks, and their onPreExecute and onPostExecute
 * share setPreExecute and setPostExecute for UI state and preferences. The tasks share the fields
 * authStatus, folderError, timeStamp and driveSyncTime, the static mService, and
 * NetworkUtils.syncStatus. setPreExecute sets syncStatus to "sync", backup and restore refuse to
 * run without it, and the long transfer loops check it so they can stop early. Drive folders are
 * found by title under one root folder and created when missing. When a title matches more than
 * one folder, folderError is set and the callers give up rather than create another.
 */
package com.lornevel.sync;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornevel.dialog.CustomDialog;
import com.lornevel.dialog.SyncDialog;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SyncActivity extends BaseActivity {
	
	//Google Drive
    public static Drive mService;
    /**
     * These activity request codes sit at 20 and above, clear of the 1–9 range that
     * onRequestPermissionsResult reads as sync modes. Each REQUEST_AUTHORIZATION_* code is handed
     * to catchUserRecoverableAuthIOException, so the consent screen's result can be told apart by
     * operation.
     */
    public static final int REQUEST_PERMISSION_SETTINGS = 20;
    public static final int REQUEST_ACCOUNT_PICKER = 21;
    public static final int REQUEST_AUTHORIZATION_SYNC = 22;
    public static final int REQUEST_AUTHORIZATION_BACKUP = 23;
    public static final int REQUEST_AUTHORIZATION_RESTORE = 24;
    public static final int REQUEST_RESTORE_SYNC_GDRIVE = 25;
    public TextView sync_account, sync_date;
    /**
     * Reloaded from the ACCOUNT_NAME preference by goSyncDiaryGDrive and initService.
     * syncDiaryGDrive compares it with SYNC_NAME to detect a change of account.
     */
    public String mAccountName=null;
    public ImageView sync_icon, sync_fail;
	/**
	 * Chooses how setPostExecute reports a failure. When true, the failure is shown in red and
	 * AUTH_STATUS is stored as true. When false, as set by the auth and generic exception handlers
	 * or when no client exists, only AUTH_STATUS false is stored.
	 */
	public boolean authStatus = false;
	/**
	 * setPreExecute sets it to the start time in yyyyMMddHHmmss. It becomes the backup file's
	 * title suffix and description, and setPostExecute stores it as SAVE_TIME on success. Restore
	 * and the equal-times sync path overwrite it with the Drive backup's time.
	 */
	public String timeStamp = "";
	public Snackbar mSnackBar;
	/**
	 * Set by saveTime.
	 */
	public boolean isSave = false;
	/**
	 * setPreExecute resets it to false for each task. The folder lookups set it when a title
	 * matches more than one folder, and later steps then stop instead of creating more folders.
	 */
	public boolean  folderError;
	/**
	 * Timestamp of the newest Drive backup, taken through getDescription. The sync task compares
	 * it with SAVE_TIME, and the account-change dialog shows it.
	 */
	public String driveSyncTime;
	 
	//Launch Sync
    public void launchGooglePicker() {
    	// The credential is only used for its chooser intent on versions below API 23.
    	GoogleAccountCredential credential = null;
    	credential = GoogleAccountCredential.usingOAuth2(SyncActivity.this, Collections.singletonList(DriveScopes.DRIVE_FILE));
        
    	try {
			// On API 23 and later, the platform AccountManager chooser is used, limited to the
			// "com.google" account type. Older versions use the credential's own chooser. Either
			// way the result comes back under REQUEST_ACCOUNT_PICKER.
			startActivityForResult((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null) : credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		} catch (ActivityNotFoundException e) {
				// No activity can handle the chooser intent, so a snackbar offers the Play Store
				// page for Play services.
				ShowSnackBarPlayService(getString(R.string.sync_50),getString(R.string.dialog_04));
		}  		  
    }  
   
    /**
     * Automatic sync entry point. It does nothing unless Drive sync is turned on in Utils. Mode 1
     * is two-way sync.
     */
    public void startSyncDiaryGDrive() {
    	if(!Utils.isSyncGoogleDrive()) return;
    	goSyncDiaryGDrive(1);
    }
	
    /**
     * Manual sync entry point. It skips the Drive-sync-enabled check that startSyncDiaryGDrive
     * makes.
     */
    public void launchSyncDiaryGDrive() {
     	goSyncDiaryGDrive(1);
    }	
	
    /**
     * With Drive sync off, every call only counts saves toward the periodic reminder in
     * disableSyncDiaryGDrive. Otherwise it runs mode 2, a plain backup.
     */
    public void launchBackupDiaryToGDrive() {
    	if(!Utils.isSyncGoogleDrive()) {
    		disableSyncDiaryGDrive();
    		return;
    	}
    	goSyncDiaryGDrive(2);
    }
            
    /**
     * The mode values dispatched by syncDiaryGDrive are 1 for sync, 2 for backup and 4 for
     * restore. onRequestPermissionsResult comes back here with its request code as the mode once
     * the permission is granted.
     */
    public void goSyncDiaryGDrive(int sync) {
    	mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);				//계정 이름 GET SHAREDPREFERENCES
        if(PermissionUtils.checkAccountPermission(this, sync)) {
    		// With no client or no stored account, initService builds the client and itself
    		// continues into syncDiaryGDrive. It needs Play services, so without them the install
    		// dialog is shown instead.
    		if(mService == null || mAccountName == null) {
    			if(isInstalledGooglePlayService()) {
        			initService(sync);
    			} else {
    				installPlayService(this);
    			}
    		} else {
    			// Client and account already exist, so dispatch goes straight to the network
    			// check.
    			syncDiaryGDrive(sync);
    		}
    	}
    }
	
    /**
     * Both callers reach this only with a non-null mAccountName. Without SYNC_USE_DATA only Wi-Fi
     * is accepted, and with it mobile data is accepted too. Any other connection shows a toast and
     * starts nothing.
     */
    public void syncDiaryGDrive(int sync) {
    	boolean useData = Utils.pref.getBoolean("SYNC_USE_DATA", false);
		int status = NetworkUtils.getConnectivityStatus(this);
		String syncName = Utils.pref.getString("SYNC_NAME", "");
		
		if(useData == false) {
			if(status == NetworkUtils.TYPE_WIFI) {					
				// If the account differs from the last successfully synced one, the account-change
				// task runs whatever mode was asked for. An empty SYNC_NAME, meaning no sync has
				// succeeded yet, skips this check. For example, SYNC_NAME "" with any account goes
				// to the requested mode.
				if(!mAccountName.equals(syncName) && syncName.length() != 0) {
					new accountChangeGDriveNetwork().execute();
				} else {
					// Modes other than 1, 2 and 4 start no task.
					if(sync == 1) {
						new syncDiaryGDriveNetwork().execute();
					} else if(sync == 2) {
						new backupDiaryGDriveNetwork().execute();
					} else if(sync == 4) {
						new restoreDiaryGDriveNetwork().execute();
					}
				}
			} else {
				showToastOnUiThread(getString(R.string.sync_10));
			}					
		} else {
			// Same dispatch as the Wi-Fi-only branch, but mobile data is also accepted.
			if(status == NetworkUtils.TYPE_WIFI || status == NetworkUtils.TYPE_MOBILE) {
				if(!mAccountName.equals(syncName) && syncName.length() != 0) {
					new accountChangeGDriveNetwork().execute();
				} else {
					if(sync == 1) {
						new syncDiaryGDriveNetwork().execute();
					} else if(sync == 2) {
						new backupDiaryGDriveNetwork().execute();
					} else if(sync == 4) {
						new restoreDiaryGDriveNetwork().execute();
					}
				}
			} else {
				showToastOnUiThread(getString(R.string.sync_15));
			}
		}		
    }
    
	/**
	 * Counts saves while Drive sync is off and shows the reminder on every 15th. For example, a
	 * stored count of 14 becomes 15 and shows the dialog, while 15 becomes 16 and does not. The
	 * dialog is posted 100 ms later, and its positive button opens settings through
	 * goSettingsListener.
	 */
	public void disableSyncDiaryGDrive() {
		int save_count = Utils.pref.getInt("SAVE_COUNT", 0);		
		save_count++;
		if(save_count % 15 == 0) new Handler().postDelayed(() -> {
				mCustomDialog = new CustomDialog(this, getString(R.string.ss_047), getString(R.string.ss_046), getString(R.string.dialog_19), getString(R.string.dialog_20), dismissClickListener, goSettingsListener);
				mCustomDialog.show();
		}, 100);	
		// The incremented count is saved whether or not the dialog was shown.
		Utils.savePrefs("SAVE_COUNT", save_count);
	}    
   
	public void saveTime_launchBackupMemo() {			
		saveTime();
		// A backup is skipped while a task is running, because syncStatus is then "sync". The 100
		// ms delay lets saveTime finish first.
		if(!NetworkUtils.syncStatus.equals("sync")) new Handler().postDelayed(() -> launchBackupDiaryToGDrive(), 100);		
	}
	
	public void saveTime() {
		// SAVE_TIME uses the same fixed-width yyyyMMddHHmmss format as Drive backup stamps. That
		// lets the sync task compare local edits with the newest backup.
		String save_time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());		
		Utils.savePrefs("SAVE_TIME", save_time);
		isSave = true;
		// Clears the "savedState" preferences after a save.
		clearSaved();
	}
    
    /**
     * Two-way sync. It reads the newest Drive backup's time and compares it with SAVE_TIME. A
     * newer Drive backup leads to a restore, a newer local save leads to a backup, and equal times
     * reconcile only the media and font files. restoreStatus records that the restore path ran, so
     * onPostExecute can refresh the views.
     */
    public class syncDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
    	boolean restoreStatus=false;
    	
		@Override
		protected void onPreExecute() {
			setPreExecute();
		}
    	
    	@Override
    	protected Boolean doInBackground(Void unused) {
    		// No client yet, so initService(1) is started and the task returns false at the end.
    		if(mService == null) {			
    			initService(1);
    			authStatus = false;
    		} else {			
    		try {
				authStatus = true;
				File checkFile = null;
				
				// When the root is missing or duplicated, parent is null and _isFolderExists
				// returns null, which sends control to the else branch below.
				File parent = _isParentExists();		
				checkFile = _isFolderExists("backup", parent);
				if(checkFile != null) {
					List<File> fileList = new ArrayList<File>();
					// Matches backup titles made as "vivibook." plus a timestamp whose year begins
					// with "20", but only those inside the backup folder and not trashed.
					final String query = "title contains 'vivibook.20' and '" + checkFile.getId() + "' in parents" + " and trashed = false";
					com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
					// Pages through results until Drive returns no next-page token. A failed page
					// ends the task with false.
					do {
						try {
							FileList children = files.execute();
							fileList.addAll(children.getItems());
							files.setPageToken(children.getNextPageToken());
						} catch (IOException e) {
							files.setPageToken(null);
							return false;
						}
					} while (files.getPageToken() != null && files.getPageToken().length() > 0);

					// The titles share one prefix and a fixed-width stamp, so sorting in
					// descending order puts the newest backup at index 0. An empty folder means
					// there is no backup yet, so a first backup is made.
					if(!fileList.isEmpty()) GDriveFileSortArray(fileList);
					else return backupDiaryGDrive();
					
					File file = fileList.get(0);
					driveSyncTime = getDescription(file);
					// A fixed default is used when nothing has been saved yet, so parse always has
					// a valid stamp.
					String saveTime = Utils.pref.getString("SAVE_TIME", "20230424200000");
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
					// A description that is not in yyyyMMddHHmmss form makes parse throw. That
					// lands in the generic Exception handler, which sets authStatus to false.
					Date driveDate = format.parse(driveSyncTime);	
					Date saveDate = format.parse(saveTime);
					// Drive is newer, so the local database is replaced. For example, a Drive
					// stamp one hour later than SAVE_TIME takes this branch.
					if(driveDate.after(saveDate)) {
						restoreStatus = true;
						return restoreDiaryGDrive();
					}
					else if(saveDate.after(driveDate)) {
						return backupDiaryGDrive();
					}
					else timeStamp = driveSyncTime;
					
				} else {	
					// A null backup folder caused by duplicate folders ends the task. Only a
					// genuinely missing folder leads to a first backup.
					if(folderError) return false;	
					return backupDiaryGDrive();
				}
				
				// Reached only when the times are equal. The database stays as it is, and the
				// font, cover and photo files are exchanged in both directions.
				return syncGDriveFiles(parent);
			
    	} catch (UserRecoverableAuthIOException e) {
			// Starts the consent screen that the exception carries, under
			// REQUEST_AUTHORIZATION_SYNC.
			catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);		
    	} catch (IOException e) {
    		catchSecurityIOException(e);	
    	} catch (Exception e) {
    		catchSecurityException(e);
    	}
    		return false;	
		}

		// Reached only when mService was null.
		return false;
    	
    }
    
    	@Override
    	protected void onPostExecute(Boolean result) {
    		setPostExecute(result);
    		// Views are reloaded only when the restore path ran and succeeded. A plain backup or
    		// file sync leaves them as they are.
    		if(result && restoreStatus) updateRestoreSync();
    	}
    }    
	
    /**
     * Backup only. It needs an existing client, and otherwise it starts initService(2) and reports
     * failure.
     */
    public class backupDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			setPreExecute();
		}
    	    	
    	@Override
    	protected Boolean doInBackground(Void unused){
    		if(mService == null) {			
    			initService(2);
    			authStatus = false;
    			return false;
    		} else {			
    			return backupDiaryGDrive();
    		}    	
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		setPostExecute(result);
    	}
    }
    
    /**
     * Restore only, with the same client rule as the backup task. On success it reloads the main
     * activity's views.
     */
    public class restoreDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			setPreExecute();
		}
    	    	
    	@Override
    	protected Boolean doInBackground(Void unused){
    		if(mService == null) {			
    			initService(4);
    			authStatus = false;
    			return false;
    		} else {			
    			return restoreDiaryGDrive();
    		}    	
    	}

    	@Override
    	protected void onPostExecute(Boolean result) {
    		setPostExecute(result);
    		if(result) updateRestoreSync();
    	}
    }
    	
	/**
	 * After an account change, existing backups on the new account are not overwritten. The task
	 * returns false with backupsExist set, and onPostExecute asks the user whether to back up or
	 * restore. With no backups or no backup folder, it backs up right away.
	 */
	public class accountChangeGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {
		/**
		 * Set only when the new account already holds backups. onPostExecute reads it so that it
		 * shows the choice dialog for that case alone.
		 */
		boolean backupsExist = false;
		@Override
		protected void onPreExecute() {
			setPreExecute();
			}
		
		@Override
		protected Boolean doInBackground(Void unused) {
			if(mService == null) {			
				initService(1);
				authStatus = false;
				return false;
			} else {
				
				try {
					authStatus = true;
					File checkFile = null;
					
					File parent = _isParentExists();		
					checkFile = _isFolderExists("backup", parent);
					if(checkFile != null) {
						List<File> fileList = new ArrayList<File>();
						final String query = "title contains 'vivibook.20' and '" + checkFile.getId() + "' in parents" + " and trashed = false";
						com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
						do {
							try {
								FileList children = files.execute();
								fileList.addAll(children.getItems());
								files.setPageToken(children.getNextPageToken());
							} catch (IOException e) {
								files.setPageToken(null);
								return false;
							}
						} while (files.getPageToken() != null && files.getPageToken().length() > 0);

						// The newest backup's time is kept in driveSyncTime so the dialog can show
						// when it was made.
						if(!fileList.isEmpty()) {
							GDriveFileSortArray(fileList);
							final File file = fileList.get(0);
							driveSyncTime = getDescription(file);
							backupsExist = true;
							return false;							
							
						} else {
							return backupDiaryGDrive();
						}
						
					} else {
						return backupDiaryGDrive();
					}			
						
			} catch (UserRecoverableAuthIOException e) {
				catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_SYNC);		
			} catch (IOException e) {
				catchSecurityIOException(e);	
			} catch (Exception e) {
				catchSecurityException(e);
			}
				return false;	
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			setPostExecute(result);
			// The choice dialog appears only for the "backups already exist" outcome, which is the
			// only case that sets backupsExist. Other false results show no dialog.
			if(!result && ViviBookActivity.PopActivity != null && !ViviBookActivity.PopActivity.isFinishing() && backupsExist) {
				String year = "", month = "", date = ""; 
				if(!TextUtils.isEmpty(driveSyncTime)) {
					// driveSyncTime is yyyyMMddHHmmss, so characters 0–4 are the year, 4–6 the
					// month and 6–8 the day. With an empty value, all three stay "".
					year = driveSyncTime.substring(0, 4);
					month = driveSyncTime.substring(4, 6);
					date = driveSyncTime.substring(6, 8);	
				} 
				
				// The sync_53 format takes the account name followed by year, month and day.
				String message = String.format(getString(R.string.sync_53), mAccountName, year, month, date);				
				// A type 1 SyncDialog. Its positive button goes through setSyncClickListener,
				// which reads getSync() to choose backup (1) or restore (2).
				syncDialog = new SyncDialog(ViviBookActivity.PopActivity, 1, getString(R.string.sync_17), message, dismissSyncClickListener, setSyncClickListener);
				syncDialog.show();
			}
		}
	}
	
	/**
	 * Runs in each task's onPreExecute. The view changes are posted to the UI thread from a new
	 * thread, while the state below is set right away on the calling thread.
	 */
	public void setPreExecute() {
		new Thread(() -> {
			runOnUiThread(() -> {
				sync_icon.setColorFilter(ContextCompat.getColor(SyncActivity.this, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
				Animation startAnimation = AnimationUtils.loadAnimation(SyncActivity.this, R.anim.rotate_around);
				sync_icon.startAnimation(startAnimation);
				sync_fail.setVisibility(View.GONE);
				sync_date.setTextColor(ContextCompat.getColor(SyncActivity.this, R.color.white));				
				sync_date.setText(getString(R.string.sync_01));
			});
		}).start();
		
		// The start time is stored as SYNC_TIME and shown by setSyncDate. The same value names the
		// backup file and becomes SAVE_TIME on success.
		timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());			
		Utils.savePrefs("SYNC_TIME", timeStamp);
		// backupDiaryGDrive and restoreDiaryGDrive only run while this is "sync", and the transfer
		// loops stop when it changes. saveTime_launchBackupMemo also reads it to avoid starting a
		// second task.
		NetworkUtils.syncStatus = "sync"; 			
		// Reset for each task, so a duplicate-folder result from an earlier run does not carry
		// over.
		folderError = false;
	}

	/**
	 * The animation and the "sync" status are cleared first whatever the result, so a new task can
	 * start. On success, a single commit writes SYNC_STATUS, the synced account and SAVE_TIME.
	 * Storing the account as SYNC_NAME means the next sync does not see an account change.
	 */
	public void setPostExecute(Boolean result) {
		sync_icon.clearAnimation();
		NetworkUtils.syncStatus = "ready";
		
		if(result) {
			setSyncDate();
			Utils.edit.putBoolean("SYNC_STATUS", true);
			Utils.edit.putString("SYNC_NAME", mAccountName);
			Utils.edit.putString("SAVE_TIME", timeStamp);
			Utils.edit.commit();
		} else {
			// On failure, authStatus picks the display. When true, the icon and date turn red and
			// AUTH_STATUS is true. When false, for auth problems or a missing client, only
			// AUTH_STATUS false is stored.
			Utils.savePrefs("SYNC_STATUS", false);
			if(authStatus) {
				sync_icon.setColorFilter(ContextCompat.getColor(SyncActivity.this, R.color.date_red), android.graphics.PorterDuff.Mode.SRC_IN);
				sync_fail.setVisibility(View.VISIBLE);
				sync_date.setTextColor(ContextCompat.getColor(SyncActivity.this, R.color.date_red));				
				setSyncDate();
				Utils.savePrefs("AUTH_STATUS", true);
				
				if(ViviBookActivity.PopActivity != null && !ViviBookActivity.PopActivity.isFinishing()) {
					// The duplicate-folder dialog (type 3) is shown only when folderError caused
					// the failure and the main activity is still open.
					if(folderError) {
						syncDialog = new SyncDialog(ViviBookActivity.PopActivity, 3, getString(R.string.sync_37), getString(R.string.sync_38), dismissSyncClickListener);
						syncDialog.show();
					}
				}
			} else {		
				Utils.savePrefs("AUTH_STATUS", false);
			}
		}
	}

	/**
	 * Shows SYNC_TIME, which is the start time of the last attempt, in 12-hour form. It is used
	 * after both successful and failed runs.
	 */
	public void setSyncDate() {
		String sync_time = Utils.pref.getString("SYNC_TIME", "");
		sync_date.setText(String.format(getString(R.string.vivi_087), DateUtils.formatStamp12h(sync_time)));	
	}
	
	/**
	 * Casts PopActivity to ViviBookActivity to reload its views after a restore.
	 */
	public void updateRestoreSync() {
		((ViviBookActivity) ViviBookActivity.PopActivity).RestoreUpdateViews();
	} 
	
	public void initAccount() {
		// Shows the stored account name, or the profile_004 text when none is stored.
		sync_account.setText(Utils.pref.getString("ACCOUNT_NAME", getString(R.string.profile_004)));
	}
	
	/**
	 * Builds a credential with the DRIVE_FILE scope, so the Drive queries here see only files the
	 * app has access to under that scope. With a stored account, it stores the client in the
	 * static mService and continues straight into syncDiaryGDrive with the same mode. Without an
	 * account, it only opens the chooser.
	 */
	public void initService(int sync) {
		GoogleAccountCredential credential = null;
         credential = GoogleAccountCredential.usingOAuth2( SyncActivity.this, Collections.singletonList(DriveScopes.DRIVE_FILE));

         mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);	
         if (mAccountName != null) {
             credential.setSelectedAccountName(mAccountName);
             mService = getDriveService(credential);
             syncDiaryGDrive(sync);
         } else {
         	try {
         		// Uses the same version-dependent chooser as launchGooglePicker, under
         		// REQUEST_ACCOUNT_PICKER. No sync starts from this branch.
         		startActivityForResult((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null) : credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);                
         	} catch (ActivityNotFoundException e) {
         		ShowSnackBarPlayService(getString(R.string.sync_50),getString(R.string.dialog_04));
         	}
         }
     }      
		 		 
	public void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e, int requestCode) {
    	// Opens the consent intent from the exception under the operation's request code.
    	// authStatus false makes setPostExecute store AUTH_STATUS false.
    	Utils.callActivityForResult(this, e.getIntent(), requestCode);
    	authStatus = false;
	}

	public void catchSecurityIOException(IOException e) {
		// When folderError is already set, the toast is skipped because setPostExecute shows the
		// duplicate-folder dialog. authStatus true makes the failure show in red.
		if(!folderError) {
			showToastOnUiThread(getString(R.string.backup_53));
		}
		authStatus = true;
	}

	/**
	 * Covers every other failure, such as a bad timestamp, a security error or a null result. It
	 * shows a toast and sets authStatus to false.
	 */
	public void catchSecurityException(Exception e) {
		showToastOnUiThread(getString(R.string.sync_52));
		authStatus = false;
	}
	
	/**
	 * Runs only while syncStatus is "sync", and otherwise returns false. The steps run in order:
	 * root folder, database export and upload, pruning of old backups, then fonts for premium
	 * users, covers and memo photos. Each media step uploads only names listed in the database
	 * that are absent from Drive and present locally. Any failed step returns false, and the
	 * remaining steps are skipped.
	 */
	public boolean backupDiaryGDrive() {
		if(NetworkUtils.syncStatus.equals("sync")) {
		try {
			authStatus = true;
			
			File rootFolder = _createParent();
			// Null here means duplicate root folders, and nothing is uploaded.
			if(rootFolder == null) return false;
			
			// exportDb has to produce the file read from DIRECTORY_DATABASE on the next lines, or
			// the backup ends with false.
			if (DbExportRestore.exportDb()) {
				String rootPath = PathUtils.DIRECTORY_DATABASE + "vivibookdb";
				java.io.File backupFile = new java.io.File(rootPath);
				FileContent mediaContent = new FileContent("", backupFile);
				File file = null, folder = null;	

				folder = _createFolder("backup", rootFolder);
				if(folder != null) {
					File body = new File();
					// The title and the description both carry timeStamp, so getDescription can
					// fall back to the title's suffix.
					body.setTitle("vivibook." + timeStamp);
					body.setMimeType("");
					body.setDescription(timeStamp);
					body.setParents(Arrays.asList(new ParentReference().setId(folder.getId())));

					file = mService.files().insert(body, mediaContent).execute();
					// Pruning runs after the insert, so the new backup is counted among the kept
					// ones.
					deleteOldGDriveDb(folder);
				}			
				// The exported file is deleted even when the backup folder was null or the upload
				// failed. Only then is the missing upload turned into false.
				removeDirectory(backupFile);
				if(file == null) return false;
					
				//폰트 백업
				if(Utils.isPremium()) {
					File fontFolder = _createFolder("font", rootFolder);
					if(fontFolder != null) {
						// Font names are taken from the database. Titles already in the Drive font
						// folder are removed below, and the rest are uploaded.
						ArrayList<String> fontList = Utils.db.getAllFontList();					
						if(!fontList.isEmpty()) {
							java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);
							java.io.File[] fileList = fontDir.listFiles();
							List<String> gdriveList = new ArrayList<String>();
							
							final String query = "(title contains '.ttf' or title contains '.otf') and '" + fontFolder.getId() + "' in parents" + " and trashed = false";
							com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
							do {
								try {
									FileList children = files.execute();
									if(!children.getItems().isEmpty()) {
										for(File f : children.getItems()) {
											gdriveList.add(f.getTitle());
										}
									}								
									files.setPageToken(children.getNextPageToken());
								} catch (IOException e) {
									files.setPageToken(null);
									return false;
								}
							} while (files.getPageToken() != null && files.getPageToken().length() > 0);
							
							// removeAll drops every database name equal to a Drive title. For
							// example, database fonts {a.ttf, b.otf} with Drive {a.ttf} leave
							// {b.otf} to upload.
							fontList.removeAll(gdriveList);
							if(!fontList.isEmpty()) {
								for(int i = 0; i < fontList.size(); i++) {
									// Another code path changed syncStatus away from "sync". The
									// status is set back to "ready" and the backup stops.
									if(!NetworkUtils.syncStatus.equals("sync")) {
										NetworkUtils.syncStatus = "ready";
										return false;
									}
									String name = fontList.get(i);			
									// A database name is matched against the local file names, and
									// only the first match is uploaded. Names with no local file
									// are skipped without error.
									for(java.io.File ff : fileList) {
										if(name.equals(ff.getName())) {
											java.io.File f = new java.io.File(ff.getPath());

											FileContent file2 = new FileContent("", f);
											File body2 = new File();
											body2.setTitle(f.getName());
											body2.setMimeType("");
											body2.setDescription("font");
											body2.setParents(Arrays.asList(new ParentReference().setId(fontFolder.getId())));
										
											File file2_inner = mService.files().insert(body2, file2).execute();
											if(file2_inner == null) return false;
											else break;
										}						
									}
								}
							}							
						}
					}//폰트 백업
				}
				
				//커버이미지 백업(ALL 백업)
				File coverFolder = _createFolder("cover", rootFolder);
				if(coverFolder != null) {
					ArrayList<String> coverImageList = Utils.db.getAllCoverImageList();					
					if(!coverImageList.isEmpty()) {
						java.io.File mediaDir = new java.io.File(PathUtils.DIRECTORY_COVER);
						java.io.File[] fileList = mediaDir.listFiles();
						List<String> gdriveList = new ArrayList<String>();
						
						// Covers are uploaded as image/jpeg, so a MIME filter on 'image/' lists
						// them. Drive titles are compared with the database names the same way as
						// for fonts.
						final String query = "mimeType contains 'image/' and '" + coverFolder.getId() + "' in parents and trashed = false";
						com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
						do {
							try {
								FileList children = files.execute();
								if(!children.getItems().isEmpty()) {
									for(File f : children.getItems()) {
										gdriveList.add(f.getTitle());
									}
								}								
								files.setPageToken(children.getNextPageToken());
							} catch (IOException e) {
								files.setPageToken(null);
								return false;
							}
						} while (files.getPageToken() != null && files.getPageToken().length() > 0);
						
						coverImageList.removeAll(gdriveList);
						if(!coverImageList.isEmpty()) {
							for(int i = 0; i < coverImageList.size(); i++) {
								if(!NetworkUtils.syncStatus.equals("sync")) {
									NetworkUtils.syncStatus = "ready";
									return false;
								}
								String name = coverImageList.get(i);			
								for(java.io.File ff : fileList) {
									if(name.equals(ff.getName())) {
										java.io.File f = new java.io.File(ff.getPath());

										FileContent file2;
										File body2;
										file2 = new FileContent("image/jpeg", f);
										body2 = new File();
											
										body2.setTitle(f.getName());
										body2.setMimeType("image/jpeg");
										// The description records the file size in bytes.
										body2.setDescription(String.valueOf(f.length()));
										body2.setParents(Arrays.asList(new ParentReference().setId(coverFolder.getId())));
										
										File file2_inner = mService.files().insert(body2, file2).execute();
										if(file2_inner == null) return false;
										else break;
									}						
								}
							}
						}							
					}
				}//커버이미지 백업(ALL 백업)	
				
				//메모이미지 백업(ALL 백업)
				File fileFolder = _createFolder("photo", rootFolder);
				// Memo photos follow the same list, compare and upload steps as covers, using the
				// photo folder and DIRECTORY_PHOTO.
				if(fileFolder != null) {
					ArrayList<String> memoImageList = Utils.db.getAllMemoImageList();					
					if(!memoImageList.isEmpty()) {
						java.io.File mediaDir = new java.io.File(PathUtils.DIRECTORY_PHOTO);
						java.io.File[] fileList = mediaDir.listFiles();
						List<String> gdriveList = new ArrayList<String>();
						
						final String query = "mimeType contains 'image/' and '" + fileFolder.getId() + "' in parents and trashed = false";
						com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
						do {
							try {
								FileList children = files.execute();
								if(!children.getItems().isEmpty()) {
									for(File f : children.getItems()) {
										gdriveList.add(f.getTitle());
									}
								}								
								files.setPageToken(children.getNextPageToken());
							} catch (IOException e) {
								files.setPageToken(null);
								return false;
							}
						} while (files.getPageToken() != null && files.getPageToken().length() > 0);
						
						memoImageList.removeAll(gdriveList);
						if(!memoImageList.isEmpty()) {
							for(int i = 0; i < memoImageList.size(); i++) {
								if(!NetworkUtils.syncStatus.equals("sync")) {
									NetworkUtils.syncStatus = "ready";
									return false;
								}
								String name = memoImageList.get(i);			
								for(java.io.File ff : fileList) {
									if(name.equals(ff.getName())) {
										java.io.File f = new java.io.File(ff.getPath());

										FileContent file2;
										File body2;
										file2 = new FileContent("image/jpeg", f);
										body2 = new File();
											
										body2.setTitle(f.getName());
										body2.setMimeType("image/jpeg");
										body2.setDescription(String.valueOf(f.length()));
										body2.setParents(Arrays.asList(new ParentReference().setId(fileFolder.getId())));
										
										File file2_inner = mService.files().insert(body2, file2).execute();
										if(file2_inner == null) return false;
										else break;
									}						
								}
							}
						}
					}
				}//메모이미지 백업(ALL 백업)																					
			} else return false;
		// Reached only after the database upload succeeded and every media step finished without
		// failure.
		return true;
		} catch (UserRecoverableAuthIOException e) {
			// Auth failures during backup come back under REQUEST_AUTHORIZATION_BACKUP.
			catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_BACKUP);
				return false;
			} catch (IOException e) {
				catchSecurityIOException(e);
				return false;
			} catch (Exception e) {
				catchSecurityException(e);
				return false;
			}
		} else {
			return false;	
		}
	}
	
	/**
	 * Runs only while syncStatus is "sync". It restores photos, covers and, for premium users,
	 * fonts first, then the newest database backup last. The media lists come from the database as
	 * it is before the download below replaces it. Only files that are listed there and missing
	 * from the local folder are fetched.
	 */
	public boolean restoreDiaryGDrive() {
		if(NetworkUtils.syncStatus.equals("sync")) {
			try {
				authStatus = true;
					
					File parent = _isParentExists();
					// A missing or duplicated root folder gives null, and the restore returns
					// false.
					if (parent == null) {
						return false;
					}
					
					//사진 복원					
					File photoFolder = _isFolderExists("photo", parent);
					if(photoFolder != null) {
						ArrayList<String> list = Utils.db.getAllMemoImageList();
						if(!list.isEmpty()) {
							java.io.File mediaDir = new java.io.File(PathUtils.DIRECTORY_PHOTO);
							// Names already present in the local folder are removed. For example,
							// listed {p1, p2} with local {p1} fetches only p2.
							ArrayList<String> copyList = new ArrayList<String>(Arrays.asList(mediaDir.list()));
							if(!copyList.isEmpty()) list.removeAll(copyList);
							if(!list.isEmpty()) {
								for(int i = 0; i < list.size(); i++){
									if(!NetworkUtils.syncStatus.equals("sync")) {
										NetworkUtils.syncStatus = "ready";
										return false;
									}
									String name = list.get(i);
									// Exact-title lookup, escaped because file names can contain
									// quotes. The first match is downloaded to a file of the same
									// name, and break stops paging after it.
									final String query = "title = '" + escapeQuery(name) + "' and '" + photoFolder.getId() + "' in parents" + " and trashed = false";
									com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
									do {
										try {
											FileList children = files.execute();
											if(!children.getItems().isEmpty()) {
												final File file = children.getItems().get(0);
												File f = mService.files().get(file.getId()).execute();
												final String fileName = file.getTitle();
												java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_PHOTO + fileName);
												DownloadManager dm = new DownloadManager(f, file1);
												dm.download(mService);
												break;
											}								
											files.setPageToken(children.getNextPageToken());
										} catch (IOException e) {
											files.setPageToken(null);
											return false;
										}
									} while (files.getPageToken() != null && files.getPageToken().length() > 0);
								}
							}
						}
					}	//사진 복원
					
					//커버 복원
					File coverFolder = _isFolderExists("cover", parent);
					// Covers are restored the same way as photos, into DIRECTORY_COVER.
					if(coverFolder != null) {
						ArrayList<String> list = Utils.db.getAllCoverImageList();
						if(!list.isEmpty()) {
							java.io.File mediaDir = new java.io.File(PathUtils.DIRECTORY_COVER);
							ArrayList<String> copyList = new ArrayList<String>(Arrays.asList(mediaDir.list()));
							if(!copyList.isEmpty()) list.removeAll(copyList);
							if(!list.isEmpty()) {
								for(int i = 0; i < list.size(); i++){
									if(!NetworkUtils.syncStatus.equals("sync")) {
										NetworkUtils.syncStatus = "ready";
										return false;
									}
									String name = list.get(i);
									final String query = "title = '" + escapeQuery(name) + "' and '" + coverFolder.getId() + "' in parents" + " and trashed = false";
									com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
									do {
										try {
											FileList children = files.execute();
											if(!children.getItems().isEmpty()) {
												final File file = children.getItems().get(0);
												File f = mService.files().get(file.getId()).execute();
												final String fileName = file.getTitle();
												java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_COVER + fileName);
												DownloadManager dm = new DownloadManager(f, file1);
												dm.download(mService);
												break;
											}								
											files.setPageToken(children.getNextPageToken());
										} catch (IOException e) {
											files.setPageToken(null);
											return false;
										}
									} while (files.getPageToken() != null && files.getPageToken().length() > 0);
								}
							}
						}
					}	//커버 복원

					//폰트 복원
					if(Utils.isPremium()) {
						// Fonts are restored only for premium users, into DIRECTORY_FONT.
						File fontFolder = _isFolderExists("font", parent);
						if(fontFolder != null) {
							ArrayList<String> list = Utils.db.getAllFontList();
							if(!list.isEmpty()) {
								java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);
								ArrayList<String> copyList = new ArrayList<String>(Arrays.asList(fontDir.list()));
								if(!copyList.isEmpty()) list.removeAll(copyList);
								if(!list.isEmpty()) {
									for(int i = 0; i < list.size(); i++){
										if(!NetworkUtils.syncStatus.equals("sync")) {
											NetworkUtils.syncStatus = "ready";
											return false;
										}
										String name = list.get(i);
										final String query = "title = '" + escapeQuery(name) + "' and '" + fontFolder.getId() + "' in parents" + " and trashed = false";
										com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
										do {
											try {
												FileList children = files.execute();
												if(!children.getItems().isEmpty()) {
													final File file = children.getItems().get(0);
													File f = mService.files().get(file.getId()).execute();
													final String fileName = file.getTitle();
													java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_FONT + fileName);
													DownloadManager dm = new DownloadManager(f, file1);
													dm.download(mService);
													break;
												}								
												files.setPageToken(children.getNextPageToken());
											} catch (IOException e) {
												files.setPageToken(null);
												return false;
											}
										} while (files.getPageToken() != null && files.getPageToken().length() > 0);
									}
								}
							}
						}
					}	//폰트 복원
					
					File backupFolder = _isFolderExists("backup", parent);
					// The database part is required. With no backup folder or no backups, the
					// result is false even after media were fetched.
					if(backupFolder != null) {
						List<File> fileList = new ArrayList<File>();
						final String query = "title contains 'vivibook.20' and '" + backupFolder.getId() + "' in parents" + " and trashed = false";
						com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
						do {
							try {
								FileList children = files.execute();
								fileList.addAll(children.getItems());
								files.setPageToken(children.getNextPageToken());
							} catch (IOException e) {
								files.setPageToken(null);
								return false;
							}
						} while (files.getPageToken() != null && files.getPageToken().length() > 0);

						if(!fileList.isEmpty()) {
							GDriveFileSortArray(fileList);
							final File file = fileList.get(0);
							// Full metadata is fetched before DownloadManager writes the file to
							// DIRECTORY_DATABASE/vivibookdb.
							File f = mService.files().get(file.getId()).execute();
							java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_DATABASE + "vivibookdb");
							DownloadManager dm = new DownloadManager(f, file1);
							dm.download(mService);
							
							// timeStamp takes the downloaded backup's time, so setPostExecute
							// stores it as SAVE_TIME and the next sync sees both sides as equal.
							timeStamp = getDescription(f);
							
							// After restoreDb succeeds, removeDirectory deletes the files left in
							// DIRECTORY_DATABASE, including the downloaded copy.
							if (DbExportRestore.restoreDb()) removeDirectory(new java.io.File(PathUtils.DIRECTORY_DATABASE));
							else return false;
						} else return false;	
					} else return false;						
				return true;
				} catch (UserRecoverableAuthIOException e) {
					// Auth failures during restore come back under REQUEST_AUTHORIZATION_RESTORE.
					catchUserRecoverableAuthIOException(e, REQUEST_AUTHORIZATION_RESTORE);
					return false;
				} catch (IOException e) {
					catchSecurityIOException(e);
					return false;
				} catch (Exception e) {
					catchSecurityException(e);
					return false;
				}
		} else {
			return false;	
		}
	} 
	
	/**
	 * Exchanges fonts (premium only), covers and photos in two passes each. First it uploads
	 * database-listed names missing on Drive but present locally, then it downloads
	 * database-listed names missing locally from Drive. For example, database {a, b, c}, Drive {a}
	 * and local {a, b} upload b, skip c in the upload pass, and then download c if Drive has it.
	 * Exceptions reach the sync task's handlers.
	 */
	public boolean syncGDriveFiles(File parent) throws IOException, IllegalArgumentException, SecurityException {
		//폰트파일 SYNC
		if(Utils.isPremium()) {
			File fontFolder = _createFolder("font", parent);
			if(fontFolder != null) {
				ArrayList<String> fontList_db = Utils.db.getAllFontList();
				// The clone keeps the full database list for the download pass, because removeAll
				// below changes fontList_db.
				ArrayList<String> fontList_db_copy = (ArrayList<String>) fontList_db.clone();
				if(!fontList_db.isEmpty()) {
					File fontFile = null;
					java.io.File fontDir = new java.io.File(PathUtils.DIRECTORY_FONT);
					java.io.File[] fileList = fontDir.listFiles();
					List<String> ttfList_gdrive = new ArrayList<String>();
					
					final String query = "(title contains '.ttf' or title contains '.otf') and '" + fontFolder.getId() + "' in parents" + " and trashed = false";
					com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
					do {
						try {
							FileList children = files.execute();
							if(!children.getItems().isEmpty()) {
								for(File f : children.getItems()) {
									ttfList_gdrive.add(f.getTitle());
								}
							}								
							files.setPageToken(children.getNextPageToken());
						} catch (IOException e) {
							files.setPageToken(null);
							return false;
						}
					} while (files.getPageToken() != null && files.getPageToken().length() > 0);
					
					// After removeAll, fontList_db holds the names Drive lacks, which are the
					// upload candidates.
					fontList_db.removeAll(ttfList_gdrive);
					if(!fontList_db.isEmpty()) {
						for(int i = 0; i < fontList_db.size(); i++) {
							if(!NetworkUtils.syncStatus.equals("sync")) {
								NetworkUtils.syncStatus = "ready";
								return false;
							}
							String name = fontList_db.get(i);			
							for(java.io.File f : fileList) {
								if(name.equals(f.getName())) {
									java.io.File ff = new java.io.File(f.getPath());
									FileContent file = new FileContent("", ff);
									File body = new File();
									body.setTitle(ff.getName());
									body.setMimeType("");
									body.setDescription("font");
									body.setParents(Arrays.asList(new ParentReference().setId(fontFolder.getId())));
										
									fontFile = mService.files().insert(body, file).execute();
									if(fontFile == null) return false;
								}						
							}
						}
					}
					
					// The local folder is read again, and names present on disk are removed from
					// the full copy. What remains is what to download.
					ArrayList<String> list = new ArrayList<String>(Arrays.asList(fontDir.list()));
					if(!list.isEmpty()) fontList_db_copy.removeAll(list);					
					if(!fontList_db_copy.isEmpty()){
						for(int i = 0; i < fontList_db_copy.size(); i++){
							if(!NetworkUtils.syncStatus.equals("sync")) {
								NetworkUtils.syncStatus = "ready";
								return false;
							}
							String name = fontList_db_copy.get(i);
							// Exact, escaped title lookup in the font folder for one missing local
							// font.
							final String query2 = "title = '" + escapeQuery(name) + "' and '" + fontFolder.getId() + "' in parents" + " and trashed = false";
							com.google.api.services.drive.Drive.Files.List files2 = mService.files().list().setQ(query2);
							do {
								try {
									FileList children = files2.execute();
									if(!children.getItems().isEmpty()) {
										final File file = children.getItems().get(0);
										File f = mService.files().get(file.getId()).execute();
										final String fileName = file.getTitle();
										java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_FONT + fileName);
										DownloadManager dm = new DownloadManager(f, file1);
										dm.download(mService);
									}								
									files2.setPageToken(children.getNextPageToken());
								} catch (IOException e) {
									files2.setPageToken(null);
									return false;
								}
							} while (files2.getPageToken() != null && files2.getPageToken().length() > 0);
						}
					}
					
				}
			}
		} //폰트파일 SYNC
		
		//COVERIMGFOLDER SYNC
		File coverFolder = _createFolder("cover", parent);
		// Covers use the same two passes, with a MIME filter for listing and a size description on
		// upload.
		if(coverFolder != null) {
			ArrayList<String> fileList_db = Utils.db.getAllCoverImageList();
			ArrayList<String> fileList_db_copy = (ArrayList<String>) fileList_db.clone();
			if(!fileList_db.isEmpty()) {
				File mediaFile = null;
				java.io.File mediaDir = new java.io.File(PathUtils.DIRECTORY_COVER);
				java.io.File[] fileList = mediaDir.listFiles();
				List<String> gDriveFileList = new ArrayList<String>();
				
				final String query = "mimeType contains 'image/' and '" + coverFolder.getId() + "' in parents" + " and trashed = false";
				com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
				do {
					try {
						FileList children = files.execute();
						if(!children.getItems().isEmpty()) {
							for(File f : children.getItems()) {
								gDriveFileList.add(f.getTitle());
							}
						}								
						files.setPageToken(children.getNextPageToken());
					} catch (IOException e) {
						files.setPageToken(null);
						return false;
					}
				} while (files.getPageToken() != null && files.getPageToken().length() > 0);
				
				// The database names that Drive lacks become the upload list. The first local file
				// with the same name is uploaded, and then the inner scan stops.
				fileList_db.removeAll(gDriveFileList);
				if(!fileList_db.isEmpty()) {
					for(int i = 0; i < fileList_db.size(); i++) {
						if(!NetworkUtils.syncStatus.equals("sync")) {
							NetworkUtils.syncStatus = "ready";
							return false;
						}
						String name = fileList_db.get(i);			
						for(java.io.File f : fileList) {
							if(name.equals(f.getName())) {
								java.io.File ff = new java.io.File(f.getPath());
								FileContent file = new FileContent("image/jpeg", ff);
								File body = new File();
								body.setTitle(ff.getName());
								body.setMimeType("image/jpeg");
								body.setDescription(String.valueOf(ff.length()));
								body.setParents(Arrays.asList(new ParentReference().setId(coverFolder.getId())));
									
								mediaFile = mService.files().insert(body, file).execute();
								if(mediaFile == null) return false;
								else break;
							}						
						}
					}
				}
				
				// The download pass fetches covers that are listed in the database but missing
				// from DIRECTORY_COVER. break ends paging after the first match.
				ArrayList<String> list = new ArrayList<String>(Arrays.asList(mediaDir.list()));
				if(!list.isEmpty()) fileList_db_copy.removeAll(list);					
				if(!fileList_db_copy.isEmpty()){
					for(int i = 0; i < fileList_db_copy.size(); i++){
						if(!NetworkUtils.syncStatus.equals("sync")) {
							NetworkUtils.syncStatus = "ready";
							return false;
						}
						String name = fileList_db_copy.get(i);
						final String query2 = "title = '" + escapeQuery(name) + "' and '" + coverFolder.getId() + "' in parents" + " and trashed = false";
						com.google.api.services.drive.Drive.Files.List files2 = mService.files().list().setQ(query2);
						do {
							try {
								FileList children = files2.execute();
								if(!children.getItems().isEmpty()) {
									final File file = children.getItems().get(0);
									File f = mService.files().get(file.getId()).execute();
									final String fileName = file.getTitle();
									java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_COVER + fileName);
									DownloadManager dm = new DownloadManager(f, file1);
									dm.download(mService);
									break;
								}								
								files2.setPageToken(children.getNextPageToken());
							} catch (IOException e) {
								files2.setPageToken(null);
								return false;
							}
						} while (files2.getPageToken() != null && files2.getPageToken().length() > 0);
					}
				}
				
			}
		} //COVERIMGFOLDER SYNC
		
		//FILEFOLDER SYNC
		File fileFolder = _createFolder("photo", parent);
		// Memo photos use the same two passes, with DIRECTORY_PHOTO and the photo folder.
		if(fileFolder != null) {
			ArrayList<String> fileList_db = Utils.db.getAllMemoImageList();
			ArrayList<String> fileList_db_copy = (ArrayList<String>) fileList_db.clone();
			if(!fileList_db.isEmpty()) {
				File mediaFile = null;
				java.io.File mediaDir = new java.io.File(PathUtils.DIRECTORY_PHOTO);
				java.io.File[] fileList = mediaDir.listFiles();
				List<String> gDriveFileList = new ArrayList<String>();
				
				final String query = "mimeType contains 'image/' and '" + fileFolder.getId() + "' in parents" + " and trashed = false";
				com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
				do {
					try {
						FileList children = files.execute();
						if(!children.getItems().isEmpty()) {
							for(File f : children.getItems()) {
								gDriveFileList.add(f.getTitle());
							}
						}								
						files.setPageToken(children.getNextPageToken());
					} catch (IOException e) {
						files.setPageToken(null);
						return false;
					}
				} while (files.getPageToken() != null && files.getPageToken().length() > 0);
				
				fileList_db.removeAll(gDriveFileList);
				if(!fileList_db.isEmpty()) {
					for(int i = 0; i < fileList_db.size(); i++) {
						if(!NetworkUtils.syncStatus.equals("sync")) {
							NetworkUtils.syncStatus = "ready";
							return false;
						}
						String name = fileList_db.get(i);			
						for(java.io.File f : fileList) {
							if(name.equals(f.getName())) {
								java.io.File ff = new java.io.File(f.getPath());
								FileContent file = new FileContent("image/jpeg", ff);
								File body = new File();
								body.setTitle(ff.getName());
								body.setMimeType("image/jpeg");
								body.setDescription(String.valueOf(ff.length()));
								body.setParents(Arrays.asList(new ParentReference().setId(fileFolder.getId())));
									
								mediaFile = mService.files().insert(body, file).execute();
								if(mediaFile == null) return false;
								else break;
							}						
						}
					}
				}
				
				// Photos listed in the database but missing locally are fetched from Drive by
				// exact title.
				ArrayList<String> list = new ArrayList<String>(Arrays.asList(mediaDir.list()));
				if(!list.isEmpty()) fileList_db_copy.removeAll(list);					
				if(!fileList_db_copy.isEmpty()){
					for(int i = 0; i < fileList_db_copy.size(); i++){
						if(!NetworkUtils.syncStatus.equals("sync")) {
							NetworkUtils.syncStatus = "ready";
							return false;
						}
						String name = fileList_db_copy.get(i);
						final String query2 = "title = '" + escapeQuery(name) + "' and '" + fileFolder.getId() + "' in parents" + " and trashed = false";
						com.google.api.services.drive.Drive.Files.List files2 = mService.files().list().setQ(query2);
						do {
							try {
								FileList children = files2.execute();
								if(!children.getItems().isEmpty()) {
									final File file = children.getItems().get(0);
									File f = mService.files().get(file.getId()).execute();
									final String fileName = file.getTitle();
									java.io.File file1 = new java.io.File(PathUtils.DIRECTORY_PHOTO + fileName);
									DownloadManager dm = new DownloadManager(f, file1);
									dm.download(mService);
									break;
								}								
								files2.setPageToken(children.getNextPageToken());
							} catch (IOException e) {
								files2.setPageToken(null);
								return false;
							}
						} while (files2.getPageToken() != null && files2.getPageToken().length() > 0);
					}
				}
			}
		}	//FILEFOLDER SYNC
		
	// True once every section finished. Sections whose folder is null or whose database list is
	// empty are skipped without failing.
	return true;
	}
	
	// Escapes a value placed inside single quotes in a Drive query
	private static String escapeQuery(String value) {
		// A null value passes through unchanged.
		if(value == null) return value;
		// Backslashes are doubled before quotes are escaped. Otherwise the backslash added for a
		// quote would itself be doubled. For example, it's becomes it\'s and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	public Drive getDriveService(GoogleAccountCredential credential) {
     	// The root URL comes from the API_ROOT_URL preference, falling back to
     	// Drive.DEFAULT_ROOT_URL. It uses the Android-compatible HTTP transport and Gson for JSON.
     	return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(Utils.pref.getString("API_ROOT_URL", Drive.DEFAULT_ROOT_URL)).build();
     }

	public String getDescription(File file) {	//혹시 설명이 없는 파일을 대비
		String description = "";
		description = file.getDescription();
		
		if(TextUtils.isEmpty(description)) {
			// "vivibook." is 9 characters, so substring(9) leaves the 14-digit stamp, as in
			// "vivibook." plus the stamp. Titles matched by the 'vivibook.20' queries are always
			// long enough for this.
			description = file.getTitle().substring(9);
		}
		
		return description;
	}

	/**
	 * Reuses the single root folder titled ViviBook. With duplicates, folderError is set and null
	 * is returned instead of adding another folder. With none, a new folder is created without a
	 * parent.
	 */
	public File _createParent() throws IOException, IllegalArgumentException, SecurityException {
		File parent = _isParentExists();
		if(parent != null) {
			return parent;
		} else if(folderError) return null;
		
		File body = new File();
		body.setTitle("ViviBook");
		body.setMimeType("application/vnd.google-apps.folder");

		parent = mService.files().insert(body).execute();	
		
		return parent;
	}
	
	/**
	 * Same rule as _createParent, under the given parent. A null parent returns null without any
	 * Drive call.
	 */
	public File _createFolder(String name, File parent) throws IOException, IllegalArgumentException, SecurityException {
		if(parent != null) {
			File folder = _isFolderExists(name, parent);
			
			if(folder != null) {
				return folder;
			} else if(folderError) return null;
			
			File body = new File();
			body.setTitle(name);
			body.setMimeType("application/vnd.google-apps.folder");
			body.setParents(Arrays.asList(new ParentReference().setId(parent.getId())));
	
			folder = mService.files().insert(body).execute();	
				return folder;
		}
	return null;
	}
	
	/**
	 * Searches every folder titled ViviBook that is not trashed. Exactly one match returns it.
	 * None returns null and leaves folderError alone, and two or more set folderError and return
	 * null. A failed page is rethrown to the caller.
	 */
	public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
		List<File> fileList = new ArrayList<File>();
		final String query = "mimeType = 'application/vnd.google-apps.folder' and title = 'ViviBook' and trashed = false";
		com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
		do {
			try {
				FileList children = files.execute();
				fileList.addAll(children.getItems());
				files.setPageToken(children.getNextPageToken());
			} catch (IOException e) {
				files.setPageToken(null);
				throw e;
			}
		} while (files.getPageToken() != null && files.getPageToken().length() > 0);

		if(fileList.size() == 1) return fileList.get(0);
		else if(fileList.size() > 1) {
			folderError = true;
		}
		return null;
	}	
	
	/**
	 * Same counting rule as _isParentExists, limited to direct children of parent. A null parent
	 * returns null. A paging failure is rethrown.
	 */
	public File _isFolderExists(String name, File parent) throws IOException, IllegalArgumentException, SecurityException {
		if(parent != null) {
			List<File> fileList = new ArrayList<File>();
		
			final String query = "mimeType = 'application/vnd.google-apps.folder' and title = '" + name + "' and '" + parent.getId() + "' in parents" + " and trashed = false";
			com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
			do {
				try {
					FileList children = files.execute();
					fileList.addAll(children.getItems());
					files.setPageToken(children.getNextPageToken());
				} catch (IOException e) {
					files.setPageToken(null);
					throw e;
				}
			} while (files.getPageToken() != null && files.getPageToken().length() > 0);

				if(fileList.size() == 1) return fileList.get(0);
				else if(fileList.size() > 1) {
					folderError = true;
					return null;
				}
		}	
		return null;		
	}
	
	/**
	 * Keeps the newest Utils.DRIVE_DB_SIZE backups in the folder. Titles are sorted newest first,
	 * and indices from the end down to DRIVE_DB_SIZE are removed. For example, 7 backups with a
	 * limit of 5 delete indices 6 and 5, the two oldest. It returns false on an empty folder or a
	 * listing failure, and backupDiaryGDrive does not read the result.
	 */
	public boolean deleteOldGDriveDb(File folder) throws IOException, IllegalArgumentException, SecurityException {
		List<File> fileList = new ArrayList<File>();		
	    final String query = "title contains 'vivibook.20' and '" + folder.getId() + "' in parents" + " and trashed = false";
	    com.google.api.services.drive.Drive.Files.List files = mService.files().list().setQ(query);
		do {
			try {
				FileList children = files.execute();
				fileList.addAll(children.getItems());
				files.setPageToken(children.getNextPageToken());
			} catch (IOException e) {
				files.setPageToken(null);
				return false;
			}
		} while (files.getPageToken() != null && files.getPageToken().length() > 0);

		if(!fileList.isEmpty()) {
			ArrayList<String> timeTitle = new ArrayList<String>();
			for(File f : fileList) timeTitle.add(f.getTitle());	
			final ArrayList<String> sortList = driveDbSortArray(timeTitle);
			if(sortList.size() > Utils.DRIVE_DB_SIZE) {
				for(int i = sortList.size()-1; i >= Utils.DRIVE_DB_SIZE; i--){
				List<File> fileList2 = new ArrayList<File>();		
				// Each title to delete is looked up again by exact title, and every match is
				// deleted, so duplicates of that title all go.
				final String query2 = "title = '" + escapeQuery(sortList.get(i)) +"' and '" + folder.getId() + "' in parents" +" and trashed = false";
				com.google.api.services.drive.Drive.Files.List files2 = mService.files().list().setQ(query2);
				do {
					try {
						FileList children2 = files2.execute();
						fileList2.addAll(children2.getItems());
						files2.setPageToken(children2.getNextPageToken());
					} catch (IOException e) {
						files2.setPageToken(null);
						return false;
					}
				} while (files2.getPageToken() != null && files2.getPageToken().length() > 0);

				if(!fileList2.isEmpty()) {
					for(File f2 : fileList2) {
					deleteDriveFile(mService, f2.getId());	
					}
				}
				}
			}
		} else return false;
		
		return true;
	}

	public ArrayList<String> driveDbSortArray(ArrayList<String> arrays)	{
		// Sorts in place, ignoring case, then reverses, giving descending order. The same list
		// object is returned. Fixed-width stamps after a shared prefix make this newest-first.
		Collections.sort(arrays, (s1, s2) -> {
            return s1.compareToIgnoreCase(s2);
        });
		Collections.reverse(arrays);
		
		return arrays;
	}	
	
	private void GDriveFileSortArray(List<File> list){
		// Same newest-first order applied to Drive File titles, so index 0 is the latest backup.
		Collections.sort(list, (s1, s2) -> {
            return s1.getTitle().compareToIgnoreCase(s2.getTitle());
        });
		Collections.reverse(list);
	}

	public void deleteDriveFile(Drive service, String resId) {
		try {
			// An IOException from the delete is caught and dropped, so deleteOldGDriveDb moves on
			// to the next file.
			service.files().delete(resId).execute();
		} catch (IOException e) {
		}
	}

	public void removeDirectory(java.io.File dir) {
		// Recurses into subfolders and deletes only files, so the directories themselves stay in
		// place.
		if (dir.isDirectory()) {
			java.io.File[] files = dir.listFiles();
			for (java.io.File file : files) {
				removeDirectory(file);
			}
		} else {
			dir.delete();
		}
	}

	public boolean exportDatabase() {
		// This local timeStamp hides the field, so exporting does not change the sync timestamp.
		// The copy goes to DIRECTORY_BACKUP as "vivibook." plus the current stamp.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		java.io.File file = PathUtils.createDirectory(PathUtils.DIRECTORY_BACKUP);
		java.io.File backupFile = new java.io.File(file, "vivibook." + timeStamp);
				
		try{
			backupFile.createNewFile();
			CopyFile(PathUtils.DATA_DIRECTORY_DATABASE, backupFile);
			return true;
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}

	public void CopyFile(java.io.File source, java.io.File target) throws IOException {
		// Copies the whole source with one transferTo from offset 0. Both channels are closed in
		// finally, including when the output cannot be opened.
		FileChannel inChannel = new FileInputStream(source).getChannel();
		FileChannel outChannel = null;
		try{
			outChannel = new FileOutputStream(target).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}finally{
			if(inChannel != null) inChannel.close();
			if(outChannel != null) outChannel.close();
		}
	}
	
	public void deleteOldestFile() {
		// Keeps the 15 names that sort highest in DIRECTORY_BACKUP. For example, 18 files sorted
		// descending lose indices 17, 16 and 15.
		java.io.File dir = new java.io.File(PathUtils.DIRECTORY_BACKUP);
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(dir.list()));
		Collections.sort(list);
		Collections.reverse(list);	
		if(list.size() > 15) {
			for(int i = list.size() - 1; i >= 15; i--){
				String name = list.get(i);				
				java.io.File f = new java.io.File(PathUtils.DIRECTORY_BACKUP, name);
				f.delete();
			}
		}
	}		
	
	public void clearSaved() {
		// Empties the "savedState" preferences with a synchronous commit.
		SharedPreferences saved = getSharedPreferences("savedState", 0);
		SharedPreferences.Editor editor = saved.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Dismisses the sync reminder and opens settings through the main activity.
	 */
	private View.OnClickListener goSettingsListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			mCustomDialog.dismiss();			
			((ViviBookActivity) ViviBookActivity.PopActivity).settingsIntent();
		}
	};
	
	public CustomDialog mCustomDialog;
	/**
	 * Opens the Play services listing, with the intent limited to the Play Store app. If that app
	 * is missing, a toast is shown instead. The dialog is dismissed in both cases.
	 */
	public View.OnClickListener installClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Intent intent = new android.content.Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.setPackage("com.android.vending");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Utils.ShowToast(SyncActivity.this, getString(R.string.sync_32));
			}
			mCustomDialog.dismiss();
			}
	};
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Codes 1–9 are sync modes passed on as permission request codes. Only a granted first
		// permission resumes goSyncDiaryGDrive with that mode, and denial does nothing.
		if(requestCode > 0 && requestCode < 10) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				goSyncDiaryGDrive(requestCode);
			}
		}
	}
	
	public boolean isInstalledGooglePlayService() {
		try {
			PackageManager pm = getPackageManager();
			// Play services count as installed when the package manager knows the package name.
			pm.getApplicationInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		return true;
	}
	
	public void installPlayService(Context context) {
		// The positive button goes to installClickListener, and the other button just dismisses
		// the dialog.
		mCustomDialog = new CustomDialog(this, getString(R.string.sync_30), getString(R.string.sync_31), getString(R.string.dialog_01), getString(R.string.dialog_08), dismissClickListener, installClickListener);
		mCustomDialog.show();
	}	

	public View.OnClickListener dismissSyncClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			syncDialog.dismiss();
		}
	};
	
	public SyncDialog syncDialog;
	public View.OnClickListener setSyncClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getSync() 1 starts a backup and 2 starts a restore. Any other value only dismisses
			// the dialog.
			int sync = syncDialog.getSync();			
			switch (sync) {
			case 1:
				//BACKUP
				new backupDiaryGDriveNetwork().execute();
				break;
			case 2:
				//RESTORE
				new restoreDiaryGDriveNetwork().execute();
				break;
			}
			syncDialog.dismiss();
 		}
	};
	
	public View.OnClickListener dismissClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mCustomDialog.dismiss();
			}
	};	
 
	public void showToastOnUiThread(final String msg){
		// Toasts are posted to the UI thread, so background tasks can call this.
		SyncActivity.this.runOnUiThread(() -> {
            Utils.ShowToast(SyncActivity.this, msg);
        });
    }
	
	public void ShowSnackBarPlayService(String msg, String action) {
		// Anchored to the window's content view. The action opens the Play services listing in the
		// Play Store app, and Utils.SnackBarStyle is applied before showing.
		mSnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG)
								.setAction(action, (v) -> {
									try {
										Intent intent = new android.content.Intent(Intent.ACTION_VIEW, Uri
												.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
										intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
										intent.setPackage("com.android.vending");
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Utils.ShowToast(SyncActivity.this, getString(R.string.sync_32));
									}
								});
		Utils.SnackBarStyle(this, mSnackBar);		
		mSnackBar.show();
	}
}
