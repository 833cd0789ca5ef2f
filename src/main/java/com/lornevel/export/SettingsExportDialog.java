/*
 * Collects a from/to date range and, optionally, a set of albums, then opens an export summary of
 * the memos in that range. One GregorianLunarCalendar picker serves both ends: whichever of
 * export_from or export_to is selected receives picker changes, which update that label's text and
 * its backing Calendar (fromCal or toCal). Switching ends reloads the picker from the stored
 * Calendar. On confirm, the label texts are split back into parts and rearranged into yyyy-MM-dd
 * strings according to the language and Utils.dateFormat. Those strings are then compared and used
 * for the database query. Four app icons launch another installed package or open its store page.
 */
package com.lornevel.export;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornevel.dialog.AlbumBottomSheet;
import com.lornevel.lib.gregorianlunarcalendar.ChineseCalendar;
import com.lornevel.lib.gregorianlunarcalendar.GregorianLunarCalendar;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SettingsExportDialog extends Dialog implements GregorianLunarCalendar.OnDateChangedListener {

    /**
     * Context given at construction; used for strings, colors, the package manager and starting
     * activities.
     */
    private Context c;
    private CheckBox check_album;
    private TextView tv_album;
    /**
     * Album IDs chosen in AlbumBottomSheet; only used in the query when check_album is checked.
     */
    private ArrayList<Integer> multipleAlbumIDs = new ArrayList<>();
    private GregorianLunarCalendar s_picker;
    private TextView export_from, export_to;
    /**
     * Stored ends of the range; updated on each picker change for the selected end and reloaded
     * into the picker when the user switches ends.
     */
    private Calendar fromCal, toCal;

    public SettingsExportDialog(Context context) {
        super(context, R.style.BottomPager);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_export_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationZoomOn);

        initToolbar();

        // Both ends start at the current moment, matching the picker and labels that initPicker
        // sets to today.
        fromCal = Calendar.getInstance();
        toCal = Calendar.getInstance();

        check_album = findViewById(R.id.check_album);
        tv_album = findViewById(R.id.tv_album);
        s_picker = findViewById(R.id.export_picker);

        export_from = findViewById(R.id.export_from);
        export_to = findViewById(R.id.export_to);
        TextView export_ok = findViewById(R.id.export_OK);
        TextView tv_photos = findViewById(R.id.tv_photos);

        export_from.setOnClickListener(mListener);
        export_to.setOnClickListener(mListener);
        export_ok.setOnClickListener(mListener);
        tv_photos.setOnClickListener(mListener);
        tv_album.setOnClickListener(mListener);
        s_picker.setOnDateChangedListener(this);
        // The picker must already be found and given its listener before initPicker, which both
        // initializes it and writes into export_from and export_to.
        clickApps();

        initPicker();
    }

    private void initToolbar() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(c.getString(R.string.vivi_111));
        findViewById(R.id.toolbar_close).setOnClickListener(v -> dismiss());
    }

    /**
     * Starts both labels on today's date with export_from selected, so the first picker changes go
     * to the start date.
     */
    @SuppressLint("SetTextI18n")
    private void initPicker() {
        // 그레고리언 달력
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so May gives 4 here and month becomes 5; initCalendar and
        // format both expect this 1-based value.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        initCalendar(year, month, day);

        String dateString = format(year, month, day);
        export_from.setText(dateString);
        export_from.setSelected(true); // 선택됨으로 표현해줌.
        export_to.setText(dateString);
        export_to.setSelected(false);
    }

    /**
     * Takes a 1-based month and subtracts one for ChineseCalendar, e.g. 5 becomes 4 for May.
     */
    private void initCalendar(int year, int month, int day) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(false, year, month - 1, day);
        s_picker.init(chineseCalendar, true, false);
        s_picker.setTypeface(Utils.appTypeface);
    }

    @Override
    public void onDateChanged(GregorianLunarCalendar.CalendarData mCalendarData) {
        // 여기서는 그레고리언 달력이 왔으므로 GregorianChineseCalendar 캐스팅 반환은 하지 않음.
        setGregorianDateString(mCalendarData.getCalendar());
    }

    /**
     * Writes the picked date to whichever label is selected and copies it into that end's
     * Calendar, so the label and the Calendar stay in step.
     */
    private void setGregorianDateString(Calendar gregorianCal) {
        String date = format(gregorianCal.get(Calendar.YEAR), (gregorianCal.get(Calendar.MONTH)+1), gregorianCal.get(Calendar.DAY_OF_MONTH));
        if (export_from.isSelected()) {
            export_from.setText(date);
            setPickerData(gregorianCal, fromCal);
        } else {
            export_to.setText(date);
            setPickerData(gregorianCal, toCal);
        }
    }

    /**
     * The month is read as 0-based and the +1-1 cancels out, so it is passed through unchanged;
     * only year, month and day are set, and the time fields keep their earlier values.
     */
    public void setPickerData(Calendar gregorianCal, Calendar pickerCalendar) {
        pickerCalendar.set(gregorianCal.get(Calendar.YEAR), gregorianCal.get(Calendar.MONTH)+1-1, gregorianCal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Unlike initCalendar, this passes Calendar.MONTH straight through because it is already
     * 0-based, then rewrites the selected label from the same Calendar.
     */
    @SuppressLint("SetTextI18n")
    private void setPickerCalendar(Calendar calendar) {
        ChineseCalendar chineseCalendar = new ChineseCalendar(false,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        s_picker.init(chineseCalendar, true, true);
        String date = format(calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.DAY_OF_MONTH));
        if (export_from.isSelected()) {
            export_from.setText(date);
        } else {
            export_to.setText(date);
        }
    }

    @SuppressLint("SetTextI18n")
    private void setAlbumName(ArrayList<Integer> ids) {
        multipleAlbumIDs = ids;
        int size = ids.size();
        if (size > 0) {
            check_album.setChecked(true);
            tv_album.setText(String.format(c.getString(R.string.setting_200), size));
        } else {
            check_album.setChecked(false);
            tv_album.setText(c.getString(R.string.todo_032));
        }
    }

    /**
     * Reloads the picker with the Calendar of whichever end is currently selected.
     */
    private View.OnClickListener picListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar calendar = (export_from.isSelected()) ? fromCal : toCal;
            setPickerCalendar(calendar);
        }
    };

    /**
     * Marks tv as the end the picker now edits and greys the other; the selected flag, not the
     * color, is what setGregorianDateString and showExportSummaryDialog read.
     */
    private void printDateSelected(TextView tv, TextView other) {
        tv.setSelected(true); // 선택됨으로 표현해줌.
        tv.setTextColor(ContextCompat.getColor(c, R.color.white_black));
        other.setSelected(false);
        other.setTextColor(ContextCompat.getColor(c, R.color.grey_600));
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.export_from:
                    // Clicking the end that is already selected does nothing, so the picker is not
                    // reset to the stored date.
                    if (!export_from.isSelected()) {
                        printDateSelected(export_from, export_to);
                        setPickerCalendar(fromCal);
                    }
                    break;

                case R.id.export_to:
                    if (!export_to.isSelected()) {
                        printDateSelected(export_to, export_from);
                        setPickerCalendar(toCal);
                    }
                    break;

                case R.id.export_OK:
                    showExportSummaryDialog();
                    break;

                case R.id.tv_album:
                    AlbumBottomSheet bottomSheetDialog = new AlbumBottomSheet(c, multipleAlbumIDs, c.getString(R.string.dialog_16), c.getString(R.string.dialog_15));
                    // Button position 1 clears the album selection and 2 takes the sheet's IDs;
                    // any other value leaves the current selection as it was.
                    bottomSheetDialog.setOnDismissListener(d -> {
                        if (bottomSheetDialog.btnPos() == 1) {
                            multipleAlbumIDs = new ArrayList<>();
                            setAlbumName(multipleAlbumIDs);
                        } else if (bottomSheetDialog.btnPos() == 2) {
                            multipleAlbumIDs = bottomSheetDialog.getMultipleAlbumIDs();
                            setAlbumName(multipleAlbumIDs);
                        }
                    });
                    bottomSheetDialog.show();
                    break;
            }
        }
    };

    // from ~ to 구간에 해당되는 메모리스트로 내보내기 요약 대화상자를 표시함.
    private void showExportSummaryDialog() {
        // Parses the rebuilt yyyy-MM-dd strings; since the fields are taken apart by position, the
        // branches below must match the part order that format() produced for the labels.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Splits on a space, slash and space, the separator format() puts between parts, e.g.
        // "2024 / 5 / 3" gives three parts.
        String[] fromStr = export_from.getText().toString().split("\\s\\/\\s");
        String[] toStr = export_to.getText().toString().split("\\s\\/\\s");

        // DB쿼리용 형식(yyyy-MM-dd), 표시용 형식(화면 순서대로 / 로 구분)
        String s1 = "";String s2 = "";
        String s3 = "";
        // Year-first order, matching the pattern format() keeps for ko and ja whatever
        // Utils.dateFormat is.
        if (Utils.isKoJaLanguage()) { // 한국어, 일본어 선택시 yyyy-MM-dd로 표시됨.
            s1 = fromStr[0] +"-"+ Utils.doubleString(fromStr[1]) +"-"+ Utils.doubleString(fromStr[2]);
            s2 = toStr[0] +"-"+ Utils.doubleString(toStr[1]) +"-"+ Utils.doubleString(toStr[2]);
            s3 = s1 + " ~ " + s2;
        } else if (Utils.dateFormat == 0) { // yyyy / MM / dd 순서
            s1 = fromStr[0] +"-"+ Utils.doubleString(fromStr[1]) +"-"+ Utils.doubleString(fromStr[2]);
            s2 = toStr[0] +"-"+ Utils.doubleString(toStr[1]) +"-"+ Utils.doubleString(toStr[2]);

            // 표시형식은 화면 순서대로 / 로 구분
            String fromStr2 = Utils.doubleString(fromStr[0]) +"/"+ Utils.doubleString(fromStr[1]) +"/"+ fromStr[2];
            String toStr2 = Utils.doubleString(toStr[0]) +"/"+ Utils.doubleString(toStr[1]) +"/"+ toStr[2];
            s3 = fromStr2 + " ~ " + toStr2;
        } else if (Utils.dateFormat == 2 || Utils.dateFormat == 4) {
            s1 = fromStr[2] +"-"+ Utils.doubleString(fromStr[1]) +"-"+ Utils.doubleString(fromStr[0]);
            s2 = toStr[2] +"-"+ Utils.doubleString(toStr[1]) +"-"+ Utils.doubleString(toStr[0]);

            String fromStr2 = Utils.doubleString(fromStr[0]) +"/"+ Utils.doubleString(fromStr[1]) +"/"+ fromStr[2];
            String toStr2 = Utils.doubleString(toStr[0]) +"/"+ Utils.doubleString(toStr[1]) +"/"+ toStr[2];
            s3 = fromStr2 + " ~ " + toStr2;
        } else {
            s1 = fromStr[2] +"-"+ Utils.doubleString(fromStr[0]) +"-"+ Utils.doubleString(fromStr[1]);
            s2 = toStr[2] +"-"+ Utils.doubleString(toStr[0]) +"-"+ Utils.doubleString(toStr[1]);

            String fromStr2 = Utils.doubleString(fromStr[0]) +"/"+ Utils.doubleString(fromStr[1]) +"/"+ fromStr[2];
            String toStr2 = Utils.doubleString(toStr[0]) +"/"+ Utils.doubleString(toStr[1]) +"/"+ toStr[2];
            s3 = fromStr2 + " ~ " + toStr2;
        }

        try {
            // 시작일이 종료일보다 뒤이면 오류 모드(1)로 표시
            if ((sdf.parse(s1).compareTo(sdf.parse(s2))) > 0) {
                new ExportSummaryDialog(c, null,  s3, 1).show();
            } else {
                // Without the album checkbox the whole range is queried; with it, only memos in
                // multipleAlbumIDs.
                ArrayList<Memo> items = (!check_album.isChecked())
                        ? Utils.db.getPDFMemoList(s1, s2)
                        : Utils.db.getPDFMemoByFolder(s1, s2, multipleAlbumIDs);

                new ExportSummaryDialog(c, items,  s3, 0).show();
            }
        } catch (Exception e) {
            Utils.ShowToast(c, c.getString(R.string.setting_126));
        }
    }

    /**
     * Builds the label text from a 1-based month; the part order chosen here is what
     * showExportSummaryDialog later splits and rearranges.
     */
    private String format(int year, int month, int day) {
        String pattern = "%yy% / %m% / %d%";
        Locale locale;
        // Korean and Japanese keep the year-first default pattern; other languages choose the
        // order from Utils.dateFormat and use Locale.US.
        switch (Utils.language) {
            case "ko": { locale = Locale.KOREA; break; }
            case "ja": { locale = Locale.JAPAN; break; }
            default: {
                if (Utils.dateFormat == 0) { pattern = "%yy% / %m% / %d%"; }
                else if (Utils.dateFormat == 2 || Utils.dateFormat == 4) { pattern = "%d% / %m% / %yy%"; }
                else { pattern = "%m% / %d% / %yy%"; }
                locale = Locale.US;
                break; }
        }

        Calendar fixedCal = new GregorianCalendar();
        // Converts the 1-based month back to Calendar's 0-based month.
        fixedCal.set(year, month - 1, day);
        return DateUtils.format(fixedCal, pattern, locale);
    }

    /**
     * Binds four app icons so that each launches its package if installed, otherwise opens its
     * store page.
     */
    private void clickApps() {
        // popdiary
        findViewById(R.id.app_pop).setOnClickListener(view -> {
            clickPop(view, "com.enex.popdiary");
        });

        // popmemo
        findViewById(R.id.app_memo).setOnClickListener(view -> {
            clickIcon(view, "com.enex4.popmemo");
        });

        // decodiary
        findViewById(R.id.app_deco).setOnClickListener(view -> {
            clickIcon(view, "com.enex5.decodiary");
        });

        // tagndiary
        findViewById(R.id.app_tagn).setOnClickListener(view -> {
            clickIcon(view, "com.enex6.tagndiary");
        });
    }

   /**
    * The pack argument is used only as the fallback: the fixed package is tried first, and pack
    * goes through launchApp, which may open the store.
    */
   private void clickPop(View view, String pack) {
        Utils.playAnimateButton(view);
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage("com.enex2.popdiary");
        if (launchIntent != null) {
            c.startActivity(launchIntent);
        } else {
            launchApp(pack);
        }
    }

    private void clickIcon(View view, String pack) {
        Utils.playAnimateButton(view);
        launchApp(pack);
    }

    // 설치된 경우 해당 앱 실행, 미설치 경우 구글 스토어로 이동.
    private void launchApp(String pack) {
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(pack);
        if (launchIntent != null) {
            c.startActivity(launchIntent);
        } else {
            goToPlayStore(pack);
        }
    }

    /**
     * Tries the market: scheme first; if no activity handles it, opens the web store page for the
     * same package.
     */
    private void goToPlayStore(String pack) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
        }
        catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+pack+"")));
        }
    }

    /**
     * Alternative wiring of the same four icons that falls back to a fixed web address per app
     * instead of the Play Store.
     */
    private void clickOneApps() {
        // popdiary
        findViewById(R.id.app_pop).setOnClickListener(view -> {
            clickIconOne(view, "com.enex2.popdiary", "https://onesto.re/0000764201");
        });

        // popmemo
        findViewById(R.id.app_memo).setOnClickListener(view -> {
            clickIconOne(view, "com.enex4.popmemo", "https://onesto.re/0000757196");
        });

        // decodiary
        findViewById(R.id.app_deco).setOnClickListener(view -> {
            clickIconOne(view, "com.enex5.decodiary", "https://onesto.re/0000757191");
        });

        // tagndiary
        findViewById(R.id.app_tagn).setOnClickListener(view -> {
            clickIconOne(view, "com.enex6.tagndiary", "https://onesto.re/0000757190");
        });
    }

    /**
     * Launches the package when a launch intent exists; otherwise opens url.
     */
    private void clickIconOne(View view, String pack, String url) {
        Utils.playAnimateButton(view);
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(pack);
        if (launchIntent != null) {
            c.startActivity(launchIntent);
        } else {
            goToOneStore(url);
        }
    }

    /**
     * Any failure to open the address is swallowed, so the tap has no visible effect.
     */
    private void goToOneStore(String url) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e) {
            // do nothing..
        }
    }
}
