/*
 * Restores a diary backup from Google Drive, either from a list the user picks from or, in
 * full-screen mode 0, by taking the latest backup without asking. Startup checks for Google Play
 * services, then uses a saved or chosen account to build a Drive client. Each network step first
 * passes a Wi-Fi or mobile-data check. Background tasks locate the app folder and its backup
 * subfolder, download and restore the database, then fetch the fonts, covers and photos the
 * restored data names but the device lacks. They share state through fields such as errorCode,
 * authException, parent and folderBackup, and through NetworkUtils.syncStatus.
 */
package com.lornevel.sync;

import android.accounts.AccountManager;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.dialog.CustomDialog;
import com.lornevel.lib.errorview.ErrorView;
import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RestoreSyncGDrive extends BaseActivity {

    // UI
    private Snackbar snackbar;
    /**
     * intro01 is made visible while a restore runs. intro05 is the message panel that both
     * showErrorMessage and ShowErrorMessage fill with an image and text, and that holds the retry
     * button.
     */
    private LinearLayout intro01, intro05;
    private TextView intro_05_txt, intro_05_btn, intro_15_btn;
    private ImageView intro_05_img;
    private LinearLayout mainStart_layout;
    private TextView mainStart_text, mainStart;

    private CircularLoadingView loading;
    private RelativeLayout intro_05_check;
    private CheckBox intro_05_checkbox;
    private Animation fadeIn, fadeOut;
    private View toolbar;
    /**
     * Reassigned each time a dialog is shown, so the shared listeners dismiss whichever dialog was
     * created last.
     */
    private CustomDialog mCustomDialog;

    /**
     * Backups found on Drive, appended by gDriveDbArray and sorted by gdriveSortArray.
     * searchGDriveDbArray returns this same list object to the adapter. Nothing in this class
     * clears it between searches.
     */
    private ArrayList<Gdrive> gDriveArray = new ArrayList<>();

    // DriveService
    private int mode;
    /**
     * Which step a retry repeats: 1 lists backups and 2 restores the chosen one. showErrorMessage,
     * initService and the restore's authorization catch store it, so intro_05_btn and
     * onActivityResult can resume the same step.
     */
    private int syncType = 1;
    /**
     * Null until initService has an account. Each background task checks it first and, when it is
     * null, hands control back to initService instead of querying.
     */
    private Drive mService = null;
    /**
     * Read from the ACCOUNT_NAME preference or taken from the account chooser. It is written to
     * SYNC_NAME when the activity ends through a restore or the main-start button.
     */
    private String mAccountName = null;
    /**
     * Filled by the folder lookups in CheckGDriveNetwork or SyncDiaryGDriveDbList: parent is the
     * single top-level app folder and folderBackup is its backup subfolder. The restore task reads
     * both, so one of those lookups must have run first.
     */
    private File parent = null;
    private File folderBackup = null;

    private ProgressBar gDriveProgress;
    private TextView gDriveProgress_title, gDriveProgress_txt;
    private ErrorView emptyView;
    /**
     * Starts as the restore's start time in yyyyMMddHHmmss form. After a successful download it
     * becomes the backup's own stamp from getDescription. SAVE_TIME receives whichever value is
     * current.
     */
    public String timeStamp;
    /**
     * Drive title of the backup row the user tapped. The mode 1 restore query matches it exactly
     * after passing it through escapeQuery.
     */
    private String dbName = "";
    /**
     * True while a consent screen from a UserRecoverableAuthIOException is pending. While it is
     * set, the tasks' onPostExecute skips its error display and finish. A RESULT_OK from that
     * screen clears it.
     */
    private boolean authException = false;

    private RecyclerView recyclerView;
    private restoreDiaryGDriveNetwork restoreGDriveNetwork;
    /**
     * errorCode values: 0 means nothing recorded, 1 cancelled, 10 folder or backup not found, 11
     * more than one matching folder, 13 no backups but images in the photo folder, 15 sync status
     * no longer "sync" during downloads. totalCount and doneCount track progress for one media
     * type at a time.
     */
    private int errorCode, totalCount, doneCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mode is read before super.onCreate, so for mode 0 the full-screen theme is applied
        // before any view is inflated.
        initTheme();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore_gdrive);

        findViews();
        initToolbar();
        initUI();
        launchSyncDiaryGDrive();
    }

    private void findViews() {

        gDriveProgress = findViewById(R.id.gdrive_progress);
        gDriveProgress_title = findViewById(R.id.gdrive_progress_title);
        gDriveProgress_txt = findViewById(R.id.gdrive_progress_text);

        recyclerView = findViewById(R.id.recyclerView);
        loading = findViewById(R.id.gdrive_loading);
        emptyView = findViewById(R.id.gDrive_empty);
        toolbar = findViewById(R.id.gDrive_toolbar);

        intro01 = findViewById(R.id.intro_01);
        intro05 = findViewById(R.id.intro_05);
        intro_05_txt = findViewById(R.id.intro_05_txt);
        intro_05_img = findViewById(R.id.intro_05_img);
        intro_05_btn = findViewById(R.id.intro_05_btn);
        intro_15_btn = findViewById(R.id.intro_15_btn);
        intro_05_check = findViewById(R.id.intro_05_check);
        intro_05_checkbox = findViewById(R.id.intro_05_checkbox);

        mainStart_layout = findViewById(R.id.main_start_layout);
        mainStart_text = findViewById(R.id.main_start_text);
        mainStart = findViewById(R.id.main_start);

        fadeIn = AnimationUtils.loadAnimation(this, R.anim.intro_fade_in);
        fadeOut = AnimationUtils.loadAnimation(this, R.anim.intro_fade_out);
    }

    private void initTheme() {
        // mode comes from the launching intent and defaults to 1. Mode 0 hides the list and
        // restores the backup with the greatest title. Mode 1 shows the backup list first.
        mode = getIntent().getIntExtra("mode", 1);
        if (mode == 0) setTheme(R.style.NotchFullScreenActivity);
    }

    private void initToolbar() {
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.backup_44));
        // The close button goes through onBackPressed, so closing during a sync still asks for
        // confirmation.
        findViewById(R.id.toolbar_close).setOnClickListener(view -> onBackPressed());
    }

    private void initUI() {

        // Mode 0 hides the toolbar and list because that flow never fills the adapter; the list
        // task runs only in mode 1.
        if (mode == 0) {
            toolbar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        } else {
            initToolbar();
        }

        // The checkbox mirrors SYNC_USE_DATA. syncDiaryGDrive reads that preference to decide
        // whether a mobile connection counts as usable.
        if (!Utils.pref.getBoolean("SYNC_USE_DATA", false)) {
            intro_05_checkbox.setChecked(false);
        } else {
            intro_05_checkbox.setChecked(true);
        }

        // Tapping the row flips the box and saves the new value at once, so the next retry already
        // uses it.
        intro_05_check.setOnClickListener(v -> {
            if (intro_05_checkbox.isChecked()) {
                intro_05_checkbox.setChecked(false);
            } else {
                intro_05_checkbox.setChecked(true);
            }
            Utils.savePrefs("SYNC_USE_DATA", intro_05_checkbox.isChecked());
        });

        // Retry button: it repeats the step that showErrorMessage or initService stored in the
        // syncType field. Any value other than 1 or 2 does nothing.
        intro_05_btn.setOnClickListener(v -> {
            if (syncType == 1) {
                syncDiaryGDrive(1);
            } else if (syncType == 2) {
                syncDiaryGDrive(2);
            }
        });

        // Closes without calling setResult. Unless a result was set earlier, the caller gets the
        // platform default RESULT_CANCELED.
        intro_15_btn.setOnClickListener(v -> nfinish());

        if (mode == 0) {
            mainStart_text.setText(getString(R.string.intro_23));
            mainStart.setText(getString(R.string.scoped_019));
        }

        // Leaves the restore early. It shuts down a running restore task, records SYNC_STATUS
        // false with the current account and timeStamp, marks isIntro, and returns the mainStart
        // key. The preferences are committed before the result is set and the activity finishes.
        mainStart.setOnClickListener(v -> {
            if (restoreGDriveNetwork != null && !restoreGDriveNetwork.isCancelled())
                restoreGDriveNetwork.shutDown();
            Utils.edit.putBoolean("SYNC_STATUS", false);
            Utils.edit.putString("SYNC_NAME", mAccountName);
            Utils.edit.putString("SAVE_TIME", timeStamp);
            Utils.edit.putBoolean("isIntro", true);
            Utils.edit.commit();
            setResult("mainStart");
            nfinish();
        });
    }

    /**
     * Needs both a client and an account to skip setup. Otherwise Google Play services must be
     * present before an account can be chosen. If the package is missing, a dialog offers to
     * install it and nothing else starts.
     */
    private void launchSyncDiaryGDrive() {
        if (mService == null || mAccountName == null) {
            if (isInstalledGooglePlayService()) {
                initService(1);
            } else {
                installPlayService(this);
            }
        } else {
            syncDiaryGDrive(1);
        }
    }

    private void syncDiaryGDrive(int syncType) {

        // Wi-Fi is accepted in either case, and mobile data only when SYNC_USE_DATA is true. For
        // example, with SYNC_USE_DATA false and a mobile connection, networkStatus is false and
        // the network message appears.
        boolean setDataUsageSync = Utils.pref.getBoolean("SYNC_USE_DATA", false);
        int state = NetworkUtils.getConnectivityStatus(this);
        boolean networkStatus;

        if (!setDataUsageSync) {
            networkStatus = state == NetworkUtils.TYPE_WIFI;
        } else {
            networkStatus = (state == NetworkUtils.TYPE_WIFI) || (state == NetworkUtils.TYPE_MOBILE);
        }

        // Mode 0 ignores syncType and always starts with the folder check, which starts the
        // restore itself. In mode 1, 1 lists the backups and 2 restores the chosen one.
        if (networkStatus) {
            if (mode == 0) {
                new CheckGDriveNetwork().execute();
            } else {
                if (syncType == 1) {
                    new SyncDiaryGDriveDbList().execute();
                } else if (syncType == 2) {
                    // The restore task is kept in a field so the main-start button and the cancel
                    // dialog can shut it down.
                    restoreGDriveNetwork = new restoreDiaryGDriveNetwork();
                    restoreGDriveNetwork.execute();
                }
            }
        } else {
            showErrorMessage(syncType, getString(R.string.intro_09));
        }
    }

    /**
     * Not the same as ShowErrorMessage(), which maps errorCode to text. This one shows the given
     * message with the network image and stores syncType so intro_05_btn retries that step.
     */
    private void showErrorMessage(int syncType, String message) {
        recyclerView.setVisibility(View.GONE);
        intro_05_img.setImageResource(R.drawable.iv_intro_wifi);
        intro_05_txt.setText(message);
        intro05.setVisibility(View.VISIBLE);
        intro05.startAnimation(fadeIn);
        this.syncType = syncType;
    }

    private void initService(int syncType) {

        // Requests only the drive.file OAuth scope, which covers files the app itself created or
        // opened.
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(getApplicationContext(), Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);

        // With no saved account, the chooser result returns under REQUEST_SERVICE_ACCOUNT_PICKER,
        // and onActivityResult calls initService again with the stored syncType.
        if (mAccountName == null) {
            try {
                this.syncType = syncType;
                Intent chooseAccount;
                // From API 23 the platform chooser is used, filtered to accounts of type
                // com.google. Older versions use the credential's own chooser intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    chooseAccount = AccountManager
                            .newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                } else {
                    chooseAccount = credential.newChooseAccountIntent();
                }
                startActivityForResult(chooseAccount, Utils.REQUEST_SERVICE_ACCOUNT_PICKER);
            } catch (ActivityNotFoundException e) {
                showPlayServiceSnackBar(getString(R.string.sync_50), getString(R.string.dialog_04));
            }
        } else {
            // With a saved account, the client is built at once and the requested step runs with
            // no user interaction.
            credential.setSelectedAccountName(mAccountName);
            mService = getDriveService(credential);
            syncDiaryGDrive(syncType);
        }
    }

    private Drive getDriveService(GoogleAccountCredential credential) {
        // When API_ROOT_URL is unset, the library's DEFAULT_ROOT_URL is used as the endpoint.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(Utils.pref.getString("API_ROOT_URL", Drive.DEFAULT_ROOT_URL)).build();
    }

    private ArrayList<Gdrive> searchGDriveDbArray(File folderBackup) throws IOException {

        List<File> result = new ArrayList<>();
        // Matches non-trashed files in the backup folder whose titles contain the backup prefix.
        // Pages are fetched until the next page token is null or empty.
        Drive.Files.List request = mService.files().list()
                .setQ("title contains 'vivibook.20' and '" + folderBackup.getId() + "' in parents and trashed = false");
        do {
            try {
                FileList files = request.execute();
                result.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                request.setPageToken(null);
                return null;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        // Each file becomes a Gdrive entry with its title and a display date, and the shared list
        // is then sorted and returned. With no match, syncError chooses between codes 10 and 13 by
        // looking for images in the photo folder.
        if (!result.isEmpty()) {
            for (File file : result) {
                String GDriveDate = getDescription(file);
                gDriveDbArray(file.getTitle(), GDriveDate);
            }
            gdriveSortArray();
            return gDriveArray;
        } else {
            errorCode = syncError();
            return null;
        }
    }

    /**
     * The description holds the backup timestamp. Without one, the title minus its first 9
     * characters is used, so a title shorter than 9 characters throws
     * StringIndexOutOfBoundsException.
     */
    private String getDescription(File file) {
        String GDriveDate = file.getDescription();
        if (TextUtils.isEmpty(GDriveDate)) {
            GDriveDate = file.getTitle().substring(9);
        }
        return GDriveDate;
    }

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added before each quote would be doubled as well. For a'b the result is a\'b, and for
        // a\b it is a\\b. A null value returns null, and concatenating it puts the word null into
        // the query.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The date shown is dateFormat's output, which is null for an empty or unparsable stamp.
     */
    private void gDriveDbArray(String name, String date) {
        Gdrive list = new Gdrive(name, dateFormat(date));
        gDriveArray.add(list);
    }

    private void gdriveSortArray() {
        // Sorts names ascending, ignoring case, then reverses them into descending order.
        // getDescription treats everything after the first 9 characters of a title as a stamp. For
        // titles that share that prefix, equal-length stamps compare digit by digit, so the latest
        // stamp comes first.
        Comparator<Gdrive> comparator = (o1, o2) -> o1.getGdriveName().compareToIgnoreCase(o2.getGdriveName());
        Collections.sort(gDriveArray, comparator);
        Collections.reverse(gDriveArray);
    }

    private void GDriveFileSortArray(List<File> driveFiles) {
        // Same descending order on Drive File titles. The restore then takes element 0, the
        // greatest title.
        Comparator<File> comparator = (s1, s2) -> s1.getTitle().compareToIgnoreCase(s2.getTitle());
        Collections.sort(driveFiles, comparator);
        Collections.reverse(driveFiles);
    }

    private void emptyGdriveList() {
        // Shows either the empty view or the list, never both, based on whether gDriveArray holds
        // any entry.
        boolean empty = gDriveArray.isEmpty();
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private int syncError() throws IOException, IllegalArgumentException, SecurityException {
        // Called only when the backup folder holds no backups. The code starts at 10 and becomes
        // 13 as soon as a page of the photo folder lists an image. If the app folder or its photo
        // folder cannot be found, 10 stands.
        int code = 10;
        File photoFolder = _isFolderExists("photo", _isParentExists());
        if (photoFolder != null) {
            List<File> result = new ArrayList<>();
            Drive.Files.List request = mService.files().list()
                    .setQ("mimeType contains 'image/' and '" + photoFolder.getId() + "' in parents and trashed = false");
            do {
                try {
                    FileList files = request.execute();
                    result.addAll(files.getItems());
                    // result accumulates across pages, so checking it after each page stops at the
                    // first page with any image. The break leaves the do-while loop at once.
                    if (!result.isEmpty()) {
                        code = 13;
                        break;
                    }
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    request.setPageToken(null);
                    throw e;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        }
        return code;
    }

    private void ShowErrorMessage() {
        // The first switch picks the message text for errorCode, and the second picks the image
        // and shows the panel. For code 10, mode 1 shows the empty view. Any other mode finishes
        // with a key-less result and never shows the panel.
        switch (errorCode) {
            case 10:
                if (mode == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    setResult(null);
                    nfinish();
                }
                break;
            case 11:
                intro_05_txt.setText(getString(R.string.intro_21));
                break;
            case 13:
                intro_05_txt.setText(getString(R.string.intro_16));
                break;
            case 15:
                intro_05_txt.setText(getString(R.string.intro_15));
                break;
            default:
                intro_05_txt.setText(getString(R.string.intro_12));
        }

        // Code 15 gets the network image, as in showErrorMessage. Every code other than 10 and 15,
        // including 0, gets the failure image.
        switch (errorCode) {
            case 10:
                break;
            case 15:
                intro_05_img.setImageResource(R.drawable.iv_intro_wifi);
                intro05.setVisibility(View.VISIBLE);
                intro05.startAnimation(fadeIn);
                break;
            default:
                intro_05_img.setImageResource(R.drawable.ic_img_fail);
                intro05.setVisibility(View.VISIBLE);
                intro05.startAnimation(fadeIn);
                break;
        }
    }

    /**
     * Launches the consent screen carried by the exception under REQUEST_AUTHORIZATION_SYNC.
     * onActivityResult reruns syncDiaryGDrive(syncType) on approval and finishes on refusal.
     * Setting authException stops the task's onPostExecute from also showing an error or
     * finishing.
     */
    private void catchUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
        Utils.callActivityForResult(this, e.getIntent(), Utils.REQUEST_AUTHORIZATION_SYNC);
        authException = true;
    }

    /**
     * Both handlers only show a toast and do not inspect the exception. showToast posts through
     * runOnUiThread, so they can be called from doInBackground.
     */
    public void catchSecurityIOException(IOException e) {
        showToast(getString(R.string.backup_53));
    }

    public void catchSecurityException(Exception e) {
        showToast(getString(R.string.sync_52));
    }

    /**
     * Searches the whole Drive, not one folder, for non-trashed folders with the app folder's
     * fixed title. Exactly one match is returned. No match sets errorCode 10 and several set 11,
     * and both cases return null so callers stop. A failed page clears the token and rethrows the
     * IOException.
     */
    public File _isParentExists() throws IOException, IllegalArgumentException, SecurityException {
        File result = null;
        List<File> driveFiles = new ArrayList<>();
        Drive.Files.List request = mService.files().list()
                .setQ("mimeType = 'application/vnd.google-apps.folder' and title = 'ViviBook' and trashed = false");
        do {
            try {
                FileList files = request.execute();
                driveFiles.addAll(files.getItems());
                request.setPageToken(files.getNextPageToken());
            } catch (IOException e) {
                request.setPageToken(null);
                throw e;
            }
        } while (request.getPageToken() != null && request.getPageToken().length() > 0);

        if (driveFiles.size() == 1) {
            result = driveFiles.get(0);
        } else if (driveFiles.size() > 1) {
            errorCode = 11;
        } else {
            errorCode = 10;
        }
        return result;
    }

    /**
     * Callers pass fixed names: backup, font, cover, photo. A null parent skips the request and
     * sets errorCode 10, so a missing app folder makes every subfolder lookup return null. During
     * a restore, a missing media folder sets 10 but the restore goes on to the next media type.
     */
    public File _isFolderExists(String folderName, File parentFolder) throws IOException,
            IllegalArgumentException, SecurityException {
        File result = null;
        if (parentFolder != null) {
            List<File> driveFiles = new ArrayList<>();
            Drive.Files.List request = mService.files().list()
                    .setQ("mimeType = 'application/vnd.google-apps.folder' and title = '" + folderName +
                            "' and '" + parentFolder.getId() + "' in parents and trashed = false");
            do {
                try {
                    FileList files = request.execute();
                    driveFiles.addAll(files.getItems());
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    request.setPageToken(null);
                    throw e;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);

            if (driveFiles.size() == 1) {
                result = driveFiles.get(0);
            } else if (driveFiles.size() > 1) {
                errorCode = 11;
            } else {
                errorCode = 10;
            }
        } else {
            errorCode = 10;
        }
        return result;
    }

    /**
     * Walks the tree depth first and deletes only regular files. The directories, including the
     * one passed in, are left in place, empty.
     */
    public void removeDirectory(java.io.File file) {
        if (file.isDirectory()) {
            java.io.File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                removeDirectory(files[i]);
            }
        } else {
            file.delete();
        }
    }

    private void DeleteFile(String fileName) {
        java.io.File file = new java.io.File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Input is 14 digits, year first down to seconds. Korean and Japanese locales get their own
     * pattern, and every other language goes to DateUtils.formatStamp24h. An empty input or a parse
     * failure gives null.
     */
    private String dateFormat(String date) {
        if (!TextUtils.isEmpty(date)) {
            // Parsing uses Locale.US, so the 14 digits are read the same way whatever the device
            // locale is.
            SimpleDateFormat beforeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            Locale processed = getResources().getConfiguration().locale;
            String language = processed.getLanguage();
            String formatted;
            SimpleDateFormat afterFormat;
            switch (language) {
                case "ko":
                    // Both localized patterns use a 12-hour clock with the AM/PM marker aa. Their
                    // non-ASCII characters are not pattern letters, so SimpleDateFormat copies
                    // them as literal text.
                    afterFormat = new SimpleDateFormat("yyyy\ub144 MM\uc6d4 dd\uc77c aa hh\uc2dc mm\ubd84", Locale.KOREA);
                    break;
                case "ja":
                    afterFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5aahh\u6642mm\u5206", Locale.JAPAN);
                    break;
                default:
                    return DateUtils.formatStamp24h(date);
            }

            try {
                formatted = afterFormat.format(beforeFormat.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
                formatted = null;
            }
            return formatted;
        }
        return null;
    }

    /**
     * Only checks that the Google Play services package is installed. getApplicationInfo throws
     * NameNotFoundException when it is absent, and the version is not checked.
     */
    private boolean isInstalledGooglePlayService() {
        boolean installed;
        try {
            getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    private void installPlayService(Context context) {
        // The install dialog pairs dismissClickListener with installClickListener. No further
        // setup runs until the user returns and the activity is started again.
        mCustomDialog = new CustomDialog(this,
                getString(R.string.sync_30), getString(R.string.sync_31),
                getString(R.string.dialog_01), getString(R.string.dialog_08),
                dismissClickListener, installClickListener);
        mCustomDialog.show();
    }

    private View.OnClickListener installClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // setPackage limits the intent to the store app's package. Without that app,
            // ActivityNotFoundException leads to a toast. The dialog is dismissed in either case.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.sync_32));
            }
            mCustomDialog.dismiss();
        }
    };

    public void showToast(String text) {
        // Posts to the UI thread, so the background tasks can report errors directly.
        runOnUiThread(() -> Utils.ShowToast(RestoreSyncGDrive.this, text));
    }

    private void showPlayServiceSnackBar(String text, String button) {
        // The snackbar is kept in a field so onBackPressed can dismiss it before doing anything
        // else.
        View v = getWindow().getDecorView().findViewById(android.R.id.content);
        snackbar = Snackbar.make(v, text, Snackbar.LENGTH_LONG).setAction(button, view -> {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                intent.setPackage("com.android.vending");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(R.string.sync_32));
            }
        });
        Utils.SnackBarStyle(this, snackbar);
        snackbar.show();
    }

    /**
     * First step of mode 0: confirms that the app folder and its backup subfolder exist, and fills
     * parent and folderBackup for the restore that follows.
     */
    private class CheckGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
            errorCode = 0;
        }

        @Override
        protected Boolean doInBackground(Void v) {

            // With no client it returns true. onPostExecute then finds folderBackup still null and
            // finishes with a key-less result.
            if (mService != null) {
                try {
                    parent = _isParentExists();
                    folderBackup = _isFolderExists("backup", parent);
                    if (folderBackup != null) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (final UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e);
                    return false;
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            loading.setVisibility(View.GONE);
            loading.stopAnim();
            // Only a found backup folder starts the restore. Any other outcome finishes with a
            // key-less result, unless consent is pending.
            if (result) {
                if (folderBackup != null) {
                    restoreGDriveNetwork = new restoreDiaryGDriveNetwork();
                    restoreGDriveNetwork.execute();
                } else {
                    setResult(null);
                    nfinish();
                }
            } else {
                if (!authException) {
                    setResult(null);
                    nfinish();
                }
            }
        }
    }

    /**
     * Listing step of mode 1: finds the folders, collects the backups and shows them under a
     * header row, or maps a failure to a message.
     */
    private class SyncDiaryGDriveDbList extends AsyncTaskExecutorService<Void, Integer, ArrayList<Gdrive>> {

        @Override
        protected void onPreExecute() {
            intro05.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
            loading.startAnim();
            // Setting syncStatus to "sync" makes a back press ask for confirmation while the list
            // loads.
            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
        }

        @Override
        protected ArrayList<Gdrive> doInBackground(Void v) {

            if (mService != null) {
                try {
                    parent = _isParentExists();
                    folderBackup = _isFolderExists("backup", parent);
                    if (folderBackup != null) {
                        return searchGDriveDbArray(folderBackup);
                    }
                } catch (final UserRecoverableAuthIOException e) {
                    catchUserRecoverableAuthIOException(e);
                } catch (IOException e) {
                    catchSecurityIOException(e);
                    return null;
                } catch (Exception e) {
                    catchSecurityException(e);
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Gdrive> array) {
            loading.setVisibility(View.GONE);
            loading.stopAnim();
            NetworkUtils.syncStatus = "ready";
            // A non-null array holds at least one entry, because searchGDriveDbArray returns null
            // for an empty result.
            if (array != null) {
                String header = getString(R.string.backup_39);
                Header header1 = new Header(header);
                GDriveAdapter mGDriveAdapter = new GDriveAdapter(header1, array);
                recyclerView.setLayoutManager(new LinearLayoutManager(RestoreSyncGDrive.this));
                recyclerView.setAdapter(mGDriveAdapter);
                emptyGdriveList();
            } else {
                // With a client, the message comes from errorCode unless consent is pending.
                // Without one, initService(1) sets up an account and lists again.
                if (mService != null) {

                    if (!authException) {
                        ShowErrorMessage();
                    }
                } else {
                    initService(1);
                }
            }
        }
    }

    /**
     * Text for the list's first row, shown by HeaderHolder.
     */
    public class Header {
        private String header;

        public Header() {
        }

        public Header(String header) {
            this.header = header;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }
    }

    /**
     * Row 0 is the header and rows 1 to n are backups, so item indexes are shifted by one. With 3
     * backups, getItemCount is 4 and row 2 shows listItems.get(1).
     */
    private class GDriveAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;
        private Header header;

        private List<Gdrive> listItems;
        private Context c;

        private GDriveAdapter(Header header, List<Gdrive> listItem) {
            this.header = header;
            this.listItems = listItem;
        }

        private Gdrive getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public int getItemCount() {
            return listItems.size() + 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.restore_list_header, parent, false);
                return new HeaderHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.restore_gdrive_item, parent, false);
            return new GDriveHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The instanceof checks work because onCreateViewHolder builds a HeaderHolder only for
            // TYPE_HEADER, which getItemViewType returns only for position 0.
            if (holder instanceof HeaderHolder) {

                HeaderHolder headerHolder = (HeaderHolder) holder;
                headerHolder.info.setText(header.getHeader());
                Utils.setReplaceText(headerHolder.info, header.getHeader());

            } else if (holder instanceof GDriveHolder) {

                GDriveHolder gdriveHolder = (GDriveHolder) holder;
                Gdrive list = getItem(position - 1);
                gdriveHolder.name.setText(list.getGdriveName());
                gdriveHolder.date.setText(list.getGdriveDate());

            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        class HeaderHolder extends RecyclerView.ViewHolder {

            TextView info;

            public HeaderHolder(View view) {
                super(view);
                info = view.findViewById(R.id.info_list_text);
            }
        }

        class GDriveHolder extends RecyclerView.ViewHolder {

            TextView name, date;

            public GDriveHolder(View itemView) {
                super(itemView);

                name = itemView.findViewById(R.id.gdrive_name);
                date = itemView.findViewById(R.id.gdrive_date);

                itemView.setOnClickListener(v -> {

                    // When Utils.clickInterval() returns false, the tap is dropped before anything
                    // else runs.
                    if (!Utils.clickInterval()) return;

                    // The absolute position includes the header row, so 1 is subtracted. dbName is
                    // set here, before the dialog, because the restore query reads it later.
                    int i = getAbsoluteAdapterPosition();
                    Gdrive list = getItem(i - 1);

                    String date = list.getGdriveDate();
                    dbName = list.getGdriveName();

                    mCustomDialog = new CustomDialog(RestoreSyncGDrive.this,
                            getString(R.string.backup_40), String.format(getString(R.string.backup_41), date),
                            getString(R.string.dialog_01), getString(R.string.dialog_11),
                            dismissClickListener, restoreGdriveClickListener);
                    mCustomDialog.show();
                });
            }
        }
    }

    /**
     * One backup row: the Drive title, which a mode 1 restore matches exactly, and the formatted
     * date string, which may be null.
     */
    private class Gdrive {

        private String gdrive_name, gdrive_date;

        private Gdrive() {
        }

        private Gdrive(String gdrive_name, String gdrive_date) {
            this.gdrive_name = gdrive_name;
            this.gdrive_date = gdrive_date;
        }

        private String getGdriveName() {
            return gdrive_name;
        }

        private void setGdriveName(String gdrive_name) {
            this.gdrive_name = gdrive_name;
        }

        private String getGdriveDate() {
            return gdrive_date;
        }

        private void setGdriveDate(String gdrive_date) {
            this.gdrive_date = gdrive_date;
        }
    }

    /**
     * Shared by the install, restore and back-press dialogs. It closes whichever dialog
     * mCustomDialog currently holds.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mCustomDialog.dismiss();
        }
    };

    /**
     * Goes back through syncDiaryGDrive(2), so the network rule is checked again before the
     * restore starts.
     */
    private View.OnClickListener restoreGdriveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            syncDiaryGDrive(2);
            mCustomDialog.dismiss();
        }
    };


    /**
     * Restore step for both modes. It downloads and restores one database, then fills in missing
     * media, publishing a percentage for each media type in turn.
     */
    private class restoreDiaryGDriveNetwork extends AsyncTaskExecutorService<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            if (mode == 1) recyclerView.setVisibility(View.GONE);
            if (intro05.getVisibility() == View.VISIBLE) intro05.setVisibility(View.GONE);
            intro01.setVisibility(View.VISIBLE);
            intro01.startAnimation(fadeIn);
            // timeStamp gets the start time now and SYNC_TIME is saved, so the main-start button
            // has a value before the download replaces it with the backup's own stamp.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            timeStamp = dateFormat.format(new Date());
            Utils.savePrefs("SYNC_TIME", timeStamp);
            NetworkUtils.syncStatus = "sync";
            errorCode = 0;
        }

        @Override
        protected Boolean doInBackground(Void v) {

            if (mService != null) {
                try {
                    List<File> result = new ArrayList<>();
                    Drive.Files.List request;
                    // Mode 0 takes every backup in the folder and restores the greatest title.
                    // Mode 1 asks for the exact title the user tapped.
                    if (mode == 0) {
                        request = mService.files().list()
                                .setQ("title contains 'vivibook.20' and '" + folderBackup.getId() + "' in parents and trashed = false");
                    } else {
                        request = mService.files().list()
                                .setQ("title = '" + escapeQuery(dbName) + "' and '" + folderBackup.getId() + "' in parents and trashed = false");
                    }
                    do {
                        try {
                            FileList files = request.execute();
                            result.addAll(files.getItems());
                            request.setPageToken(files.getNextPageToken());
                        } catch (IOException e) {
                            request.setPageToken(null);
                            throw e;
                        }
                    } while (request.getPageToken() != null && request.getPageToken().length() > 0);

                    // An empty result skips to the final return false with errorCode 0, which is
                    // shown as the default failure message.
                    if (!result.isEmpty()) {
                        GDriveFileSortArray(result);
                        File file = result.get(0);

                        File getFile = mService.files().get(file.getId()).execute();
                        // The database goes to a fixed file in DIRECTORY_DATABASE, and then
                        // DbExportRestore.restoreDb runs. Only when it returns true are that
                        // directory's files removed and the media restored. Otherwise the method
                        // returns false.
                        java.io.File localDb = new java.io.File(PathUtils.DIRECTORY_DATABASE + "vivibookdb");
                        new DownloadManager(getFile, localDb).download(mService);
                        timeStamp = getDescription(getFile);

                        if (DbExportRestore.restoreDb()) {

                            java.io.File tempDir = new java.io.File(PathUtils.DIRECTORY_DATABASE);
                            removeDirectory(tempDir);

                            // Fonts are restored only in mode 0 or when Utils.isPremium() is true.
                            // Covers and photos are restored in both cases.
                            if (mode == 0 || Utils.isPremium()) {

                                // Font Restore
                                File pFontFile = _isFolderExists("font", parent);

                                if (pFontFile != null) {

                                    // The media lists are read from Utils.db after restoreDb, so
                                    // they name what the restored data refers to.
                                    ArrayList<String> FontList = Utils.db.getAllFontList();

                                    if (!FontList.isEmpty()) {

                                        java.io.File FileDir = PathUtils.createDirectory(PathUtils.DIRECTORY_FONT);
                                        ArrayList<String> files = new ArrayList<>(Arrays.asList(FileDir.list()));
                                        totalCount = FontList.size();
                                        // doneCount starts at the number of fonts already on the device,
                                        // so progress counts them as done. With 10 fonts and 4
                                        // present, the first download reports 5 * 100 / 10 = 50.
                                        doneCount = 0;

                                        if (!files.isEmpty()) {
                                            // Names already in the local directory are removed, so
                                            // only missing files are downloaded.
                                            FontList.removeAll(files);
                                            doneCount = totalCount - FontList.size();
                                        }
                                        if (!FontList.isEmpty()) {
                                            for (int i = 0; i < FontList.size(); i++) {
                                                // Checked before each download. Cancellation returns
                                                // with errorCode 1, which onPostExecute does not
                                                // show as an error. A syncStatus other than "sync"
                                                // returns with errorCode 15.
                                                if (isCancelled()) {
                                                    NetworkUtils.syncStatus = "ready";
                                                    errorCode = 1;
                                                    return false;
                                                } else if (!NetworkUtils.syncStatus.equals("sync")) {
                                                    NetworkUtils.syncStatus = "ready";
                                                    errorCode = 15;
                                                    return false;
                                                }
                                                String fontName = FontList.get(i);
                                                Drive.Files.List fontRequest = mService.files().list()
                                                        .setQ("title = '" + escapeQuery(fontName) + "' and '" + pFontFile.getId() + "' in parents and trashed = false");
                                                // Pages through the results until one page holds a
                                                // match; only the first match is downloaded. A name
                                                // with no file on Drive is skipped and does not
                                                // advance doneCount.
                                                do {
                                                    try {
                                                        FileList fontFiles = fontRequest.execute();
                                                        if (!fontFiles.getItems().isEmpty()) {
                                                            File font = fontFiles.getItems().get(0);
                                                            File getFont = mService.files().get(font.getId()).execute();
                                                            java.io.File fontPath = new java.io.File(PathUtils.DIRECTORY_FONT + font.getTitle());
                                                            new DownloadManager(getFont, fontPath).download(mService);
                                                            doneCount++;
                                                            publishProgress(doneCount * 100 / totalCount);
                                                            break;
                                                        } else {
                                                            fontRequest.setPageToken(fontFiles.getNextPageToken());
                                                        }
                                                    } catch (IOException e) {
                                                        // Any IOException while fetching a font ends the
                                                        // whole restore with false. errorCode stays as it
                                                        // was, so the default failure message appears.
                                                        fontRequest.setPageToken(null);
                                                        return false;
                                                    }
                                                } while (fontRequest.getPageToken() != null && fontRequest.getPageToken().length() > 0);
                                            }
                                        }
                                    }
                                }
                            }

                            // Cover Restore
                            File pCoverFile = _isFolderExists("cover", parent);

                            if (pCoverFile != null) {

                                ArrayList<String> CoverList = Utils.db.getAllCoverImageList();

                                if (!CoverList.isEmpty()) {

                                    java.io.File FileDir = PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);
                                    ArrayList<String> files = new ArrayList<>(Arrays.asList(FileDir.list()));
                                    totalCount = CoverList.size();
                                    // doneCount and totalCount are reset for each media type, so the
                                    // progress bar starts over for covers and again for photos.
                                    doneCount = 0;

                                    if (!files.isEmpty()) {
                                        CoverList.removeAll(files);
                                        doneCount = totalCount - CoverList.size();
                                    }
                                    if (!CoverList.isEmpty()) {
                                        for (int i = 0; i < CoverList.size(); i++) {
                                            // Covers follow the same cancellation and syncStatus
                                            // checks as fonts, and return the same codes 1 and 15.
                                            if (isCancelled()) {
                                                NetworkUtils.syncStatus = "ready";
                                                errorCode = 1;
                                                return false;
                                            } else if (!NetworkUtils.syncStatus.equals("sync")) {
                                                NetworkUtils.syncStatus = "ready";
                                                errorCode = 15;
                                                return false;
                                            }
                                            String coverName = CoverList.get(i);
                                            Drive.Files.List coverRequest = mService.files().list()
                                                    .setQ("title = '" + escapeQuery(coverName) + "' and '" + pCoverFile.getId() + "' in parents and trashed = false");
                                            do {
                                                try {
                                                    FileList coverFiles = coverRequest.execute();
                                                    if (!coverFiles.getItems().isEmpty()) {
                                                        File cover = coverFiles.getItems().get(0);
                                                        File getCover = mService.files().get(cover.getId()).execute();
                                                        java.io.File coverPath = new java.io.File(PathUtils.DIRECTORY_COVER + cover.getTitle());
                                                        new DownloadManager(getCover, coverPath).download(mService);
                                                        doneCount++;
                                                        publishProgress(doneCount * 100 / totalCount);
                                                        break;
                                                    } else {
                                                        coverRequest.setPageToken(coverFiles.getNextPageToken());
                                                    }
                                                } catch (IOException e) {
                                                    coverRequest.setPageToken(null);
                                                    return false;
                                                }
                                            } while (coverRequest.getPageToken() != null && coverRequest.getPageToken().length() > 0);
                                        }
                                    }
                                }
                            }

                            // Photo Restore
                            File pPhotoFile = _isFolderExists("photo", parent);

                            if (pPhotoFile != null) {

                                // Photo names come from the restored data's memo image list, and
                                // the files go to DIRECTORY_PHOTO.
                                ArrayList<String> PhotoList = Utils.db.getAllMemoImageList();

                                if (!PhotoList.isEmpty()) {

                                    java.io.File FileDir = PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
                                    ArrayList<String> files = new ArrayList<>(Arrays.asList(FileDir.list()));
                                    totalCount = PhotoList.size();
                                    doneCount = 0;

                                    if (!files.isEmpty()) {
                                        PhotoList.removeAll(files);
                                        doneCount = totalCount - PhotoList.size();
                                    }
                                    if (!PhotoList.isEmpty()) {
                                        for (int i = 0; i < PhotoList.size(); i++) {
                                            if (isCancelled()) {
                                                NetworkUtils.syncStatus = "ready";
                                                errorCode = 1;
                                                return false;
                                            } else if (!NetworkUtils.syncStatus.equals("sync")) {
                                                NetworkUtils.syncStatus = "ready";
                                                errorCode = 15;
                                                return false;
                                            }
                                            String photoName = PhotoList.get(i);
                                            Drive.Files.List photoRequest = mService.files().list()
                                                    .setQ("title = '" + escapeQuery(photoName) + "' and '" + pPhotoFile.getId() + "' in parents and trashed = false");
                                            do {
                                                try {
                                                    FileList photoFiles = photoRequest.execute();
                                                    if (!photoFiles.getItems().isEmpty()) {
                                                        File photo = photoFiles.getItems().get(0);
                                                        File getPhoto = mService.files().get(photo.getId()).execute();
                                                        java.io.File photoPath = new java.io.File(PathUtils.DIRECTORY_PHOTO + photo.getTitle());
                                                        new DownloadManager(getPhoto, photoPath).download(mService);
                                                        doneCount++;
                                                        // Integer progress: with totalCount 8 and 3 photos
                                                        // already present, downloads report 50, 62, 75, 87
                                                        // and finally 8 * 100 / 8 = 100.
                                                        publishProgress(doneCount * 100 / totalCount);
                                                        break;
                                                    } else {
                                                        photoRequest.setPageToken(photoFiles.getNextPageToken());
                                                    }
                                                } catch (IOException e) {
                                                    photoRequest.setPageToken(null);
                                                    return false;
                                                }
                                            } while (photoRequest.getPageToken() != null && photoRequest.getPageToken().length() > 0);
                                        }
                                    }
                                }
                            }
                            // Reaching here means the database restore succeeded. Media folders
                            // that are missing are skipped without failing the restore.
                            return true;
                        }
                    }
                } catch (final UserRecoverableAuthIOException e) {
                    // syncType 2 makes the rerun after consent restart the restore rather than the
                    // list.
                    syncType = 2;
                    catchUserRecoverableAuthIOException(e);
                } catch (IOException e) {
                    catchSecurityIOException(e);
                }
            } else {
                // Without a client the restore cannot start. initService(2) sets one up and asks
                // for the restore again.
                initService(2);
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
            if (progress <= 100) {
                ObjectAnimator animation = ObjectAnimator.ofInt(gDriveProgress, "progress", progress);
                animation.setDuration(100);
                animation.setInterpolator(new LinearInterpolator());
                animation.start();
                // The text is computed from doneCount and totalCount rather than from progress, so it
                // shows two decimals. Locale.US keeps '.' as the decimal separator.
                double d = doneCount * 100.0 / totalCount;
                String formatted = String.format(Locale.US, "%.2f", d);
                gDriveProgress_txt.setText(String.format("%s %%", formatted));

                // The main-start button appears on the first progress update. It lets the user
                // leave before the media finish, and its handler shuts this task down.
                if (mainStart_layout.getVisibility() != View.VISIBLE) {
                    mainStart_layout.setVisibility(View.VISIBLE);
                    mainStart_layout.startAnimation(fadeIn);
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            NetworkUtils.syncStatus = "ready";
            if (aBoolean) {

                if (mode == 1) {
                    // In mode 1, the activity held in ViviBookActivity.PopActivity refreshes its
                    // views from the restored data, unless it is null or finishing.
                    ViviBookActivity activity = (ViviBookActivity) ViviBookActivity.PopActivity;
                    if (activity != null && !activity.isFinishing()) {
                        activity.RestoreUpdateViews();
                    }
                }

                // Success records SYNC_STATUS true with the account and the backup's timeStamp,
                // then returns the restoreOK key.
                Utils.edit.putBoolean("SYNC_STATUS", true);
                Utils.edit.putString("SYNC_NAME", mAccountName);
                Utils.edit.putString("SAVE_TIME", timeStamp);
                Utils.edit.putBoolean("isIntro", true);
                Utils.edit.commit();

                showToast(getString(R.string.backup_51));
                setResult("restoreOK");
                nfinish();
            } else {
                // Failure saves SYNC_STATUS false. An error is shown only when there is a client,
                // no consent is pending and the task was not cancelled. The progress panel fades
                // out first.
                Utils.savePrefs("SYNC_STATUS", false);
                if (mService != null) {
                    if (!authException && errorCode != 1) {
                        if (intro01.getVisibility() == View.VISIBLE) {
                            intro01.setVisibility(View.GONE);
                            intro01.startAnimation(fadeOut);
                        }
                        ShowErrorMessage();
                    }
                } else {
                    initService(2);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case Utils.REQUEST_SERVICE_ACCOUNT_PICKER:
                if (resultCode == RESULT_OK) {
                    // A null account name leaves the activity open with nothing started.
                    mAccountName = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                    if (mAccountName != null) {
                        Utils.savePrefs("ACCOUNT_NAME", mAccountName);
                        initService(syncType);
                    }
                } else {
                    // Cancelling the chooser clears the client and closes the activity.
                    mService = null;
                    nfinish();
                }
                break;
            case Utils.REQUEST_AUTHORIZATION_SYNC:
                if (resultCode == RESULT_OK) {
                    // authException is cleared before the rerun, so that task's onPostExecute can
                    // show errors again.
                    authException = false;
                    syncDiaryGDrive(syncType);
                } else {
                    mService = null;
                    nfinish();
                }
                break;
            case Utils.RESULT_UPDATE_GDRIVE:
                if (resultCode == RESULT_OK) {
                    // RESULT_OK lists the backups again. Any other result closes with plain
                    // finish(), without the fade transition that nfinish adds.
                    syncDiaryGDrive(1);
                } else {
                    finish();
                }
                break;
        }
        // Utils.lockState2 is cleared after every result, whatever the request code.
        Utils.lockState2 = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    private void setResult(String key) {
        // Always reports RESULT_OK; the outcome is carried by a boolean extra set to true under
        // the given key on the launching intent. A null key adds nothing, which marks a finish
        // without a completed restore.
        Intent intent = getIntent();
        if (key != null) intent.putExtra(key, true);
        setResult(RESULT_OK, intent);
    }

    private void nfinish() {
        finish();
        // overridePendingTransition must follow finish() to replace the exit animation. Passing 0
        // gives the next activity no enter animation.
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    public void onBackPressed() {
        // A visible snackbar is dismissed first. During a sync, a confirmation dialog replaces the
        // plain finish.
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        } else if (NetworkUtils.syncStatus.equals("sync")) {
            mCustomDialog = new CustomDialog(this,
                    getString(R.string.backup_67), getString(R.string.backup_68),
                    getString(R.string.backup_69), getString(R.string.backup_70),
                    cancelClickListener, dismissClickListener);
            mCustomDialog.show();
        } else {
            nfinish();
        }
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The running restore is shut down only if it exists and is not already cancelled. The
            // dialog then closes, the activity finishes and a toast confirms the cancellation.
            if (restoreGDriveNetwork != null && !restoreGDriveNetwork.isCancelled())
                restoreGDriveNetwork.shutDown();
            mCustomDialog.dismiss();
            nfinish();
            Utils.ShowToast(RestoreSyncGDrive.this, getString(R.string.backup_71));
        }
    };
}
