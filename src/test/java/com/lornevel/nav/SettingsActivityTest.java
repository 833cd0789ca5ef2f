/*
 * Drives SettingsActivity the way a user would, by tapping rows, dragging seek bars, answering
 * dialogs and returning results from started activities. Each test then checks the prefs, database
 * rows, files and result intent the screen produces. Every helper action ends by idling the main
 * looper for 100 ms of fake time, so posted work and new dialogs are in place before the asserts
 * run. Many checks read ShadowDialog.getLatestDialog, so each one must come right after the click
 * that opened the dialog it expects.
 */
package com.lornevel.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.lornevel.dialog.RadioDialog;
import com.lornevel.dialog.SettingsAppFontDialog;
import com.lornevel.dialog.SettingsCalendarDialog;
import com.lornevel.export.ExportSummaryDialog;
import com.lornevel.export.ImportSummaryDialog;
import com.lornevel.export.SettingsExportDialog;
import com.lornevel.export.SettingsImportDialog;
import com.lornevel.print.SettingsPDFDialog;
import com.lornevel.print.SummaryPDFDialog;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sync.RestoreDbDialog;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.LoginActivity;
import com.lornevel.vivibook.MainScreenSupport;
import com.lornevel.vivibook.ViviBookActivity;
import com.lornevel.vivibook.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Files;
import java.time.Duration;

/** The Settings screen as the main screen's menu opens it (SET-1 to SET-14 and the jobs it starts). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Starts the activity with an explicit intent through the full setup lifecycle, then idles so
     * work posted during setup has run.
     */
    private static SettingsActivity start() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs main-looper tasks that are due within the next 100 ms of fake time. Anything posted
        // further ahead stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a view of the activity or of the shown dialog (rows are debounced by Utils.clickInterval). */
    private static void click(View root, int id) {
        // Putting the last click time far in the past makes every tap count, even two taps in a
        // row at the same fake time.
        ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", -10000L);
        root.findViewById(id).performClick();
        idle();
    }

    private static View dialog() {
        // Returns the decor view of the newest dialog, so click() and findViewById can reach that
        // dialog's buttons.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Drags a bar's thumb to a fraction of its track and lets go, as a finger does. */
    private static void drag(IndicatorSeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // Target x is a fraction of the track between the paddings. For example, width 500 with 20
        // px padding on each side and fraction 0.5 gives 20 + 460 × 0.5 = 250.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        float y = bar.getHeight() / 2f;
        // Down at the centre, a move to x, then up at x, with rising event times. The bar sees one
        // complete drag-and-release gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static IndicatorSeekBar bar(Activity a, int row) {
        // The row id names a SettingsLayout, and its seek bar is the one the drags act on.
        return ((SettingsLayout) a.findViewById(row)).getSeekBar();
    }

    @Test
    public void switchesAndSlidersSaveTheirPrefsAndTheResultTellsMain() {
        // Seeds the prefs so the bars' starting ticks can be checked: trash day is never (-1) and
        // image quality is 85.
        Utils.savePrefs("trashDay", -1);
        Utils.savePrefs("imageQuality", 85);
        ViviBookActivity main = MainScreenSupport.launch().get();
        // Settings is opened from the main screen's menu, so the final result can be delivered
        // back to that same main activity.
        Intent settings = MainScreenSupport.tapMenuItem(main, R.string.vivi_003);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        click(a.getWindow().getDecorView(), R.id.note_delete);
        click(a.getWindow().getDecorView(), R.id.sync_usedata);
        assertTrue(Utils.pref.getBoolean("note_delete", false));
        assertTrue(Utils.pref.getBoolean("SYNC_USE_DATA", false));

        assertEquals(4, bar(a, R.id.trash_day).getProgress());      // never shows on the last tick
        assertEquals(2, bar(a, R.id.image_quality).getProgress());  // 85 shows on the 80 tick
        // On the trash-day bar, the middle of the track saves 15, the end saves -1 (never) and the
        // start saves 3.
        drag(bar(a, R.id.trash_day), 0.5f);
        assertEquals(15, Utils.pref.getInt("trashDay", 0));
        drag(bar(a, R.id.trash_day), 1f);          // last tick: never
        assertEquals(-1, Utils.pref.getInt("trashDay", 0));
        drag(bar(a, R.id.trash_day), 0f);
        assertEquals(3, Utils.pref.getInt("trashDay", 0));
        // With five ticks, 0.75 of the track lands on index 0.75 × 4 = 3, which is the 90 tick.
        drag(bar(a, R.id.image_quality), 0.75f);   // ticks 60 70 80 90 100
        assertEquals(90, Utils.pref.getInt("imageQuality", 0));
        drag(bar(a, R.id.image_size), 1f);
        assertEquals(1920, Utils.pref.getInt("imageSize", 0));
        drag(bar(a, R.id.note_font), 1f);
        assertEquals(20, Utils.pref.getInt("note_font", 0));

        // Closing returns RESULT_OK, and after the font change above the result carries
        // isUpdateFontSize.
        click(a.getWindow().getDecorView(), R.id.toolbar_close);
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(result.getBooleanExtra("isUpdateFontSize", false));
        // Hands the result to the main screen so its result handling runs. No assert follows, so
        // the test only requires that this completes without throwing.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, result);
    }

    @Test
    public void themeSwitchSetsNightModeAndStartPageIsSaved() {
        ViviBookActivity main = MainScreenSupport.launch().get();
        // The controller is kept so the activity can be fetched again after the theme change
        // recreates it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                MainScreenSupport.tapMenuItem(main, R.string.vivi_003)).setup();
        SettingsActivity a = settings.get();
        click(a.getWindow().getDecorView(), R.id.start_photos);
        // The photos start page is saved as 2.
        assertEquals(2, Utils.pref.getInt("startView", 0));
        assertEquals(View.GONE, a.findViewById(R.id.start_calendar).getVisibility()); // premium only

        click(a.getWindow().getDecorView(), R.id.theme_dark);   // at the top of the screen
        assertTrue(Utils.pref.getBoolean("THEME_DARK", false));
        assertFalse(Utils.pref.getBoolean("THEME_SYSTEM", true));
        a = settings.get();                                     // recreated in the night theme
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, a.getDelegate().getLocalNightMode());
        click(a.getWindow().getDecorView(), R.id.toolbar_close);
        assertTrue(main.isDestroyed());                         // the main screen is recreated too
    }

    @Test
    public void headerImageNewEntryFolderAndTextSizeRows() throws Exception {
        // Two folders are created, and the id of the second is kept for the folder-row check.
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        long trips = Utils.db.CreateFolder(new Folder(2, "Trips", "#FF8800", 1));
        // Granted before the activity starts, so the header image row's tap reaches the picker
        // that getNextStartedActivity returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        SettingsActivity a = start();
        View screen = a.getWindow().getDecorView();
        click(screen, R.id.back_add);                               // SET-5
        Intent gallery = shadowOf(a).getNextStartedActivity();
        // A real 40x30 JPEG in the cache gives the screen a decodable file to copy as the cover.
        File photo = new File(a.getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the picker with an "extra.SELECTION" list holding that one file's uri.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("extra.SELECTION", new ArrayList<>(Arrays.asList(Uri.fromFile(photo)))));
        // The cover name returned for 2 must point to an existing file in DIRECTORY_COVER. The
        // remove row deletes that file and blanks the name.
        String cover = Utils.db.getCover(2).getImage();
        assertTrue(new File(PathUtils.DIRECTORY_COVER + cover).exists());
        click(screen, R.id.back_remove);
        assertFalse(new File(PathUtils.DIRECTORY_COVER + cover).exists());
        assertEquals("", Utils.db.getCover(2).getImage());

        click(screen, R.id.note_folder);                            // SET-6
        RecyclerView folders = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_recyclerView);
        // The sheet's list has no child views until it is measured and laid out, and
        // findViewHolderForAdapterPosition needs those views to exist.
        folders.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        folders.layout(0, 0, 1080, 2000);
        // Tapping position 1 and confirming saves the id of Trips, the second folder created.
        folders.findViewHolderForAdapterPosition(1).itemView.performClick();
        click(dialog(), R.id.positive);
        assertEquals(trips, Utils.pref.getInt("note_folderId", -1));

        click(screen, R.id.note_font);                              // SET-8
        SeekBar size = dialog().findViewById(R.id.slider_seek);
        // Setting the text-size slider to its maximum and confirming saves 20.
        size.setProgress(size.getMax());
        click(dialog(), R.id.slider_ok);
        assertEquals(20, Utils.pref.getInt("note_font", 15));
    }

    @Test
    public void newEntryFolderRowOpensWhenItsFolderWasDeleted() {
        Utils.db.CreateFolder(new Folder(1, "Main", "#02B3E4", 0));
        long trips = Utils.db.CreateFolder(new Folder(2, "Trips", "#FF8800", 1));
        Utils.savePrefs("note_folderId", (int) trips);              // SET-6 chose Trips
        Utils.db.deleteFolder(Utils.db.getFolder(trips));            // FOLD-3 deleted it later
        SettingsActivity a = start();
        // The row still opens its dialog even though the saved id points at a folder that no
        // longer exists.
        click(a.getWindow().getDecorView(), R.id.note_folder);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(trips, Utils.pref.getInt("note_folderId", -1)); // nothing chosen yet
    }

    @Test
    public void dateFormatAndWeekStartComeFromTheRadioDialog() {
        SettingsActivity a = start();
        click(a.getWindow().getDecorView(), R.id.date_format);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RadioDialog);
        ((RadioGroup) ((ViewGroup) dialog().findViewById(R.id.list_container)).getChildAt(0)).check(101);
        // Checking radio id 101 and confirming saves 1 as the date format. The same id in the
        // week-start dialog saves Calendar.MONDAY.
        click(dialog(), R.id.list_ok);
        assertEquals(1, Utils.pref.getInt("date_format", 4));

        click(a.getWindow().getDecorView(), R.id.start_week);
        ((RadioGroup) ((ViewGroup) dialog().findViewById(R.id.list_container)).getChildAt(0)).check(101);
        click(dialog(), R.id.list_ok);
        assertEquals(java.util.Calendar.MONDAY, Utils.pref.getInt("FirstDayOfWeek", 0));

        // Closing after the date-format change puts isUpdateDateFormat in the result.
        click(a.getWindow().getDecorView(), R.id.toolbar_close);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isUpdateDateFormat", false));
    }

    @Test
    public void pinSetUpThroughTheLockScreenIsSaved() {
        SettingsActivity a = start();
        // The passcode row starts LoginActivity instead of opening a dialog.
        click(a.getWindow().getDecorView(), R.id.passcode);
        Intent lock = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, lock).setup().get();
        // The same four digits are entered twice, with each button found by the resource name
        // "button" plus the digit. A 500 ms idle between rounds lets the screen move on before the
        // next entry.
        for (int round = 0; round < 2; round++) {
            for (char c : "2580".toCharArray())
                login.findViewById(login.getResources().getIdentifier("button" + c, "id", login.getPackageName())).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(login.isFinishing());
        // Passes the lock screen's result code and intent back to settings, as the system would on
        // return.
        shadowOf(a).receiveResult(lock, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("2580", Utils.pref.getString("LOGIN_PASSWORD", ""));
        // Once a PIN is saved, the row's text switches to vivi_072.
        assertEquals(a.getString(R.string.vivi_072), ((TextView) a.findViewById(R.id.passcode_text)).getText().toString());

        click(a.getWindow().getDecorView(), R.id.login_once);
        assertTrue(Utils.pref.getBoolean("LOGIN_CHECK_ONE", false));
    }

    @Test
    public void premiumRowsStayShutForTheUnpaidAndOpenForThePaid() throws Exception {
        SettingsActivity a = start();
        // While unpaid, the buy row starts the billing activity, and the app-font and PDF rows
        // open no dialog, which the unchanged count shows.
        click(a.getWindow().getDecorView(), R.id.buy_point_layout);
        assertEquals("com.lornevel.inapp.BillingActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        int before = ShadowDialog.getShownDialogs().size();
        click(a.getWindow().getDecorView(), R.id.app_font);
        click(a.getWindow().getDecorView(), R.id.export_pdf);
        assertEquals(before, ShadowDialog.getShownDialogs().size());

        Utils.savePrefs(Utils.REMOVE_ADS, true);   // paid, by test code only
        // An empty Hand.ttf in the font directory gives the font list an existing entry.
        Files.write(new File(PathUtils.DIRECTORY_FONT, "Hand.ttf").toPath(), new byte[16]);
        MainScreenSupport.folder("Diary", "#02B3E4");
        // A folder and a memo dated today give the PDF export something to print.
        MainScreenSupport.memo("Printed", new org.joda.time.LocalDate() + " 10:00", 1, "〔txt〕x―#00FFFFFF―<p>Printed</p>", "");
        // The screen is rebuilt through the main menu so it reads the paid flag that was just set.
        Intent settings = MainScreenSupport.tapMenuItem(MainScreenSupport.launch().get(), R.string.vivi_003);
        a = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        click(a.getWindow().getDecorView(), R.id.app_font);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsAppFontDialog);
        ((RadioGroup) ((ViewGroup) dialog().findViewById(R.id.list_container)).getChildAt(0)).check(101);
        // The add button in the font dialog starts an ACTION_OPEN_DOCUMENT picker.
        click(dialog(), R.id.list_add);
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File picked = new File(a.getCacheDir(), "Serif.otf");
        Files.write(picked.toPath(), new byte[16]);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        RadioGroup fonts = (RadioGroup) ((ViewGroup) dialog().findViewById(R.id.list_container)).getChildAt(0);
        // Copying the picked font finishes later, so this polls up to 100 times at 20 ms each
        // (about 2 s) until the list shows three choices.
        for (int i = 0; i < 100 && fonts.getChildCount() < 3; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(new File(PathUtils.DIRECTORY_FONT, "Serif.otf").exists());
        assertEquals(3, fonts.getChildCount());
        fonts.check(101);
        click(dialog(), R.id.list_ok);
        // After the list is rebuilt, radio id 101 is Hand.ttf.
        assertEquals("Hand.ttf", Utils.pref.getString("appFont", ""));

        // Seeds a saved calendar choice so the test can check that the dialog leaves it unchanged.
        Utils.savePrefs("DeviceCalendarList", "3_5");
        click(a.getWindow().getDecorView(), R.id.calendar_list);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsCalendarDialog);
        click(dialog(), R.id.list_ok);   // without calendar access nothing was listed, so the choice stays
        assertEquals("3_5", Utils.pref.getString("DeviceCalendarList", ""));
        click(a.getWindow().getDecorView(), R.id.export_pdf);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsPDFDialog);
        IndicatorSeekBar line = dialog().findViewById(R.id.print_line_seekBar);
        // Dragging the line-spacing bar to half its track saves 2.0.
        drag(line, 0.5f);
        assertEquals(2.0f, Utils.pref.getFloat("PRINT_LINE_SPACING", 0), 0.01f);
        // Confirming the PDF settings replaces the dialog with the summary dialog while the PDF is
        // written.
        click(dialog(), R.id.print_OK);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SummaryPDFDialog);
        String[] pdfs = null;
        // Polls up to 500 times at 20 ms each (about 10 s) until STORAGE_PDF lists a file.
        for (int i = 0; i < 500 && (pdfs == null || pdfs.length == 0); i++) {
            Thread.sleep(20);
            idle();
            pdfs = new File(PathUtils.STORAGE_PDF).list();
        }
        assertEquals(1, pdfs.length);                    // the PDF engine of the device (stand-in) wrote the entry
    }

    @Test
    public void dataRowsOpenExportImportAndLocalRestore() {
        SettingsActivity a = start();
        click(a.getWindow().getDecorView(), R.id.data_export);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsExportDialog);
        // Confirming the export settings opens the export summary.
        click(dialog(), R.id.export_OK);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ExportSummaryDialog);

        click(a.getWindow().getDecorView(), R.id.data_import);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsImportDialog);
        // The import dialog's view is kept because later dialogs become the latest one, while this
        // dialog's rows are still tapped afterwards.
        View importDialog = dialog();
        click(importDialog, R.id.import_saf);
        Intent tree = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        // Answering the tree picker with a document tree uri opens the import summary.
        shadowOf(a).receiveResult(tree, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:vivi")));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImportSummaryDialog);
        click(importDialog, R.id.app_deco);
        // The app_deco row starts an intent whose data names the other app's package.
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().contains("com.enex5.decodiary"));
        click(importDialog, R.id.import_more);
        // The dialog class is matched by its simple name only.
        assertEquals("SettingsInfoImport", ShadowDialog.getLatestDialog().getClass().getSimpleName());

        click(a.getWindow().getDecorView(), R.id.restore_storage);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RestoreDbDialog);
    }

    @Test
    public void helpRowsOpenMailStoreAboutAndOtherApps() {
        SettingsActivity a = start();
        // The help section shows the app version as "v1.0".
        assertEquals("v1.0", ((TextView) a.findViewById(R.id.pop_version)).getText().toString());
        click(a.getWindow().getDecorView(), R.id.email);
        // The email row starts a chooser, the rating row an ACTION_VIEW, the about row
        // InfoAboutActivity, and the toolbar menu the InfoAppsDialog.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        click(a.getWindow().getDecorView(), R.id.rating);
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        click(a.getWindow().getDecorView(), R.id.info_about);
        assertEquals(InfoAboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a.getWindow().getDecorView(), R.id.toolbar_menu);
        assertEquals("InfoAppsDialog", ShadowDialog.getLatestDialog().getClass().getSimpleName());
    }
}
