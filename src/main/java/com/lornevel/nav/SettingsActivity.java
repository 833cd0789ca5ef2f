/*
 * Runs the app's settings screen. At creation it reads each stored preference into its row, and it
 * writes a preference back as soon as a switch, seek bar or dialog changes it. On close it
 * compares values snapshotted at start with the stored ones to decide whether to restart the app,
 * recreate the main screen, or return change flags to the caller. Row taps go through
 * settingsItemClick, which opens dialogs, starts activities or requests permissions;
 * onActivityResult and onRequestPermissionsResult finish those flows. It also keeps a header cover
 * image in the cover table, copies picked font files into the font folder, and fetches holiday
 * calendars in the background into preferences.
 */
package com.lornevel.nav;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PrintManager;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.dialog.CustomDialog;
import com.lornevel.dialog.FontScaleDialog;
import com.lornevel.dialog.FontSizeDialog;
import com.lornevel.dialog.InfoAppsDialog;
import com.lornevel.dialog.RadioDialog;
import com.lornevel.dialog.SettingsAppFontDialog;
import com.lornevel.dialog.SettingsCalendarDialog;
import com.lornevel.dialog.SettingsHolidayDialog;
import com.lornevel.dialog.sfolderdialog.SFolderDialog;
import com.lornevel.export.ImportSummaryDialog;
import com.lornevel.export.SettingsExportDialog;
import com.lornevel.export.SettingsImportDialog;
import com.lornevel.inapp.BillingActivity;
import com.lornevel.lib.SwitchButton;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.lib.textspan.CenteredImageSpan;
import com.lornevel.print.SettingsPDFDialog;
import com.lornevel.print.SummaryPDFAdapter;
import com.lornevel.sqlite.table.Cover;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sync.NetworkUtils;
import com.lornevel.sync.RestoreCleanGDrive;
import com.lornevel.sync.RestoreDbDialog;
import com.lornevel.sync.RestoreSyncGDrive;
import com.lornevel.sync.SyncActivity;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.LoginActivity;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.CalendarScopes;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mAccountName, mService, mSnackBar, baseContext, several REQUEST_ constants and
 * ShowSnackBarPlayService are used here without being declared, so they come from SyncActivity or
 * its ancestors; the activity also listens to its own scroll view to fade the header.
 */
@SuppressWarnings({"UnstableApiUsage", "unchecked"})
public class SettingsActivity extends SyncActivity implements NestedScrollView.OnScrollChangeListener {

    // The holiday fetch builds its credential with only the read-only calendar scope.
    private static final String[] SCOPES = new String[]{CalendarScopes.CALENDAR_READONLY};
    // Request codes for activities started here. REQUEST_AUTHORIZATION and
    // REQUEST_GOOGLE_PLAY_SERVICES have no case in onActivityResult, so their results only clear
    // Utils.lockState2.
    private static final int REQUEST_ACCOUNT_PICKER_CAL = 1000;
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    private static final int REQUEST_INIT_PASSWORD = 1003;
    private static final int REQUEST_INIT_PATTERN = 1004;
    private static final int REQUEST_INIT_FINGERPRINT = 1005;
    private static final int REQUEST_SAF_SCOPED_STORAGE = 1006;

    private RadioDialog mRadioDialog;
    private SFolderDialog sDialog;
    private SettingsHolidayDialog holidayDialog;
    private SettingsAppFontDialog appFontDialog;
    private CustomDialog mCustomDialog;
    private ObliqueView obliqueView;
    private ObliqueView obliqueViewCover;
    private TextView pattern_text, passcode_text, fingerprint_text, selectedStartView;
    private SettingsLayout sync_account, sync_useData, font_scale, login_once, note_ask;
    private SettingsLayout start_week, image_size, image_quality, note_font, note_folder, note_delete, gallery_image, gallery_camera;
    private SettingsLayout theme_system, theme_dark, theme_bgColor;
    private SettingsLayout trash_day, date_format;
    private ImageView theme_back;
    private GoogleAccountCredential mCredential;
    private NestedScrollView scrollView;
    // Account name shown when the screen opened. It stays null if none was stored or GET_ACCOUNTS
    // was not granted, and nfinish then skips its account-change branch.
    private String oldAccountName = null;
    // Set by cleanStoragePhoto and read by cleanFilesClickListener, so that listener depends on
    // the method having run first.
    private ArrayList<String> imageFiles;
    // isImportSuccessful turns true once a folder import dialog reports success, and nfinish
    // passes it back in the result intent.
    private boolean oldEnableFontScale, isImportSuccessful;
    // oldDateFormat and oldFontSize are snapshots compared in nfinish. sFolderId is -1 while no
    // quick-note folder is chosen. trashDayPos carries the last thumb position from onSeeking to
    // onStopTrackingTouch.
    private int oldDateFormat = 4, sFolderId = -1, oldFontSize = 15, trashDayPos;
    private float oldFontScale = 1f;
    private String oldAppFont = "", oldCountry = "Holiday";
    // isOnlyUnChecked suppresses one listener run when a theme switch unchecks the other.
    // callActivity makes the next onResume skip the lock check. isRefresh and isPurchases are read
    // by nfinish.
    private boolean isPurchases, isOnlyUnChecked, isRefresh, callActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        makeStatusBarTransparent();
        // changeTheme assigns scrollView, which initToolbar uses next, so the two calls must keep
        // this order.
        changeTheme();

        findViews();
        initToolbar();
        initBuyPoint();
        initVersion();

        // Stored values go into the rows before setupSwitchButton attaches listeners, so the
        // setChecked calls made here save nothing back.
        defaultData();

        // Seek bars are configured later through a posted task; setupSwitchButton and
        // setDisableItems run before it.
        setupSeekbar();
        setupSwitchButton();
        setDisableItems();
    }

    // Lets the content draw behind a transparent status bar. The container's top padding equals
    // the status bar height, so the rows still start below the bar.
    private void makeStatusBarTransparent() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (dark icons on a light bar) only exists from API 23.
        // Older versions get only the full-screen layout flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Marshmallow
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            window.getDecorView().setSystemUiVisibility(flags);
        } else {
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
        }

        Utils.customStatusBarColor(this, R.color.transparent, false);
        findViewById(R.id.settings_container).setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
    }

    // The offset is read once and reset to -1 (none), so a later normal launch starts at the top;
    // a theme switched at the top of the screen saves offset 0. isRefresh marks that the theme
    // changed, and nfinish then recreates the main screen.
    private void changeTheme() {
        scrollView = findViewById(R.id.settings_scrollView);
        int pos = Utils.pref.getInt("settings_scrollY", -1);
        if (pos != -1) {
            scrollView.post(() -> scrollView.scrollTo(0, pos));
            Utils.savePrefs("settings_scrollY", -1);
            isRefresh = true;
        }
    }

    // Binds the row views. Every later init method reads these fields, so this must run first.
    private void findViews() {
        obliqueView = findViewById(R.id.obliqueView);
        obliqueViewCover = findViewById(R.id.obliqueView_cover);

        pattern_text = findViewById(R.id.pattern_text);
        passcode_text = findViewById(R.id.passcode_text);
        fingerprint_text = findViewById(R.id.fingerprint_text);

        sync_account = findViewById(R.id.sync_account);
        sync_useData = findViewById(R.id.sync_usedata);
        font_scale = findViewById(R.id.font_scale);
        note_font = findViewById(R.id.note_font);
        note_folder = findViewById(R.id.note_folder);
        note_ask = findViewById(R.id.note_ask);
        note_delete = findViewById(R.id.note_delete);
        login_once = findViewById(R.id.login_once);
        trash_day = findViewById(R.id.trash_day);
        date_format = findViewById(R.id.date_format);
        start_week = findViewById(R.id.start_week);
        gallery_image = findViewById(R.id.gallery_image);
        gallery_camera = findViewById(R.id.gallery_camera);
        image_size = findViewById(R.id.image_size);
        image_quality = findViewById(R.id.image_quality);
        theme_system = findViewById(R.id.theme_system);
        theme_dark = findViewById(R.id.theme_dark);
        theme_bgColor = findViewById(R.id.theme_bgColor);
        theme_back = findViewById(R.id.theme_back);
    }

    private void initToolbar() {
        findViewById(R.id.toolbar_close).setOnClickListener(v -> nfinish());
        findViewById(R.id.toolbar_menu).setOnClickListener(v -> new InfoAppsDialog(this).show());

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) obliqueView.getLayoutParams();
        // The header height in pixels is status bar + action bar + 170 dp. For example, bars of 24
        // dp and 56 dp give 250 dp, converted to pixels.
        layoutParams.height = Utils.getStatusBarHeight(this) + Utils.getActionBarHeight(this) + Utils.dp2px(170);

        scrollView.setOnScrollChangeListener(this);
    }

    // True while the header is faded out. It makes each fade run once per crossing of the
    // threshold, not on every scroll event.
    boolean mIsToolbarVisible;

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Scrolling down to Utils.SCROLL_TO_SHOW or further fades the oblique header out over 400
        // ms. Scrolling back above it fades the header in again.
        if (scrollY >= Utils.SCROLL_TO_SHOW) {
            if (!mIsToolbarVisible) {
                Utils.startAlphaAnimation(obliqueView, 400, View.GONE);
                mIsToolbarVisible = true;
            }
        } else {
            if (mIsToolbarVisible) {
                Utils.startAlphaAnimation(obliqueView, 400, View.VISIBLE);
                mIsToolbarVisible = false;
            }
        }
    }

    // Premium users see the plus panel with the version and cover row 1's image. Other users get
    // the purchase row, whose result returns under code 10000 and sets isPurchases.
    private void initBuyPoint() {
        if (Utils.isPremium()) {
            findViewById(R.id.buy_point_layout).setVisibility(View.GONE);
            findViewById(R.id.plus_layout).setVisibility(View.VISIBLE);

            TextView plus_text = findViewById(R.id.plus_text);
            String msg = String.format(getString(R.string.inapp_052), "v" + Utils.getVersionName(this));
            plus_text.setText(msg);

            ImageView plus_image = findViewById(R.id.plus_image);
            Cover cover = Utils.db.getCover(1);
            if (cover != null) {
                String image = cover.getImage();
                if (!TextUtils.isEmpty(image)) {
                    // If the cover file cannot be loaded, Glide shows the album_01 drawable
                    // instead.
                    RequestOptions requestOptions = new RequestOptions().error(R.drawable.album_01).centerCrop();
                    Glide.with(this).asBitmap().load(PathUtils.DIRECTORY_COVER + image).apply(requestOptions).into(plus_image);
                }
            }

        } else {
            findViewById(R.id.buy_point_layout).setOnClickListener(v -> Utils.animActivityForResult(this, new Intent(this, BillingActivity.class), 10000));
        }
    }

    private void initVersion() {
        ((TextView) findViewById(R.id.pop_version)).setText("v" + Utils.getVersionName(this));
    }

    // Fills rows from preferences. A summary is replaced only when its key is actually stored, so
    // rows keep their layout default otherwise. It also takes the old* snapshots that nfinish
    // compares on close.
    private void defaultData() {
        initCover();
        initLogin();
        initStartView();

        // 1) Google Account
        if (PermissionUtils.hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            // The account name is read only when GET_ACCOUNTS is granted. Without it, mAccountName
            // and oldAccountName are left as they were.
            mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
            if (!TextUtils.isEmpty(mAccountName)) {
                String head = getString(R.string.setting_33) + "\n";
                SpannableStringBuilder builder = new SpannableStringBuilder(head).append(mAccountName);
                // The colour span covers only the appended name. For a 10-character head and a
                // 15-character name, it runs from 10 to 25.
                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
                        builder.length() - mAccountName.length(), builder.length(), 0);
                sync_account.setTitle(builder);
                oldAccountName = mAccountName;
                // 최근 날짜 셋팅
                settingsSyncDate();

            } else {
                sync_account.setSummary(getString(R.string.setting_34));
            }
        }
        // 2) Sync use data
        initSwitchData("SYNC_USE_DATA", false, sync_useData);

        // 3) App Font Scale
        initSwitchData("enable_fontScale", true, font_scale);

        // 4) Speed note
        initSwitchData("note_ask", false, note_ask);

        // 5) Speed note delete
        initSwitchData("note_delete", false, note_delete);

        // 6) Login One
        initSwitchData("LOGIN_CHECK_ONE", false, login_once);

        // 7) Gallery image
        initSwitchData("gallery_image", false, gallery_image);

        // 8) Gallery camera
        initSwitchData("gallery_camera", false, gallery_camera);

        // 9) Theme
        initSwitchData("THEME_DARK", false, theme_dark);

        // 10) font scale
        if (Utils.pref.contains("fontScale")) {
            // The summary shows the scale as a percentage, e.g. 1.1 is shown as 110.
            oldFontScale = Utils.pref.getFloat("fontScale", 1f);
            font_scale.setSummary(getNoteFontScaleSummary(oldFontScale));
        }

        // 11) font size
        if (Utils.pref.contains("note_font")) {
            oldFontSize = Utils.pref.getInt("note_font", Utils.DEFAULT_FONT_SIZE);
            note_font.setSummary(getNoteFontSizeSummary(oldFontSize));
        }

        // 12) Folder
        if (Utils.pref.contains("note_folderId")) {
            sFolderId = Utils.pref.getInt("note_folderId", -1);
            // Only a real folder id gets a summary; the stored -1 means none and leaves the
            // default text.
            if (sFolderId != -1) {
                note_folder.setSummary(getNoteFolderSummary(sFolderId));
            }
        }

        // 13) Date Format
        if (Utils.isKoJaLanguage()) {    // Japanese, Korean
            // Korean and Japanese users never see the date format row, and nfinish then skips the
            // date format comparison too.
            date_format.setVisibility(View.GONE);
        } else {
            // Read even when absent, so the snapshot equals the default 4 that nfinish compares
            // against. The summary changes only for a stored value.
            oldDateFormat = Utils.pref.getInt("date_format", 4);
            if (Utils.pref.contains("date_format")) {
                date_format.setSummary(getDateFormatSummary(oldDateFormat));
            }
        }

        // 14) System Theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The follow-system theme switch exists from API 28 up; below that the row is hidden,
            // and the theme_dark case checks its visibility.
            initSwitchData("THEME_SYSTEM", true, theme_system);
        } else {
            theme_system.setVisibility(View.GONE);
        }

        // Snapshots for nfinish. A changed app font restarts the app; a changed country list flags
        // the caller.
        oldAppFont = Utils.pref.getString("appFont", "Default");
        oldEnableFontScale = Utils.pref.getBoolean("enable_fontScale", true);
        oldCountry = Utils.pref.getString("CountryList", "Holiday");

        // 17) Week
        if (Utils.pref.contains("FirstDayOfWeek")) {
            // Calendar.SUNDAY is the default first day of the week; getWeekSummary turns the
            // stored constant into text.
            int week = Utils.pref.getInt("FirstDayOfWeek", Calendar.SUNDAY);
            start_week.setSummary(getWeekSummary(week));
        }
    }

    // Posts initSeekbar with a 1 ms delay on the current thread's looper, so it runs after
    // onCreate has returned.
    private void setupSeekbar() {
        new Handler().postDelayed(this::initSeekbar, 1L);
    }


    // Sets up six seek bars. Each maps its preference onto a range or tick index, shows the
    // primary thumb at the default value and the pink thumb otherwise, and saves when the finger
    // lifts, not while dragging.
    private void initSeekbar() {
        // 1) font scale
        float fontScale = Utils.pref.getFloat("fontScale", 1f);
        IndicatorSeekBar fontScaleSeekBar = font_scale.getSeekBar();
        fontScaleSeekBar.setMax(120);
        fontScaleSeekBar.setMin(80);
        // The scale is shown in hundredths over 80–120, so a stored 1.1 sets progress 110, and
        // 0.8–1.2 is the reachable range.
        fontScaleSeekBar.setProgress(fontScale * 100);
        fontScaleSeekBar.setThumbDrawable(ContextCompat.getDrawable(this, fontScale == 1.0f ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
        fontScaleSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                float result = (float) seekParams.progress / 100;
                fontScaleSeekBar.setThumbDrawable(ContextCompat.getDrawable(SettingsActivity.this,
                        result == 1.0f ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Progress 110 is saved as 1.1; 100 is saved as exactly 1.0, which nfinish
                // compares against the old scale.
                Utils.savePrefs("fontScale", (float) seekBar.getProgress() / 100);
            }
        });

        // 2) font size
        int fontSize = Utils.pref.getInt("note_font", Utils.DEFAULT_FONT_SIZE);
        IndicatorSeekBar fontSizeSeekBar = note_font.getSeekBar();
        // The note font size ranges from 12 to 20 and is stored as the progress itself; 15 counts
        // as the default for the thumb colour.
        fontSizeSeekBar.setMax(20);
        fontSizeSeekBar.setMin(12);
        fontSizeSeekBar.setProgress(fontSize);
        fontSizeSeekBar.setThumbDrawable(ContextCompat.getDrawable(this, fontSize == 15 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
        fontSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                int progress = seekParams.progress;
                fontSizeSeekBar.setThumbDrawable(ContextCompat.getDrawable(SettingsActivity.this,
                        progress == 15 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("note_font", seekBar.getProgress());
            }
        });

        // 3) image Size
        int imageSize = Utils.pref.getInt("imageSize", 1600);
        IndicatorSeekBar imageSizeSeekBar = image_size.getSeekBar();
        imageSizeSeekBar.setMax(2);
        imageSizeSeekBar.setMin(0);
        imageSizeSeekBar.setTickCount(3);
        imageSizeSeekBar.customTickTexts(getResources().getStringArray(R.array.seekbar_image_size));
        // Three ticks map to 1280, 1600 and 1920. Any other stored size shows as the middle tick,
        // and 1600 is the default.
        int pos = 1;
        if (imageSize == 1280) {
            pos = 0;
        } else if (imageSize == 1920) {
            pos = 2;
        }
        imageSizeSeekBar.setThumbDrawable(ContextCompat.getDrawable(this, pos == 1 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
        imageSizeSeekBar.setProgress(pos);
        imageSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                int thumbPosition = seekParams.thumbPosition;
                imageSizeSeekBar.setThumbDrawable(ContextCompat.getDrawable(SettingsActivity.this,
                        thumbPosition == 1 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                int progress = seekBar.getProgress();
                // This is the inverse of the tick mapping above: position 0 saves 1280, 2 saves
                // 1920, and anything else saves 1600.
                Utils.savePrefs("imageSize", progress == 0 ? 1280 : progress == 2 ? 1920 : 1600);
            }
        });

        // 4) image Quality
        int imageQuality = Utils.pref.getInt("imageQuality", 80);
        IndicatorSeekBar imageQualitySeekBar = image_quality.getSeekBar();
        imageQualitySeekBar.setMax(4);
        imageQualitySeekBar.setMin(0);
        imageQualitySeekBar.setTickCount(5);
        imageQualitySeekBar.customTickTexts(getResources().getStringArray(R.array.seekbar_image_quality));
        // Quality 60–100 in steps of 10 maps to ticks 0–4. The default 80 gives 80 / 10 − 6 = 2;
        // integer division turns 85 into tick 2 as well.
        int imagePos = imageQuality / 10 - 6;
        imageQualitySeekBar.setThumbDrawable(ContextCompat.getDrawable(this, imagePos == 2 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
        imageQualitySeekBar.setProgress(imagePos);
        imageQualitySeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                int thumbPosition = seekParams.thumbPosition;
                imageQualitySeekBar.setThumbDrawable(ContextCompat.getDrawable(SettingsActivity.this,
                        thumbPosition == 2 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Inverse mapping: tick 3 saves (3 + 6) × 10 = 90.
                Utils.savePrefs("imageQuality", (progress + 6) * 10);
            }
        });

        // 5) trash day
        int trashDay = Utils.pref.getInt("trashDay", 15);
        IndicatorSeekBar trashDaySeekBar = trash_day.getSeekBar();
        trashDaySeekBar.setMax(4);
        trashDaySeekBar.setMin(0);
        trashDaySeekBar.setTickCount(5);
        trashDaySeekBar.customTickTexts(getResources().getStringArray(R.array.seekBar_trash_item));
        // The initial thumb colour tests the day value 15, while onSeeking tests tick 2. Both
        // describe the default only if 15 is the third tick label.
        trashDaySeekBar.setThumbDrawable(ContextCompat.getDrawable(this, trashDay == 15 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
        // Kept in the field so onStopTrackingTouch can save the position last reported by
        // onSeeking.
        trashDayPos = getTrashDayPos(trashDay);
        trashDaySeekBar.setProgress(trashDayPos);
        trashDaySeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                trashDayPos = seekParams.thumbPosition;
                trashDaySeekBar.setThumbDrawable(ContextCompat.getDrawable(SettingsActivity.this,
                        trashDayPos == 2 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // The tick index becomes a day count through getTrashDay, and the last tick stores
                // -1.
                Utils.savePrefs("trashDay", getTrashDay(trashDayPos));
            }
        });

        // 6) bgDark
        int bgDark = Utils.pref.getInt("bgDark", 128);
        IndicatorSeekBar bgDarkSeekBar = theme_bgColor.getSeekBar();
        bgDarkSeekBar.setMax(255);
        bgDarkSeekBar.setMin(0);
        bgDarkSeekBar.setThumbDrawable(ContextCompat.getDrawable(this, bgDark == 128 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
        bgDarkSeekBar.setProgress(bgDark);
        // Builds a grey RGB value from one level: 128 gives 128×65536 + 128×256 + 128 = 0x808080.
        // As the multiplier of a LightingColorFilter with no added colour, it scales each channel
        // by about 128/255, darkening the preview by half.
        int colorValue = bgDark * 65536 + bgDark * 256 + bgDark * 1;
        theme_back.setColorFilter(new LightingColorFilter(colorValue, 0));
        bgDarkSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                int progress = seekParams.progress;
                bgDarkSeekBar.setThumbDrawable(ContextCompat.getDrawable(SettingsActivity.this,
                        progress == 128 ? R.drawable.seekbar_thumb_primary : R.drawable.seekbar_thumb_pink));
                // The preview darkens live while dragging, but the level is saved only in
                // onStopTrackingTouch.
                int colorValue = progress * 65536 + progress * 256 + progress * 1;
                theme_back.setColorFilter(new LightingColorFilter(colorValue, 0));
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                Utils.savePrefs("bgDark", seekBar.getProgress());
            }
        });
    }

    // Maps a stored day count to a tick index by parsing the tick labels in order. -1 maps to the
    // last tick, and a value matching no label falls back to index 2.
    private int getTrashDayPos(int trashDay) {
        String[] trashItems = getResources().getStringArray(R.array.seekBar_trash_item);
        if (trashDay == -1) return trashItems.length - 1;
        for (int i = 0; i < trashItems.length; i++) {
            if (trashDay == Integer.parseInt(trashItems[i])) {
                return i;
            }
        }
        return 2;
    }

    // Inverse of getTrashDayPos. The last index returns -1 without its label being parsed, other
    // indexes return their label as a number, and an index outside the array returns 15.
    private int getTrashDay(int pos) {
        String[] trashItems = getResources().getStringArray(R.array.seekBar_trash_item);
        for (int i = 0; i < trashItems.length; i++) {
            if (pos == i) {
                return (i == trashItems.length - 1) ? -1 : Integer.parseInt(trashItems[i]);
            }
        }
        return 15;
    }

    // Looks up a size among the image size labels by numeric value and falls back to index 1 if
    // none matches.
    @SuppressWarnings("unused")
    private int getImageSizePos(int imageSize) {
        String[] imageSizeItems = getResources().getStringArray(R.array.seekbar_image_size);
        for (int i = 0; i < imageSizeItems.length; i++) {
            if (imageSize == Integer.parseInt(imageSizeItems[i])) {
                return i;
            }
        }
        return 1;
    }

    // Sets the row's checked state from a boolean preference, using defValue when the key is
    // absent.
    private void initSwitchData(String key, boolean defValue, SettingsLayout layout) {
        boolean value = Utils.pref.getBoolean(key, defValue);
        layout.setChecked(value);
    }

    private void setupSwitchButton() {
        // These nine rows get switch listeners. Rows driven only by dialogs or seek bars, such as
        // note_font or date_format, are not in the list.
        SettingsLayout[] layouts = {sync_useData, login_once, font_scale, note_ask, note_delete,
                gallery_image, gallery_camera, theme_system, theme_dark};
        for (SettingsLayout layout : layouts) setSwitchListener(layout);
    }

    // Walks the row's view tree depth-first. Every SwitchButton found gets touch disabled and a
    // listener, so switches change only through setChecked calls such as the toggles in
    // settingsItemClick.
    private void setSwitchListener(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);

            if (v instanceof SwitchButton) {
                ((SwitchButton) v).setDisableTouch(true);

            } else if ((v instanceof ViewGroup)) {
                setSwitchListener((ViewGroup) v);
                continue;
            } else continue;

            SwitchButton switchButton = (SwitchButton) v;

            switchButton.setOnCheckedChangeListener((view, isChecked) -> {

                // The id tested is that of the parent of the group directly holding the switch. A
                // switch must therefore sit in a child group of the SettingsLayout, or no case
                // matches and nothing is saved.
                int layoutId = ((ViewGroup) group.getParent()).getId();
                switch (layoutId) {
                    case R.id.sync_usedata:
                        Utils.savePrefs("SYNC_USE_DATA", isChecked);
                        break;
                    case R.id.font_scale:
                        Utils.savePrefs("enable_fontScale", isChecked);
                        break;
                    case R.id.note_ask:
                        Utils.savePrefs("note_ask", isChecked);
                        break;
                    case R.id.login_once:
                        Utils.savePrefs("LOGIN_CHECK_ONE", isChecked);
                        break;
                    case R.id.note_delete:
                        Utils.savePrefs("note_delete", isChecked);
                        break;
                    case R.id.gallery_image:
                        Utils.savePrefs("gallery_image", isChecked);
                        break;
                    case R.id.gallery_camera:
                        Utils.savePrefs("gallery_camera", isChecked);
                        break;
                    case R.id.theme_system:
                        // Set by the other theme case just before it unchecks this switch.
                        // Consuming it here stops that programmatic uncheck from saving again or
                        // changing the night mode twice, assuming setChecked fires this listener.
                        if (isOnlyUnChecked) {
                            isOnlyUnChecked = false;
                            return;
                        }
                        Utils.savePrefs("THEME_SYSTEM", isChecked);
                        // When AppCompat recreates the activity for the new night mode,
                        // changeTheme reads this offset back and marks isRefresh.
                        Utils.savePrefs("settings_scrollY", scrollView.getScrollY());
                        if (isChecked) {
                            // At most one theme switch stays on: enabling follow-system first
                            // turns dark mode off, then follows the system setting. Turning
                            // follow-system off forces light mode.
                            if (theme_dark.isChecked()) {
                                isOnlyUnChecked = true;
                                theme_dark.setChecked(false);
                                Utils.savePrefs("THEME_DARK", false);
                            }
                            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        } else {
                            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        }
                        break;
                    case R.id.theme_dark:
                        if (isOnlyUnChecked) {
                            isOnlyUnChecked = false;
                            return;
                        }
                        Utils.savePrefs("THEME_DARK", isChecked);
                        // The system switch is touched only when it is visible, i.e. on API 28 and
                        // above where it was shown.
                        if (isChecked && theme_system.getVisibility() == View.VISIBLE && theme_system.isChecked()) {
                            isOnlyUnChecked = true;
                            theme_system.setChecked(false);
                            Utils.savePrefs("THEME_SYSTEM", false);
                        }
                        Utils.savePrefs("settings_scrollY", scrollView.getScrollY());

                        // Dark on forces night mode, and dark off forces light mode, whatever the
                        // system setting is.
                        getDelegate().setLocalNightMode(isChecked ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                }

            });
        }
    }


    // Rows driven by seek bars become non-clickable, and so do their direct ViewGroup children.
    // Deeper descendants keep their own click handling.
    private void setDisableItems() {
        ArrayList<SettingsLayout> layouts = new ArrayList<>();
        layouts.add(font_scale);
        layouts.add(note_font);
        layouts.add(image_size);
        layouts.add(image_quality);
        layouts.add(trash_day);
        layouts.add(theme_bgColor);

        for (ViewGroup layout : layouts) {
            layout.setClickable(false);
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                if (v instanceof ViewGroup) {
                    ((ViewGroup) v).setClickable(false);
                }
            }
        }
    }

    private void initLogin() {
        String pattern = Utils.pref.getString("LOGIN_PATTERN", "");
        // A pattern counts as set at PASSCODE_LENGTH characters or more, a password only at
        // exactly that length. The empty default counts as unset for both.
        setLoginText(pattern_text, pattern.length() >= Utils.PASSCODE_LENGTH);

        String password = Utils.pref.getString("LOGIN_PASSWORD", "");
        setLoginText(passcode_text, password.length() == Utils.PASSCODE_LENGTH);

        boolean fingerprint = Utils.pref.getBoolean("LOGIN_FINGERPRINT", false);
        setLoginText(fingerprint_text, fingerprint);
    }

    private void setLoginText(TextView tv, boolean isSet) {
        if (isSet) {
            tv.setText(getString(R.string.vivi_072));
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            tv.setText(getString(R.string.vivi_071));
            // Typeface.create derives the normal-weight variant of the current face, undoing the
            // bold set in the other branch.
            tv.setTypeface(Typeface.create(tv.getTypeface(), Typeface.NORMAL));
            tv.setTextColor(ContextCompat.getColor(this, R.color.bluegrey_01));
        }
    }

    // Picks the sync summary from three stored values. A sync in progress with a known time shows
    // the time in grey; a failed sync with auth shows the time in red with an error icon; any
    // other case shows the sync_13 text.
    private void settingsSyncDate() {
        String lastSyncDate = Utils.pref.getString("SYNC_TIME", "");
        boolean syncStatus = Utils.pref.getBoolean("SYNC_STATUS", false);
        boolean authStatus = Utils.pref.getBoolean("AUTH_STATUS", false);

        // With SYNC_STATUS true but no stored time, the summary is left as it was.
        if (syncStatus) {
            if (lastSyncDate.length() > 0) {
                String sub = getString(R.string.sync_11);
                String lastSyncTime = DateUtils.formatStamp24h(lastSyncDate) + sub;
                sync_account.setSummary(lastSyncTime, R.color.bluegrey_01);
                sync_account.setSummaryDrawable(R.drawable.ic_sync_16);
            }

        } else {
            if (lastSyncDate.length() > 0) {
                if (authStatus) {
                    String sub = getString(R.string.sync_12);
                    String lastSyncTime = DateUtils.formatStamp24h(lastSyncDate) + sub;
                    sync_account.setSummary(lastSyncTime, R.color.c_red);
                    sync_account.setSummaryDrawable(R.drawable.ic_sync_16_error);

                } else {
                    String lastSyncTime = getString(R.string.sync_13);
                    sync_account.setSummary(lastSyncTime, R.color.bluegrey_01);
                    sync_account.setSummaryDrawable(R.drawable.ic_sync_16);
                }
            } else {
                String lastSyncTime = getString(R.string.sync_13);
                sync_account.setSummary(lastSyncTime, R.color.bluegrey_01);
                sync_account.setSummaryDrawable(R.drawable.ic_sync_16);
            }
        }
    }

    // Click handler for the rows; each case opens a dialog, starts an activity, toggles a switch
    // or saves a start view. Taps are ignored while Utils.clickInterval() returns false.
    public void settingsItemClick(View view) {
        if (!Utils.clickInterval()) return;

        switch (view.getId()) {
            // The start view codes are 1 timeline, 2 photos, 3 story, 4 calendar and 0 album, the
            // same codes initStartView reads back.
            case R.id.start_timeline:
                toggleStartView(view);
                Utils.savePrefs("startView", 1);
                break;
            case R.id.start_photos:
                toggleStartView(view);
                Utils.savePrefs("startView", 2);
                break;
            case R.id.start_story:
                toggleStartView(view);
                Utils.savePrefs("startView", 3);
                break;
            case R.id.start_calendar:
                toggleStartView(view);
                Utils.savePrefs("startView", 4);
                break;
            case R.id.start_album:
                toggleStartView(view);
                Utils.savePrefs("startView", 0);
                break;
            case R.id.back_add:
                Utils.playAnimateButton(view);
                // If the image permission is missing, the request comes back under
                // REQUEST_READ_MEDIA_IMAGES and a grant replays this click.
                if (PermissionUtils.checkImagePermission(SettingsActivity.this, Utils.REQUEST_READ_MEDIA_IMAGES)) {
                    Utils.openGallery(SettingsActivity.this, 1);
                }
                break;
            case R.id.back_remove:
                Utils.playAnimateButton(view);
                // Cover row 2 is the settings header image. Its file is deleted and the row keeps
                // an empty name, so initCover loads nothing next time.
                Cover cover = Utils.db.getCover(2);
                if (cover != null) {
                    String image = cover.getImage();
                    if (!TextUtils.isEmpty(image)) {
                        PathUtils.DeleteFile(PathUtils.DIRECTORY_COVER + image);
                        cover.setImage("");
                        Utils.db.updateCover(cover);
                    }
                }
                obliqueViewCover.setImageResource(R.drawable.back_01);
                break;
            // Same billing activity and code 10000 as the buy-point row, so isPurchases is set on
            // return.
            case R.id.btn_buy_point:
                Utils.callActivityForResult(SettingsActivity.this, new Intent(SettingsActivity.this, BillingActivity.class), 10000);
                break;
            case R.id.calendar_list:
                // Premium-only items simply do nothing for other users, without any message.
                if (Utils.isPremium()) {
                    new SettingsCalendarDialog(SettingsActivity.this).show();
                }
                break;
            case R.id.calendar_holiday_list:
                showHolidayDialog();
                break;
            // The switch toggles its own listener, which saves the preference; this case only
            // flips the state.
            case R.id.note_ask:
                note_ask.setChecked(!note_ask.isChecked());
                break;
            case R.id.note_delete:
                note_delete.setChecked(!note_delete.isChecked());
                break;
            // Opens the folder picker; the choice is saved by selectFolderClickListener.
            case R.id.note_folder:
                showBottomSFolder();
                break;
            case R.id.note_font:
                showFontSizeDialog(Utils.pref.getInt("note_font", Utils.DEFAULT_FONT_SIZE));
                break;
            case R.id.date_format:
                showRadioDialog(Utils.pref.getInt("date_format", 4), 1);
                break;
            case R.id.gallery_image:
                gallery_image.setChecked(!gallery_image.isChecked());
                break;
            case R.id.gallery_camera:
                gallery_camera.setChecked(!gallery_camera.isChecked());
                break;
            case R.id.theme_system:
                theme_system.setChecked(!theme_system.isChecked());
                break;
            case R.id.theme_dark:
                theme_dark.setChecked(!theme_dark.isChecked());
                break;
            case R.id.data_import:
                new SettingsImportDialog(SettingsActivity.this).show();
                break;
            case R.id.data_export:
                // Permission request codes are separate from activity request codes, so
                // REQUEST_EXPORT here does not clash with REQUEST_GOOGLE_PLAY_SERVICES.
                if (PermissionUtils.checkWritePermission(this, Utils.REQUEST_EXPORT))
                    new SettingsExportDialog(SettingsActivity.this).show();
                break;
            case R.id.clean_gdrive:
                // The numbers 301, 302 and 303 must match onRequestPermissionsResult, which
                // replays the matching row's click after a grant.
                if (PermissionUtils.checkAccountPermission(SettingsActivity.this, 303))
                    Utils.callActivityForResult(SettingsActivity.this, new Intent(SettingsActivity.this, RestoreCleanGDrive.class), Utils.RESULT_NONE);
                break;

            case R.id.email:
                Utils.sendEmail(SettingsActivity.this);
                // The next onResume skips the lock screen once, after returning from the mail or
                // store app.
                callActivity = true;
                break;
            case R.id.rating:
                Utils.goAppsPage(SettingsActivity.this);
                callActivity = true;
                break;
            case R.id.passcode:
                // login_mode 2 sets a password, 1 a pattern and 3 fingerprint; each returns
                // through its REQUEST_INIT_ code in onActivityResult.
                Intent lockIntent1 = new Intent(SettingsActivity.this, LoginActivity.class);
                lockIntent1.putExtra("password", "");
                lockIntent1.putExtra("login_mode", 2);
                Utils.animActivityForResult(SettingsActivity.this, lockIntent1, REQUEST_INIT_PASSWORD);
                break;
            case R.id.pattern:
                Intent lockIntent2 = new Intent(SettingsActivity.this, LoginActivity.class);
                lockIntent2.putExtra("pattern", "");
                lockIntent2.putExtra("login_mode", 1);
                Utils.animActivityForResult(SettingsActivity.this, lockIntent2, REQUEST_INIT_PATTERN);
                break;
            case R.id.login_once:
                login_once.setChecked(!login_once.isChecked());
                break;
            case R.id.fingerprint:
                Intent lockIntent3 = new Intent(SettingsActivity.this, LoginActivity.class);
                lockIntent3.putExtra("login_mode", 3);
                Utils.animActivityForResult(SettingsActivity.this, lockIntent3, REQUEST_INIT_FINGERPRINT);
                break;
            // Turning font scaling on goes through the dialog, which decides the final state.
            // Turning it off just unchecks, and the switch listener saves false.
            case R.id.font_scale:
                if (!font_scale.isChecked()) {
                    showFontScaleDialog(Utils.pref.getFloat("fontScale", 1f));
                } else {
                    font_scale.setChecked(false);
                }
                break;
            case R.id.app_font:
                if (Utils.isPremium()) {
                    showAppFontDialog(Utils.pref.getString("appFont", "Default"));
                }
                break;
            case R.id.export_pdf:
                if (Utils.isPremium()) {
                    if (PermissionUtils.checkWritePermission(SettingsActivity.this, Utils.REQUEST_MENU_PRINT)) {
                        new SettingsPDFDialog(SettingsActivity.this).show();
                    }
                }
                break;
            case R.id.info_about:
                Utils.callActivityForResult(SettingsActivity.this, new Intent(SettingsActivity.this, InfoAboutActivity.class), Utils.RESULT_NONE);
                break;
            case R.id.restore_gDrive:
                if (PermissionUtils.checkAccountPermission(SettingsActivity.this, 302)) {
                    Intent intent = new Intent(this, RestoreSyncGDrive.class);
                    intent.putExtra("mode", 1);
                    // The result is handled in the REQUEST_RESTORE_SYNC_GDRIVE case of
                    // onActivityResult.
                    Utils.callActivityForResult(SettingsActivity.this, intent, REQUEST_RESTORE_SYNC_GDRIVE);
                }
                break;
            case R.id.restore_storage:
                new RestoreDbDialog(SettingsActivity.this).show();
                break;
            // Picking an account needs GET_ACCOUNTS first; a grant under 301 replays this click.
            case R.id.sync_account:
                if (PermissionUtils.checkAccountPermission(SettingsActivity.this, 301))
                    launchGooglePicker();
                break;
            case R.id.start_week:
                showRadioDialog(Utils.pref.getInt("FirstDayOfWeek", Calendar.SUNDAY), 2);
                break;
            case R.id.sync_usedata:
                sync_useData.setChecked(!sync_useData.isChecked());
                break;
        }
    }

    private void initStartView() {
        // The calendar button is shown only to premium users, yet a stored 4 still selects it
        // while hidden.
        findViewById(R.id.start_calendar).setVisibility(Utils.isPremium() ? View.VISIBLE : View.GONE);
        int view = Utils.pref.getInt("startView", 0);
        if (view == 1) {
            selectedStartView = findViewById(R.id.start_timeline);
        } else if (view == 2) {
            selectedStartView = findViewById(R.id.start_photos);
        } else if (view == 3) {
            selectedStartView = findViewById(R.id.start_story);
        } else if (view == 4) {
            selectedStartView = findViewById(R.id.start_calendar);
        } else {
            selectedStartView = findViewById(R.id.start_album);
        }
        toggleButtonStatus(selectedStartView, true);
    }

    // The selected state and icon tint are changed together, so selection and colour stay in step.
    private void toggleButtonStatus(TextView view, boolean isSelected) {
        view.setSelected(isSelected);
        Utils.setTextViewDrawableColor(this, view, isSelected ? R.color.white_black : R.color.bluegrey_01);
    }

    private void toggleStartView(View view) {
        Utils.playAnimateButton(view);
        // Tapping the current button only animates it; otherwise the old button is cleared before
        // the new one is highlighted.
        if (selectedStartView == view) return;
        toggleButtonStatus(selectedStartView, false);
        selectedStartView = (TextView) view;
        toggleButtonStatus(selectedStartView, true);
    }

    // Finds photo files that no memo references and offers to delete them.
    @SuppressWarnings("unused")
    private void cleanStoragePhoto() {
        ArrayList<String> memosList = Utils.db.getAllMemoImageList();
        File targetDirectory = new File(PathUtils.DIRECTORY_PHOTO);
        // The directory listing excludes .nomedia. The total is counted before referenced names
        // are removed: for example, 10 files with 7 referenced report 10 and 3.
        imageFiles = new ArrayList<>(Arrays.asList(targetDirectory.list()));
        Iterator<String> it = imageFiles.iterator();
        while (it.hasNext()) {
            if (it.next().equals(".nomedia")) it.remove();
        }
        int total = imageFiles.size();
        if (!imageFiles.isEmpty() && !memosList.isEmpty()) {
            imageFiles.removeAll(memosList);
        }

        if (!imageFiles.isEmpty()) {
            String cleanSizeText;
            if (imageFiles.size() > 0) {
                cleanSizeText = String.format(getString(R.string.setting_215), total, imageFiles.size());
            } else {
                cleanSizeText = getString(R.string.setting_217);
            }
            String message = String.format(getString(R.string.setting_105), cleanSizeText);
            // On confirm, cleanFilesClickListener deletes the names left in imageFiles.
            mCustomDialog = new CustomDialog(SettingsActivity.this, getString(R.string.setting_101), message,
                    getString(R.string.dialog_01), getString(R.string.dialog_12), dismissClickListener, cleanFilesClickListener);
            mCustomDialog.show();
        } else {
            Utils.ShowToast(SettingsActivity.this, getString(R.string.setting_108));
        }
    }

    private final View.OnClickListener dismissClickListener = view -> mCustomDialog.dismiss();

    // Deletes every unreferenced file, walking from the end of the list to the start, then shows a
    // toast and closes the dialog.
    private final View.OnClickListener cleanFilesClickListener = view -> {
        int size = imageFiles.size() - 1;
        for (int i = size; i >= 0; --i) {
            String fileName = imageFiles.get(i);
            PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + fileName);
        }
        Utils.ShowToast(SettingsActivity.this, getString(R.string.setting_106));
        mCustomDialog.dismiss();
    };

    // mode is the current value shown as selected, and mState picks the target: 1 date format, 2
    // first day of week.
    private void showRadioDialog(int mode, int mState) {
        mRadioDialog = new RadioDialog(SettingsActivity.this, mode, mState);
        mRadioDialog.setOnDismissListener(dialogInterface -> {
            // Nothing is saved unless the dialog reports isDone. The page is then stored as the
            // value; for the week, getWeekSummary reads it as a Calendar day constant, e.g.
            // Calendar.MONDAY.
            if (mRadioDialog.isDone()) {
                int page = mRadioDialog.getPage();

                if (mState == 1) {  // Date Format
                    Utils.savePrefs("date_format", page);
                    date_format.setSummary(getDateFormatSummary(page));

                } else if (mState == 2) {
                    Utils.savePrefs("FirstDayOfWeek", page);
                    start_week.setSummary(getWeekSummary(page));
                }
            }
        });
        mRadioDialog.show();
    }

    // An OK result enables scaling and stores the chosen scale. Any other dismissal turns scaling
    // off and saves false.
    private void showFontScaleDialog(float fontScale) {
        FontScaleDialog dialog = new FontScaleDialog(SettingsActivity.this, fontScale);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.isOk()) {
                float scale = dialog.getFontScale();
                font_scale.setChecked(true);
                font_scale.setSummary(getNoteFontScaleSummary(scale));
                Utils.savePrefs("enable_fontScale", true);
                Utils.savePrefs("fontScale", scale);
            } else {
                font_scale.setChecked(false);
                Utils.savePrefs("enable_fontScale", false);
            }
        });
        dialog.show();
    }

    private void showAppFontDialog(String item) {
        appFontDialog = new SettingsAppFontDialog(this, item);
        // Whatever font string the dialog holds is saved on every dismissal. nfinish restarts the
        // app if it differs from the snapshot.
        appFontDialog.setOnDismissListener(dialogInterface -> Utils.savePrefs("appFont", appFontDialog.getFontStr()));
        appFontDialog.show();
    }

    private void showFontSizeDialog(int fontSize) {
        FontSizeDialog dialog = new FontSizeDialog(SettingsActivity.this, fontSize);
        dialog.setOnDismissListener(dialogInterface -> {
            if (dialog.isOk()) {
                int newFontSize = dialog.getFontSize();
                // The size is saved only on OK and only if it changed, so cancelling or keeping
                // the same size writes nothing.
                if (fontSize != newFontSize) {
                    Utils.savePrefs("note_font", newFontSize);
                    note_font.setSummary(getNoteFontSizeSummary(newFontSize));
                }
            }
        });
        dialog.show();
    }

    // Opens the folder dialog and then preselects the stored folder by its position, if that
    // folder still exists.
    private void showBottomSFolder() {
        sDialog = new SFolderDialog(SettingsActivity.this, getString(R.string.memo_043),
                getString(R.string.dialog_01), getString(R.string.dialog_03), dismissSClickListener, selectFolderClickListener);
        sDialog.show();

        if (sFolderId != -1) {
            Folder folder = Utils.db.getFolder(sFolderId);
            if (folder != null) sDialog.setSFolderPosition(folder.getPosition());
        }
    }

    private final View.OnClickListener dismissSClickListener = view -> sDialog.dismiss();

    private final View.OnClickListener selectFolderClickListener = view -> {
        // Position -1 means no folder is picked: a toast appears and the dialog stays open.
        if (sDialog.getSFolderPosition() == -1) {
            Utils.ShowToast(SettingsActivity.this, getString(R.string.memo_077));
        } else {
            int id = (int) sDialog.getSFolderId();
            // The preference and summary are written only when the id differs; the dialog closes
            // either way.
            if (sFolderId != id) {
                sFolderId = id;
                Utils.savePrefs("note_folderId", sFolderId);
                note_folder.setSummary(getNoteFolderSummary(sFolderId));
            }
            sDialog.dismiss();
        }
    };

    // The holiday dialog needs Wi-Fi or mobile data; otherwise only a toast is shown.
    private void showHolidayDialog() {
        int status = NetworkUtils.getConnectivityStatus(SettingsActivity.this);
        if (status == NetworkUtils.TYPE_WIFI || status == NetworkUtils.TYPE_MOBILE) {
            holidayDialog = new SettingsHolidayDialog(SettingsActivity.this);
            holidayDialog.setOnDismissListener(dialogInterface -> {
                String oldCountryList = Utils.pref.getString("CountryList", "Holiday");
                String newCountryList = holidayDialog.getCheckedCountry();
                // Only a changed country list is saved and triggers googleCalendar, which
                // refetches holidays for every listed country.
                if (!oldCountryList.equals(newCountryList)) {
                    Utils.savePrefs("CountryList", newCountryList);
                    googleCalendar();
                }
            });
            holidayDialog.show();
        } else {
            Utils.ShowToast(SettingsActivity.this, getString(R.string.sync_15));
        }
    }

    // Hands a SummaryPDFAdapter for the memo to the system print service under the job name
    // print_document, with the three flags passed through.
    public void previewPrintSummary(Memo memo, boolean isBg, boolean isStyle, boolean isFont) {
        PrintManager printManager = (PrintManager) baseContext.getSystemService(Context.PRINT_SERVICE);
        printManager.print("print_document", new SummaryPDFAdapter(SettingsActivity.this, memo, isBg, isStyle, isFont), null);
        Utils.lockState2 = false;
    }

    // Opens the system document picker for any file type; SetFileView later keeps only .ttf and
    // .otf files.
    public void selectSafFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Several files may be picked at once. The result comes back under REQUEST_SAF_FILE and is
        // copied by SetFileView.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Utils.callActivityForResult(SettingsActivity.this, intent, Utils.REQUEST_SAF_FILE, R.anim.n_fade_in);
    }

    // Content URIs are asked for their display name. Other schemes, or a query without a row, fall
    // back to the last path segment, e.g. a path ending in font.ttf gives font.ttf.
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            }
        }
        if (result == null) {
            result = uri.getLastPathSegment();
        }
        return result;
    }

    // Copies picked font files into the font folder on a background thread and collects their
    // names. onPostExecute hands the names to the app font dialog if it is still open.
    public class SetFileView extends AsyncTaskExecutorService<String, Void, Boolean> {

        ArrayList<String> fileArray = new ArrayList<>();
        ArrayList<Uri> uriList;

        protected SetFileView(ArrayList<Uri> uriList) {
            this.uriList = uriList;
        }

        @Override
        protected Boolean doInBackground(String url) {
            for (Uri uri : uriList) {
                try {
                    String fileName = getFileName(uri);
                    // With no dot in the name, substring(-1) throws, and the outer catch fails the
                    // whole batch. Names ending in .TTF pass the case-insensitive test; other
                    // extensions are skipped without error.
                    String extension = fileName.substring(fileName.lastIndexOf("."));
                    if (extension.equalsIgnoreCase(".ttf") || extension.equalsIgnoreCase(".otf")) {
                        File fontDir = new File(PathUtils.DIRECTORY_FONT);
                        File outputFile = new File(fontDir, fileName);
                        // The resolved path must lie strictly inside the font folder; a display
                        // name resolving elsewhere, e.g. one holding ../, is skipped.
                        if (!outputFile.getCanonicalPath().startsWith(fontDir.getCanonicalPath() + File.separator)) {
                            continue;
                        }

                        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                        FileInputStream in = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                        FileChannel src, dst = null;
                        src = in.getChannel();

                        try {
                            // createNewFile leaves an existing file in place, and FileOutputStream
                            // then truncates it, so a font with the same name is replaced.
                            outputFile.createNewFile();
                            dst = new FileOutputStream(outputFile).getChannel();
                            src.transferTo(0, src.size(), dst);
                        } catch (IOException e) {
                            // Returning false still runs the finally block and stops the remaining
                            // URIs. Files copied before stay on disk, but onPostExecute hands none
                            // of them to the dialog.
                            return false;
                        } finally {
                            try {
                                if (src != null) src.close();
                                if (dst != null) dst.close();
                                in.close();
                                parcelFileDescriptor.close();
                            } catch (IOException ignored) {
                            }
                        }
                        // Only fully copied files are listed; skipped extensions and outside paths
                        // never reach this line.
                        fileArray.add(fileName);
                    }
                } catch (Exception e) {
                    // Any other failure, such as a null file name or a descriptor that cannot be
                    // opened, also ends the batch with false.
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean isOK) {
            // Names reach the dialog only when every URI was processed without error and the font
            // dialog is still on screen.
            if (isOK && !fileArray.isEmpty() && appFontDialog.isShowing()) {
                appFontDialog.safAddFont(fileArray);
            }
        }
    }

    // Rebuilds the credential from the stored account each time, using exponential backoff for
    // retries, then fetches the holidays if Play services are usable.
    public void googleCalendar() {
        mAccountName = Utils.pref.getString("ACCOUNT_NAME", null);
        // Initialize credentials and service object.
        mCredential = GoogleAccountCredential.usingOAuth2(SettingsActivity.this, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(mAccountName);

        if (isGooglePlayServicesAvailable()) {
            refreshResults();
        } else {
            Utils.ShowToast(SettingsActivity.this, getString(R.string.setting_61));
        }
    }

    private void refreshResults() {
        // Without an account the picker opens first. Its result, REQUEST_ACCOUNT_PICKER_CAL, sets
        // the account and calls this method again.
        if (mCredential.getSelectedAccountName() == null) {
            chooseAccount();
        } else {
            if (isDeviceOnline()) {
                new MakeRequestTask(mCredential).execute();
            } else {
                Utils.ShowToast(SettingsActivity.this, getString(R.string.sync_15));
            }
        }
    }

    // From API 23 the platform chooser is limited to the com.google account type; older versions
    // use the credential's own chooser intent. If no activity can handle it, a snackbar is shown.
    private void chooseAccount() {
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                        null, null, null, null);
            } else {
                intent = mCredential.newChooseAccountIntent();
            }
            startActivityForResult(intent, REQUEST_ACCOUNT_PICKER_CAL);
        } catch (ActivityNotFoundException e) {
            ShowSnackBarPlayService(getString(R.string.sync_50), getString(R.string.dialog_04));
        }
    }

    // True only when an active network exists and reports itself connected.
    private boolean isDeviceOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    // Returns true only on SUCCESS. A user-resolvable status also shows the Play services dialog,
    // and googleCalendar shows a toast on any false return.
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int connectionStatusCode =
                apiAvailability.isGooglePlayServicesAvailable(this);
        if (connectionStatusCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
                apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
            return false;
        }
        return true;
    }

    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability.getInstance().getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES).show();
    }

    // Queries each selected holiday calendar through the Calendar API and stores one string per
    // country. It runs in the background, so the activity is not touched until onPostExecute.
    private class MakeRequestTask extends AsyncTaskExecutorService<Void, Void, List<String>> {
        private com.google.api.services.calendar.Calendar nService = null;
        private Exception nLastError = null;

        public MakeRequestTask(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL comes from the API_ROOT_URL preference and falls back to the library's
            // default endpoint.
            nService = new com.google.api.services.calendar.Calendar.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName(getString(R.string.app_name))
                    .setRootUrl(Utils.pref.getString("API_ROOT_URL", com.google.api.services.calendar.Calendar.DEFAULT_ROOT_URL))
                    .build();
        }

        @Override
        protected List<String> doInBackground(Void voids) {
            try {
                return getDataFromApi();
            } catch (Exception e) {
                nLastError = e;
                shutDown();
                return null;
            }
        }

        private List<String> getDataFromApi() throws IOException {
            List<String> nResult = new ArrayList<>();
            // Only events overlapping this fixed window are listed, whatever today's date is.
            DateTime start = DateTime.parseRfc3339("2020-01-01T00:00:00Z");
            DateTime end = DateTime.parseRfc3339("2030-01-01T00:00:00Z");
            String str = Utils.pref.getString("CountryList", "Holiday");
            // Splitting on underscores, a list such as Holiday_9_30 gives ["Holiday", "9", "30"].
            // The first entry is a fixed prefix that getHolidayCalendarIds skips, so the default
            // Holiday yields no calendars.
            String[] strArr = str.split("_");
            ArrayList<String> calendars = getHolidayCalendarIds(strArr);

            for (int i = 0; i < calendars.size(); i++) {
                String calendar = calendars.get(i);
                // Calendar i pairs with token i + 1. This holds only while getHolidayCalendarIds adds
                // exactly one URL per token, so every code has to fall in 0 to 36.
                String category = strArr[i + 1];

                Events events;
                // The calendar at list position 32 is never queried, so it gets no entry in the
                // result or the preferences.
                if (i != 32) {
                    // singleEvents(true) expands recurring events into separate instances, which
                    // the API requires before ordering by startTime.
                    events = nService.events().list(calendar)
                            .setTimeMin(start)
                            .setTimeMax(end)
                            .setOrderBy("startTime")
                            .setSingleEvents(true)
                            .execute();

                    for (Event event : events.getItems()) {
                        // Timed events carry dateTime, while all-day events carry only date; the
                        // fallback keeps all-day holidays.
                        DateTime strDate = event.getStart().getDateTime();
                        if (strDate == null) {
                            strDate = event.getStart().getDate();
                        }
                        // The value grows as "code:summary_date:summary_date…". For token "9" with
                        // two events, it becomes "9:<summary>_<date>:<summary>_<date>".
                        category += ":" + String.format("%s_%s", event.getSummary(), strDate);
                    }

                    nResult.add(category);
                    // Saved under the country code itself, e.g. key 9, so each fetch overwrites
                    // that country's previous list.
                    Utils.savePrefs(strArr[i + 1], category);
                }
            }
            return nResult;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(List<String> output) {
            // An empty list also reaches onCancelled; with no stored error that call does nothing.
            if (output == null || output.size() == 0) {
                onCancelled();
            }
        }

        /**
         * Responds only to the two recoverable error types: a Play services dialog, or the consent
         * screen under REQUEST_AUTHORIZATION. Any other error gets no response.
         */
        protected void onCancelled() {
            if (nLastError != null) {
                if (nLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) nLastError)
                                    .getConnectionStatusCode());
                } else if (nLastError instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) nLastError).getIntent(), REQUEST_AUTHORIZATION);
                }
            }
        }
    }

    // Turns the numeric country codes after the prefix into calendar ids, one per recognised code
    // in token order. An unrecognised number adds nothing, and a non-numeric token makes
    // Integer.parseInt throw.
    public ArrayList<String> getHolidayCalendarIds(String[] strArr) {
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 1; i < strArr.length; i++) {
            // Some case labels are inherited request-code constants rather than literals, so their
            // values set which codes select those calendars.
            switch (Integer.parseInt(strArr[i])) {
                case 0:
                    arrayList.add("en.australian#holiday@group.v.calendar.google.com");
                    break;
                case 1:
                    arrayList.add("de.austrian#holiday@group.v.calendar.google.com");
                    break;
                case 2:
                    arrayList.add("pt.brazilian#holiday@group.v.calendar.google.com");
                    break;
                case 3:
                    arrayList.add("en.canadian#holiday@group.v.calendar.google.com");
                    break;
                case 4:
                    arrayList.add("zh.china#holiday@group.v.calendar.google.com");
                    break;
                case 5:
                    arrayList.add("en.christian#holiday@group.v.calendar.google.com");
                    break;
                case 6:
                    arrayList.add("da.danish#holiday@group.v.calendar.google.com");
                    break;
                case 7:
                    arrayList.add("nl.dutch#holiday@group.v.calendar.google.com");
                    break;
                case 8:
                    arrayList.add("fi.finnish#holiday@group.v.calendar.google.com");
                    break;
                case 9:
                    arrayList.add("fr.french#holiday@group.v.calendar.google.com");
                    break;
                case 10:
                    arrayList.add("de.german#holiday@group.v.calendar.google.com");
                    break;
                case 11:
                    arrayList.add("el.greek#holiday@group.v.calendar.google.com");
                    break;
                case 12:
                    arrayList.add("en.hong_kong#holiday@group.v.calendar.google.com");
                    break;
                case 13:
                    arrayList.add("en.indian#holiday@group.v.calendar.google.com");
                    break;
                case 14:
                    arrayList.add("in.indonesian#holiday@group.v.calendar.google.com");
                    break;
                case 15:
                    arrayList.add("ga.irish#holiday@group.v.calendar.google.com");
                    break;
                case 16:
                    arrayList.add("en.islamic#holiday@group.v.calendar.google.com");
                    break;
                case 17:
                    arrayList.add("it.italian#holiday@group.v.calendar.google.com");
                    break;
                case 18:
                    arrayList.add("ja.japanese#holiday@group.v.calendar.google.com");
                    break;
                case 19:
                    arrayList.add("en.jewish#holiday@group.v.calendar.google.com");
                    break;
                case 20:
                    arrayList.add("ms.malaysia#holiday@group.v.calendar.google.com");
                    break;
                case REQUEST_ACCOUNT_PICKER:
                    arrayList.add("es.mexican#holiday@group.v.calendar.google.com");
                    break;
                case REQUEST_AUTHORIZATION_SYNC:
                    arrayList.add("en.new_zealand#holiday@group.v.calendar.google.com");
                    break;
                case REQUEST_AUTHORIZATION_BACKUP:
                    arrayList.add("no.norwegian#holiday@group.v.calendar.google.com");
                    break;
                case REQUEST_AUTHORIZATION_RESTORE:
                    arrayList.add("en.philippines#holiday@group.v.calendar.google.com");
                    break;
                case REQUEST_RESTORE_SYNC_GDRIVE:
                    arrayList.add("pl.polish#holiday@group.v.calendar.google.com");
                    break;
                case 26:
                    arrayList.add("pt.portuguese#holiday@group.v.calendar.google.com");
                    break;
                case 27:
                    arrayList.add("ru.russian#holiday@group.v.calendar.google.com");
                    break;
                case 28:
                    arrayList.add("en.singapore#holiday@group.v.calendar.google.com");
                    break;
                case 29:
                    arrayList.add("en.sa#holiday@group.v.calendar.google.com");
                    break;
                case 30:
                    arrayList.add("ko.south_korea#holiday@group.v.calendar.google.com");
                    break;
                case 31:
                    arrayList.add("es.spain#holiday@group.v.calendar.google.com");
                    break;
                case 32:
                    arrayList.add("en.swedish#holiday@group.v.calendar.google.com");
                    break;
                case 33:
                    arrayList.add("zh_tw.taiwan#holiday@group.v.calendar.google.com");
                    break;
                case 34:
                    arrayList.add("en.uk#holiday@group.v.calendar.google.com");
                    break;
                case 35:
                    arrayList.add("en.usa#holiday@group.v.calendar.google.com");
                    break;
                case 36:
                    arrayList.add("vi.vietnamese#holiday@group.v.calendar.google.com");
                    break;
            }
        }
        return arrayList;
    }

    // Appends two spaces and a placeholder dot, then replaces the dot with a vertically centred
    // info icon.
    private SpannableStringBuilder getInfoTitle(String title) {
        SpannableStringBuilder builder = new SpannableStringBuilder(title + "  ●");
        builder.setSpan(new CenteredImageSpan(this, R.drawable.iv_info_b), builder.length() - 1, builder.length(), 0);
        return builder;
    }

    // Shows today's date in the chosen format after the setting label. An unknown format code
    // leaves the part after the slash empty.
    private String getDateFormatSummary(int format) {
        Calendar calendar = Calendar.getInstance();
        String subString = "";
        switch (format) {
            case 0:
                subString = DateUtils.format(calendar, "%yy%.%mm%.%dd%", Locale.US);
                break;
            case 1:
                subString = DateUtils.format(calendar, "%mm%.%dd%.%yy%", Locale.US);
                break;
            case 2:
                subString = DateUtils.format(calendar, "%dd%.%mm%.%yy%", Locale.US);
                break;
            case 3:
                subString = DateUtils.format(calendar, "%MM% %d%, %yy%", Locale.US);
                break;
            case 4:
                subString = DateUtils.format(calendar, "%d% %MM% %yy%", Locale.US);
                break;
        }
        return getString(R.string.setting_177) + " / " + subString;
    }

    // Math.round keeps float noise out of the text: 1.1f × 100 is about 110.0000024 and is shown
    // as 110.
    private String getNoteFontScaleSummary(float fontScale) {
        return getString(R.string.memo_settings_029) + " / " + Math.round(fontScale * 100);
    }

    private String getNoteFontSizeSummary(int fontSize) {
        return getString(R.string.memo_settings_022) + " / " + fontSize;
    }

    // A missing folder or any lookup error shows just the label, without a name.
    private String getNoteFolderSummary(int fid) {
        try {
            Folder folder = Utils.db.getFolder(fid);
            return getString(R.string.deco_031) + " / " + folder.getName();
        } catch (Exception e) {
            return getString(R.string.deco_031);
        }
    }

    @SuppressWarnings("unused")
    private String getPageSummary(int page) {
        String item = "";
        switch (page) {
            case 0:
                item = getString(R.string.title_53);
                break;
            case 1:
                item = getString(R.string.title_04);
                break;
        }
        return getString(R.string.setting_24) + " / " + item;
    }

    // Only Sunday, Monday and Saturday have texts; any other stored day shows the label with an
    // empty value.
    private String getWeekSummary(int week) {
        String item = "";
        switch (week) {
            case Calendar.SUNDAY:
                item = getString(R.string.calendar_08);
                break;
            case Calendar.MONDAY:
                item = getString(R.string.calendar_09);
                break;
            case Calendar.SATURDAY:
                item = getString(R.string.calendar_14);
                break;
        }
        return getString(R.string.setting_99) + " / " + item;
    }

    // Formats an image quality value after its label.
    @SuppressWarnings("unused")
    private String getImageQualitySummary(int quality) {
        return getString(R.string.ss_054) + " / " + quality;
    }

    // Any result other than RESULT_OK returns at once after clearing Utils.lockState2, so the
    // cases below can assume the picker or screen finished normally.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent responseIntent) {
        super.onActivityResult(requestCode, resultCode, responseIntent);
        if (resultCode != RESULT_OK) {
            Utils.lockState2 = false;
            return;
        }

        switch (requestCode) {
            // REQUEST_ACCOUNT_PICKER comes from the parent class. Here it only records the
            // account; the _CAL variant below also updates the credential and retries the holiday
            // fetch.
            case REQUEST_ACCOUNT_PICKER:
                setAccount(responseIntent);
                break;

            case REQUEST_ACCOUNT_PICKER_CAL:
                setAccount(responseIntent);
                // The credential is updated and the fetch retried even when setAccount kept the
                // same name.
                mCredential.setSelectedAccountName(mAccountName);
                refreshResults();
                break;

            case REQUEST_INIT_PASSWORD:
                String password = responseIntent.getStringExtra("resultPassword");
                Utils.savePrefs("LOGIN_PASSWORD", password);
                // The same length tests as initLogin decide whether the row shows as set.
                setLoginText(passcode_text, password.length() == Utils.PASSCODE_LENGTH);
                break;

            case REQUEST_INIT_PATTERN:
                String pattern = responseIntent.getStringExtra("resultPattern");
                Utils.savePrefs("LOGIN_PATTERN", pattern);
                setLoginText(pattern_text, pattern.length() >= Utils.PASSCODE_LENGTH);
                break;

            case REQUEST_INIT_FINGERPRINT:
                boolean isFingerprint = responseIntent.getBooleanExtra("resultFingerprint", false);
                Utils.savePrefs("LOGIN_FINGERPRINT", isFingerprint);
                setLoginText(fingerprint_text, isFingerprint);
                break;

            // A successful restore refreshes the sync summary. A mainStart flag is put on this
            // activity's own launch intent, so a later setResult in nfinish with that same intent
            // keeps the flag.
            case REQUEST_RESTORE_SYNC_GDRIVE: //GDrive Download DB
                if (responseIntent != null && responseIntent.getBooleanExtra("restoreOK", false)) {
                    settingsSyncDate();

                } else if (responseIntent != null && responseIntent.getBooleanExtra("mainStart", false)) {
                    Intent intent = getIntent();
                    intent.putExtra("mainStart", true);
                    setResult(RESULT_OK, intent);
                }
                break;

            // Only the first selected image is used; the cover folder is created before
            // setPhotoView writes into it.
            case Utils.REQUEST_PICK_IMAGE:
                ArrayList<Uri> extras = responseIntent.getParcelableArrayListExtra("extra.SELECTION");
                PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);
                if (extras != null && !extras.isEmpty()) {
                    setPhotoView(extras.get(0));
                }
                break;

            case Utils.REQUEST_SAF_FILE:
                if (responseIntent != null) {
                    ArrayList<Uri> uriList = new ArrayList<>();
                    ClipData clipData = responseIntent.getClipData();
                    // A single pick arrives in getData, a multiple pick in ClipData; both are
                    // collected into one list for SetFileView.
                    if (clipData == null) {
                        uriList.add(responseIntent.getData());
                    } else {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            uriList.add(clipData.getItemAt(i).getUri());
                        }
                    }
                    new SetFileView(uriList).execute();
                }
                break;

            case Utils.REQUEST_SAF_DIR:
                if (responseIntent != null) {
                    Uri uri = responseIntent.getData();
                    if (uri != null) {
                        ImportSummaryDialog dialog = new ImportSummaryDialog(this, uri);
                        dialog.setOnDismissListener(d -> {
                            // Only a successful import sets the flag, and a later failed import
                            // does not clear it.
                            if (dialog.isImportSuccessful()) isImportSuccessful = true;
                        });
                        dialog.show();
                    }
                }
                break;

            case REQUEST_SAF_SCOPED_STORAGE:
                new CustomDialog(this, getString(R.string.scoped_016), getString(R.string.dialog_03)).show();
                break;

            // A completed purchase screen is reported to the caller through isPurchases in
            // nfinish.
            case 10000:
                isPurchases = true;
                break;
        }

        // Reached after every OK result, whether or not a case matched it.
        Utils.lockState2 = false;
    }

    // On a grant, each request code replays the click on the row that asked, so the original
    // action now runs with the permission. Denials of the image or account permission show a
    // settings snackbar; the other denials do nothing.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Utils.REQUEST_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.restore_storage).performClick();
            }
        } else if (requestCode == Utils.REQUEST_READ_MEDIA_IMAGES) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.back_add).performClick();
            } else {
                showSnackBar(getString(R.string.permission_06));
            }

        } else if (requestCode == Utils.REQUEST_MENU_PRINT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.export_pdf).performClick();
            }

        } else if (requestCode == Utils.REQUEST_EXPORT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.data_export).performClick();
            }

        } else if (requestCode == 301) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.sync_account).performClick();
            } else {
                showSnackBar(getString(R.string.permission_05));
            }

        } else if (requestCode == 302) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.restore_gDrive).performClick();
            } else {
                showSnackBar(getString(R.string.permission_05));
            }

        } else if (requestCode == 303) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findViewById(R.id.clean_gdrive).performClick();
            } else {
                showSnackBar(getString(R.string.permission_05));
            }
        }
    }


    // Shows the message inside the vivi_144 template. The action opens this app's details page in
    // system settings, and any failure to start it is ignored.
    public void showSnackBar(String title) {
        Snackbar snackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                String.format(getString(R.string.vivi_144), title), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.dialog_10), v -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    } catch (Exception ignored) {
                    }
                });
        Utils.SnackBarStyle(this, snackBar);
        snackBar.show();
    }

    // Stores and shows a newly picked account and resets the sync summary to the sync_13 text. A
    // null name or the already current name leaves everything unchanged.
    private void setAccount(Intent data) {
        String strAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (strAccountName != null) {
            if (mAccountName != null && mAccountName.equals(strAccountName)) return;
            mAccountName = strAccountName;
            Utils.savePrefs("ACCOUNT_NAME", mAccountName);

            String head = getString(R.string.setting_33) + "\n";
            SpannableStringBuilder builder = new SpannableStringBuilder(head).append(mAccountName);
            builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
                    builder.length() - mAccountName.length(), builder.length(), 0);
            sync_account.setTitle(builder);
            sync_account.setSummary(getString(R.string.sync_13), R.color.bluegrey_01);
            sync_account.setSummaryDrawable(R.drawable.ic_sync_16);
        }
    }

    // Copies the picked image into the cover folder under a name built from Utils.getTime() and
    // _1, records it as cover row 2 and shows it. An empty path does nothing.
    private void setPhotoView(Uri photoUri) {
        String filePath = PathUtils.getPathFromUri(this, photoUri);
        if (!TextUtils.isEmpty(filePath)) {
            String fileName, path;
            try {
                String _extension = PathUtils.getExtension(filePath);
                // GIFs are copied as GIF; anything else is written by saveBitmapImage under a .jpg
                // name.
                if (_extension.equalsIgnoreCase(".gif")) {
                    fileName = Utils.getTime() + "_1.gif";
                    path = PathUtils.DIRECTORY_COVER + fileName;
                    BitmapUtils.saveGifImage(filePath, path);
                } else {
                    fileName = Utils.getTime() + "_1.jpg";
                    path = PathUtils.DIRECTORY_COVER + fileName;
                    BitmapUtils.saveBitmapImage(filePath, path);
                }
            } catch (StringIndexOutOfBoundsException e) {
                fileName = Utils.getTime() + "_1.jpg";
                path = PathUtils.DIRECTORY_COVER + fileName;
                BitmapUtils.saveBitmapImage(filePath, path);
            }
            // The row is updated before the image is loaded, and saveCover also deletes the
            // previous cover file.
            saveCover(fileName);
            loadBitmap(path);
        }
    }

    // Loads the image scaled to 132 × 165 dp and centre-cropped, with a fade-in, into the header
    // cover view.
    private void loadBitmap(String path) {
        RequestOptions options = new RequestOptions().override(Utils.dp2px(132), Utils.dp2px(165)).centerCrop();
        Glide.with(SettingsActivity.this).asBitmap().load(path).apply(options).transition(GenericTransitionOptions.with(R.anim.photo_fade_in)).into(obliqueViewCover);
    }

    // Loads cover row 2's image only if its file still exists; otherwise the layout's default
    // header stays.
    private void initCover() {
        Cover cover = Utils.db.getCover(2);
        if (cover != null) {
            String image = cover.getImage();
            if (!TextUtils.isEmpty(image)) {
                if (new File(PathUtils.DIRECTORY_COVER + image).exists()) {
                    loadBitmap(PathUtils.DIRECTORY_COVER + image);
                }
            }
        }
    }

    // When row 2 exists, its old file is deleted and the row repointed. Otherwise the folder is
    // created and row 2 inserted with the new name.
    private void saveCover(String fileName) {
        Cover cover = Utils.db.getCover(2);
        if (cover != null) {
            PathUtils.DeleteFile(PathUtils.DIRECTORY_COVER + cover.getImage());
            cover.setImage(fileName);
            Utils.db.updateCover(cover);

        } else {
            PathUtils.createDirectory(PathUtils.DIRECTORY_COVER);
            Cover newCover = new Cover(2, fileName, "");
            Utils.db.CreateCover(newCover);
        }
    }

    // Background variant of jsonParsing that reports percent progress. Duplicates are collected in
    // jsonObjects, but no summary is shown.
    private class JsonParsingAsync extends AsyncTaskExecutorService<Void, Integer, Boolean> {
        String json;
        ArrayList<JSONObject> jsonObjects = new ArrayList<>();

        private JsonParsingAsync(String json) {
            this.json = json;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void voids) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Only the first key returned by names() is read, and its value must be an array
                // of memo objects; e.g. {"memos":[...]} reads memos.
                String name = jsonObject.names().get(0) + "";
                Log.e("jsonParsing", "name:" + name);
                JSONArray jsonArray = jsonObject.getJSONArray(name);
                int length = jsonArray.length();
                int progress = 0;

                for (int i = 0; i < length; i++) {
                    JSONObject jsonItem = jsonArray.getJSONObject(i);
                    // A memo whose created value already exists is set aside instead of inserted,
                    // so importing the same file twice adds nothing.
                    if (Utils.db.getExistingMemos(jsonItem.getString("created")).isEmpty()) {
                        Memo memo = new Memo();
                        setMemo(memo, jsonItem);
                        Utils.db.CreateMemo(memo, 1);
                    } else {
                        jsonObjects.add(jsonItem);
                    }
                    progress++;
                    // Integer percent: after 3 of 4 items it is 3 × 100 / 4 = 75, and after 1 of 3
                    // it is 33.
                    int percent = (progress * 100 / length);
                    publishProgress(percent);
                }
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer integer) {
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }

    // Reads the file as UTF-8 text and parses it on the calling thread; an empty read imports
    // nothing.
    private void importJSonFile(Uri uri) {
        Log.e("startJSonFile", PathUtils.getFileName(this, uri));
        String json = getJsonString(uri);
        Log.e("getJsonString", json);
        if (!TextUtils.isEmpty(json)) {
            jsonParsing(json);
        }
    }

    // Sizes the buffer from available() and fills it with one read. An IOException leaves the
    // result as "", which importJSonFile treats as nothing to import.
    private String getJsonString(Uri uri) {
        String json = "";
        try {
            ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
            FileInputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    // Inserts each memo with a new created value and counts it. A JSONException stops the loop,
    // but memos inserted before it stay.
    private void jsonParsing(String json) {
        ArrayList<JSONObject> jsonObjects = new ArrayList<>();
        int imported = 0;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String name = jsonObject.names().get(0) + "";
            Log.e("jsonParsing", "name:" + name);
            JSONArray jsonArray = jsonObject.getJSONArray(name);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);
                if (Utils.db.getExistingMemos(jsonItem.getString("created")).isEmpty()) {
                    Memo memo = new Memo();
                    setMemo(memo, jsonItem);
                    Utils.db.CreateMemo(memo, 1);
                    imported++;
                } else {
                    jsonObjects.add(jsonItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The summary appears only if something was skipped: 5 items with 2 already present show 3
        // imported and 2 skipped, while a file with no duplicates shows nothing.
        if (!jsonObjects.isEmpty()) {
            String msg = String.format(getString(R.string.vivi_125), imported, jsonObjects.size());
            new CustomDialog(SettingsActivity.this, msg, getString(R.string.dialog_03)).show();
        }
    }


    // Every listed key must be present with a convertible value; otherwise getString or getInt
    // throws JSONException, which the callers treat as a parse failure.
    private void setMemo(Memo memo, JSONObject jsonItem) throws JSONException {
        memo.setCreated(jsonItem.getString("created"));
        memo.setEdited(jsonItem.getString("edited"));
        memo.setTitle(jsonItem.getString("title"));
        memo.setHtml(jsonItem.getString("html"));
        memo.setNote(jsonItem.getString("note"));
        memo.setImage(jsonItem.getString("image"));
        memo.setTag(jsonItem.getString("tag"));
        memo.setColor(jsonItem.getString("color"));
        memo.setFont(jsonItem.getString("font"));
        memo.setFavorite(jsonItem.getInt("favorite"));
        memo.setTrashed(jsonItem.getInt("trashed"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the email or rating app returns, the lock check is skipped once and the flag is
        // reset for the next resume.
        if (!callActivity) {
            Utils.onResumeLockState(this);
        } else {
            callActivity = false;
        }
    }

    // Closes the screen and applies changes in priority order: app font, then account, then font
    // scale, then theme. Only when none of these changed does the caller receive flags for the
    // smaller changes.
    private void nfinish() {
        if (!oldAppFont.equals(Utils.pref.getString("appFont", "Default"))) {
            // A changed app font restarts the whole task, and the process ends inside
            // restartActivityTask, so the finish() call below is not reached.
            restartActivityTask(this);

        } else if (oldAccountName != null && !oldAccountName.equals(mAccountName)) {
            mService = null;
            refresh();

        } else {
            // Both comparisons use the same defaults the snapshots used, so an absent key on both
            // sides counts as unchanged.
            boolean enableScaleUnchanged = (oldEnableFontScale == Utils.pref.getBoolean("enable_fontScale", true));
            boolean fontScaleUnchanged = (oldFontScale == Utils.pref.getFloat("fontScale", 1f));

            if (!enableScaleUnchanged || !fontScaleUnchanged) {
                refresh();

            } else {
                // Set by changeTheme after a theme switch recreated this screen, so the main
                // screen is recreated too.
                if (isRefresh) {
                    refresh();

                } else {
                    // Flags go on this activity's own launch intent. isPurchases and isImportData
                    // are always sent; the update flags are sent only when a value differs from
                    // its snapshot.
                    Intent intent = getIntent();
                    intent.putExtra("isPurchases", isPurchases);
                    intent.putExtra("isImportData", isImportSuccessful);

                    if (oldFontSize != Utils.pref.getInt("note_font", Utils.DEFAULT_FONT_SIZE)) {
                        intent.putExtra("isUpdateFontSize", true);
                    }
                    if (!Utils.isKoJaLanguage()) {
                        if (oldDateFormat != Utils.pref.getInt("date_format", 4)) {
                            intent.putExtra("isUpdateDateFormat", true);
                        }
                    }
                    if (!oldCountry.equals(Utils.pref.getString("CountryList", "Holiday"))) {
                        intent.putExtra("isUpdateCountry", true);
                    }

                    setResult(RESULT_OK, intent);
                }
            }
        }

        // Each branch that does not restart the process ends here, with a slide-out transition.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // Sets the restart preference, relaunches ViviBookActivity in a cleared task and then ends the
    // process with System.exit(0). Code after the call in the caller does not run.
    public static void restartActivityTask(Context context) {
        Utils.savePrefs("restart", true);
        Intent intent = Intent.makeRestartActivityTask(new Intent(context, ViviBookActivity.class).getComponent());
        context.startActivity(intent);
        System.exit(0);
    }

    // Recreates the main screen only if its static reference is set and not finishing; otherwise
    // nothing happens.
    private void refresh() {
        if (ViviBookActivity.PopActivity != null && !ViviBookActivity.PopActivity.isFinishing()) {
            ViviBookActivity.PopActivity.recreate();
        }
    }

    @Override
    public void onBackPressed() {
        if (mSnackBar != null && mSnackBar.isShown()) {
            mSnackBar.dismiss();
        } else {
            nfinish();
        }
    }

}
