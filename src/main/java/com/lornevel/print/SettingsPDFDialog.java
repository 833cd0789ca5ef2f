/*
 * Collects PDF export settings and then either previews the output or builds the memo list for
 * SummaryPDFDialog. The settings are a date range from a Gregorian/lunar picker, margins, image
 * scale, font size, line spacing, and toggles for merging, file name, folder, album filter,
 * background, style and font. The start and end date labels act as a pair of tabs: whichever one
 * isSelected receives picker changes, and fromCal/toCal hold the chosen dates. Preview and save
 * parse the label text, not the Calendars, back into yyyy-MM-dd strings for the database queries,
 * so format() and those parsing branches must stay in step.
 */
package com.lornevel.print;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornevel.dialog.AlbumBottomSheet;
import com.lornevel.dialog.InputDialog;
import com.lornevel.lib.gregorianlunarcalendar.ChineseCalendar;
import com.lornevel.lib.gregorianlunarcalendar.GregorianLunarCalendar;
import com.lornevel.nav.SettingsActivity;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implements OnDateChangedListener so the picker reports each change to onDateChanged, which
 * routes it to the currently selected date label.
 */
public class SettingsPDFDialog extends Dialog implements GregorianLunarCalendar.OnDateChangedListener {
	
	/**
	 * previewPrintSummary casts this to SettingsActivity, so preview only works when the dialog is
	 * created from that activity.
	 */
	private Context		c;
    /**
     * Both start at the current time in onCreate; afterwards only setPickerData writes into them,
     * replacing year, month and day while keeping the time of day.
     */
    private Calendar fromCal, toCal; // 달력용 시작 날짜, 끝 날짜 저장
    /**
     * Stays empty until a non-blank name is entered, and is used only when both the merge and
     * file-name boxes are checked.
     */
    private String fileName = "";    // 하나의 파일로 저장하는 pdf 파일명
    private String folderName = "";  // pdf를 저장하는 폴더명
	private int topMargin, leftMargin; // pdf 여백 용 위, 왼쪽
	private float imageScale;		    // 디밤 사진 pdf 삽입할 때 확대
	private float lineSpacing;           // pdf용 줄간격
	private int fontSize;				// pdf용 글씨 크기

    private TextView print_from, print_to;
	private TextView tv_fileName, tv_folder, tv_byAlbum;
	private RelativeLayout print_fileName;
    private CheckBox check_merge, check_fileName, check_folder, check_byAlbum, check_bg, check_style, check_font;
    /**
     * Replaced as a whole by setAlbumName. It is handed to AlbumBottomSheet as the current
     * selection and to the database queries while check_byAlbum is checked.
     */
    private ArrayList<Integer> multipleAlbumIDs = new ArrayList<>();  // 다중 앨범 선택 ID 리스트
    private GregorianLunarCalendar s_picker;

    public SettingsPDFDialog(Context context) {
		super(context, R.style.BottomPager);
		c = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_print);
		getWindow().setWindowAnimations(R.style.DialogAnimationZoomOn);
		
		initToolbar();

		// 초기화
		fromCal = Calendar.getInstance();
		toCal = Calendar.getInstance();

		check_merge = findViewById(R.id.check_merge); // 하나의 파일로 저장
		check_fileName = findViewById(R.id.check_fileName);  // 파일명
		check_folder = findViewById(R.id.check_folder);     // 폴더명
		check_byAlbum = findViewById(R.id.check_album);     // 앨범지정
		check_bg = findViewById(R.id.check_bg);             // 배경색 적용
		check_style = findViewById(R.id.check_style);       // 글꼴 스타일 적용
		check_font = findViewById(R.id.check_font);         // 사용자 정의 글꼴 크기
		TextView tv_merge = findViewById(R.id.tv_merge);
		TextView tv_bg = findViewById(R.id.tv_bg);
		TextView tv_style = findViewById(R.id.tv_style);
		TextView tv_font = findViewById(R.id.tv_font);
		tv_fileName = findViewById(R.id.tv_fileName);
		tv_folder = findViewById(R.id.tv_folder);
		tv_byAlbum = findViewById(R.id.tv_album);

		s_picker = findViewById(R.id.print_picker);
		print_from = findViewById(R.id.print_from);
		print_to = findViewById(R.id.print_to);
		TextView print_preview = findViewById(R.id.print_preview);
		TextView print_OK = findViewById(R.id.print_OK);
		print_fileName = findViewById(R.id.print_fileName);
        // Background, style and font default to on every time the dialog is created; unlike the
        // seek bar values, they are not read from preferences.
        check_bg.setChecked(true);
        check_style.setChecked(true);
        check_font.setChecked(true);
		
		// Only these three labels get the tinted pattern background.
		setCheckBackground(tv_bg);
		setCheckBackground(tv_style);
		setCheckBackground(tv_font);

		// pdf 여백, 디밤 삽입할 이미지 확대 배율
		topMargin = Utils.pref.getInt("PRINT_PAPER_TOP_MARGIN", 20);
		// Defaults apply when nothing is saved yet: top 20, left 40, image scale 0.6, line spacing
		// 1.2, font size 13.
		leftMargin = Utils.pref.getInt("PRINT_PAPER_LEFT_MARGIN", 40);
		imageScale = Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f);
		lineSpacing = Utils.pref.getFloat("PRINT_LINE_SPACING", 1.2f);
		fontSize = Utils.pref.getInt("PRINT_FONT_SIZE", 13);

        // 종이 위쪽 활성 여백
        final IndicatorSeekBar topMargin_seekBar = findViewById(R.id.print_top_margin_seekBar);
        // onSeeking updates the field on every move, but the preference is written once, when the
        // finger is lifted.
        topMargin_seekBar.setProgress(topMargin);
        topMargin_seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override public void onSeeking(SeekParams seekParams) {
				topMargin = seekParams.progress;
			}
            @Override public void onStartTrackingTouch(IndicatorSeekBar seekBar) {  }
            @Override public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				Utils.savePrefs("PRINT_PAPER_TOP_MARGIN", topMargin);
			}
        });

		// 종이 왼쪽 활성 여백
		final IndicatorSeekBar leftMargin_seekBar = findViewById(R.id.print_left_margin_seekBar);
		leftMargin_seekBar.setProgress(leftMargin);
		leftMargin_seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override public void onSeeking(SeekParams seekParams) {
				leftMargin = seekParams.progress;
			}
			@Override public void onStartTrackingTouch(IndicatorSeekBar seekBar) {  }
			@Override public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				Utils.savePrefs("PRINT_PAPER_LEFT_MARGIN", leftMargin);
			}
		});

		// 디밤 삽입이미지 확대 배율
		final IndicatorSeekBar image_seekBar = findViewById(R.id.print_image_seekBar);
		// The scale is kept as a fraction and shown as a percent: 0.6 appears as 60, and dragging
		// to 75 stores 0.75.
		image_seekBar.setProgress((int)(imageScale * 100));
		image_seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override public void onSeeking(SeekParams seekParams) {
				imageScale = (float) seekParams.progress / 100;
			}
			@Override public void onStartTrackingTouch(IndicatorSeekBar seekBar) {  }
			@Override public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				Utils.savePrefs("PRINT_IMAGE_SCALE", imageScale);
			}
		});

		// 폰트 크기
		final IndicatorSeekBar font_seekBar = findViewById(R.id.print_font_seekBar);
		font_seekBar.setProgress(fontSize);
		font_seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override public void onSeeking(SeekParams seekParams) {
				fontSize = seekParams.progress;
			}
			@Override public void onStartTrackingTouch(IndicatorSeekBar seekBar) {  }
			@Override public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				Utils.savePrefs("PRINT_FONT_SIZE", fontSize);
			}
		});

		final IndicatorSeekBar line_seekBar = findViewById(R.id.print_line_seekBar);
		// Unlike the other bars, this one passes the float value straight through, so 1.2 is shown
		// and stored as 1.2.
		line_seekBar.setProgress(lineSpacing);
		line_seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override public void onSeeking(SeekParams seekParams) {
				lineSpacing = seekParams.progressFloat;
			}
			@Override public void onStartTrackingTouch(IndicatorSeekBar seekBar) {  }
			@Override public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				Utils.savePrefs("PRINT_LINE_SPACING", lineSpacing);
			}
		});
        
		// Every clickable view shares mListener, which dispatches on the view id.
		print_from.setOnClickListener(mListener);
		print_to.setOnClickListener(mListener);
		print_preview.setOnClickListener(mListener);
		print_OK.setOnClickListener(mListener);

		tv_merge.setOnClickListener(mListener);
		tv_fileName.setOnClickListener(mListener);
		tv_folder.setOnClickListener(mListener);
		tv_byAlbum.setOnClickListener(mListener);
		tv_bg.setOnClickListener(mListener);
		tv_style.setOnClickListener(mListener);
		tv_font.setOnClickListener(mListener);

        // initPicker runs after the listener is attached. It sets both labels to today and leaves
        // the start label selected.
        s_picker.setOnDateChangedListener(this);
        initPicker();
	} // end of onCreate

	/**
	 * The close icon is swapped for a back arrow that dismisses the dialog, and the toolbar menu
	 * is hidden.
	 */
	private void initToolbar() {
		TextView toolbar_title = findViewById(R.id.toolbar_title);
		toolbar_title.setText(c.getString(R.string.setting_115));
		ImageView toolbar_close = findViewById(R.id.toolbar_close);
		toolbar_close.setImageResource(R.drawable.ic_action_back_a);
		toolbar_close.setOnClickListener(v -> dismiss());
		findViewById(R.id.toolbar_menu).setVisibility(View.GONE);
	}
	
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// A click is dropped whenever Utils.clickInterval() returns false, before any branch
			// runs.
			if(!Utils.clickInterval()) return;

			switch (v.getId()) {
				case R.id.print_OK:     // PDF 파일 저장하기
					showPrintSummaryDialog();
					break;

				case R.id.print_preview: // PDF 미리보기
					previewPrintSummary();
					break;

				case R.id.print_from:		// 프린트로 시작 날짜 선택
					// Tapping the label that is already selected does nothing. Otherwise the
					// selection moves to it and the picker jumps to that label's stored Calendar.
					if(!print_from.isSelected()) {
						printDateSelected(print_from, print_to);
						setPickerCalendar(fromCal);
					}
					break;

				case R.id.print_to:			// 프린트로 끝 날짜 선택
					if(!print_to.isSelected()) {
						printDateSelected(print_to, print_from);
						setPickerCalendar(toCal);
					}
					break;

				case R.id.tv_bg:
					check_bg.setChecked(!check_bg.isChecked());
					break;

				case R.id.tv_style:
					check_style.setChecked(!check_style.isChecked());
					break;

				case R.id.tv_font:
					check_font.setChecked(!check_font.isChecked());
					break;

				case R.id.tv_merge:		// 하나의 파일로 저장
					check_merge.setChecked(!check_merge.isChecked());
					// The file-name row is visible only while merging, because
					// showPrintSummaryDialog uses fileName only for merged output.
					print_fileName.setVisibility(check_merge.isChecked() ? View.VISIBLE : View.GONE);
					break;

				case R.id.tv_fileName:  // 하나로 저장하는 PDF 파일 제목 설정
					// When a name is set, tapping clears the check and restores the default label
					// but leaves fileName as it was. When no name is set, an InputDialog in mode 0
					// opens prefilled with the last name.
					if(check_fileName.isChecked()) {
						tv_fileName.setText(c.getString(R.string.setting_185));
						check_fileName.setChecked(false);
					} else {
						final InputDialog inputDialog = new InputDialog(c, fileName, 0);
						// The input is read when the dialog is dismissed and applied only if
						// isOK(). setFileName may still leave the box unchecked if the trimmed
						// name is blank.
						inputDialog.setOnDismissListener(dialog -> {
							if(inputDialog.isOK()) {
								String inputName = inputDialog.getValidFileName();
								setFileName(inputName, 0);
							}
						});
						inputDialog.show();
					}
					break;

				case R.id.tv_folder:	// PDF 저장하는 폴더 명
					if(check_folder.isChecked()) {
						tv_folder.setText(c.getString(R.string.setting_190));
						check_folder.setChecked(false);
					} else {
						// Same flow as the file name, using mode 1 and folderName.
						final InputDialog inputDialog = new InputDialog(c, folderName, 1);
						inputDialog.setOnDismissListener(dialog -> {
							if(inputDialog.isOK()) {
								String inputName = inputDialog.getValidFileName();
								setFileName(inputName, 1);
							}
						});
						inputDialog.show();
					}
					break;

				case R.id.tv_album:		// 다중 지정 앨범
					final AlbumBottomSheet albumDialog = new AlbumBottomSheet(c, multipleAlbumIDs, c.getString(R.string.dialog_16), c.getString(R.string.dialog_15));
					albumDialog.setOnDismissListener(dialog -> {
						// btnPos 1 clears the album filter with an empty list, 2 applies the
						// sheet's selection, and any other value keeps the current selection.
						if(albumDialog.btnPos() == 1) {
							ArrayList<Integer> emptyAlbumIDs = new ArrayList<>();
							setAlbumName(emptyAlbumIDs);
						} else if(albumDialog.btnPos() == 2) {
							ArrayList<Integer> selectedAlbumIDs = albumDialog.getMultipleAlbumIDs();
							setAlbumName(selectedAlbumIDs);
						}
					});
					albumDialog.show();
					break;
			}
		}
	};
	
    /**
     * Rebuilds the picker from whichever stored Calendar matches the selected label.
     */
    private View.OnClickListener picListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		Calendar cal = print_from.isSelected() ? fromCal : toCal;
            setPickerCalendar(cal);
    	}
	};

    /**
     * Calendar months are zero-based while format and initCalendar take one-based months, so MONTH
     * 2 becomes 3 here.
     */
    private void initPicker() {
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        initCalendar(year, month, day);

        String date = format(year, month, day);
        print_from.setText(date);
        print_from.setSelected(true);
        print_to.setText(date);
        print_to.setSelected(false);
    }

    private void initCalendar(int year, int month, int day) {
        // The one-based month is turned back to zero-based for ChineseCalendar; the first argument
        // is false, as in setPickerCalendar.
        ChineseCalendar cc = new ChineseCalendar(false, year, month - 1, day);
        s_picker.init(cc, true, false);
        s_picker.setTypeface(Utils.appTypeface);
    }

    @Override
    public void onDateChanged(GregorianLunarCalendar.CalendarData date) {
        // Each picker change is written to whichever date label is currently selected.
        setGregorianDateString(date.getCalendar());
    }

    private void setGregorianDateString(Calendar cal) {
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        String date = format(y, m, d);
        
        if(print_from.isSelected()) {
            print_from.setText(date);
            setPickerData(cal, this.fromCal);
        } else {
            print_to.setText(date);
            setPickerData(cal, this.toCal);
        }
    }

    /**
     * Copies year, month and day from temp into cal through cal.set, so hour and minute are
     * untouched. The +1 and -1 on the month cancel out, so cal.set receives Calendar's zero-based
     * month.
     */
    public void setPickerData(Calendar temp, Calendar cal) {
        int y = temp.get(Calendar.YEAR);
        int m = temp.get(Calendar.MONTH) + 1;
        int d = temp.get(Calendar.DAY_OF_MONTH);
        m -=1;
        cal.set(y, m, d);
    }

    /**
     * The stored Calendar already has a zero-based month, so unlike initCalendar no -1 is needed
     * here. The picker is re-initialised, and then the selected label's text is refreshed from the
     * same date.
     */
    private void setPickerCalendar(Calendar cal) {

        ChineseCalendar cc = new ChineseCalendar(false, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        s_picker.init(cc, true, true);

        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        String date = format(y, m, d);

        if(print_from.isSelected())  print_from.setText(date);
        else                         print_to.setText(date);
    }
	
    /**
     * mutate() gives this view its own drawable, so the SRC_IN tint does not spread to other users
     * of the same resource. If the resource resolves to null, the background is left as it was.
     */
    private void setCheckBackground(TextView tv) {
        Drawable d = ContextCompat.getDrawable(c, R.drawable.pattern_07c);
        if(d != null) {
            d = d.mutate();
            d.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(c, R.color.primaryLight), PorterDuff.Mode.SRC_IN));
            tv.setBackground(d);
        }
    }

    /**
     * state 0 targets the merged file name and 1 the folder; any other value does nothing. The
     * trimmed name is stored even when blank, but a blank name returns before the label and
     * checkbox are touched, so a name of spaces sets the field to empty and leaves the box as it
     * was.
     */
    public void setFileName(String newName, int state) {
		switch (state) {
			case 0: // 하나의 파일로 저장하는 경우(파일명)
				fileName = newName.trim();
				if(TextUtils.isEmpty(fileName)) return;
				tv_fileName.setText(String.format(c.getString(R.string.setting_192), fileName));
				check_fileName.setChecked(true);
				break;

			case 1: // PDF 저장하는 폴더 명
				folderName = newName.trim();
				if(TextUtils.isEmpty(folderName)) return;
				tv_folder.setText(String.format(c.getString(R.string.setting_193), folderName));
				check_folder.setChecked(true);
				break;
		}
	}

	// 다중 앨범 선택
	private void setAlbumName(ArrayList<Integer> albumIDs) {
		// The list reference is kept, not copied. An empty list unchecks the album filter and
		// resets the label, so the queries fall back to all memos.
		multipleAlbumIDs = albumIDs;

		int size = multipleAlbumIDs.size();
		if(size > 0) {
			check_byAlbum.setChecked(true);
			tv_byAlbum.setText(String.format(c.getString(R.string.setting_200), size));
		} else {
			check_byAlbum.setChecked(false);
			tv_byAlbum.setText(c.getString(R.string.todo_032));
		}
	}
    
    /**
     * The selected flag is the only record of which date the picker edits; the text colours just
     * mirror it.
     */
    private void printDateSelected(TextView sel, TextView def) {
		sel.setSelected(true);
		sel.setTextColor(ContextCompat.getColor(c, R.color.white_black));
		def.setSelected(false);
		def.setTextColor(ContextCompat.getColor(c, R.color.grey_600));
    }

    /**
     * The labels are split on the " / " that format() puts between fields. The fields are then
     * reordered to year-month-day, with month and day passed through Utils.doubleString.
     */
    private void previewPrintSummary() {
		String regex = "\\s\\/\\s"; // " / " 기준으로 나누기
		String[] fromStr = print_from.getText().toString().split(regex);
		String[] toStr = print_to.getText().toString().split(regex);
		String sFrom, sTo;

		// This check must agree with the ko and ja cases in format(), because both decide the
		// field order. If they differed, the fields would be joined in the wrong order.
		if(Utils.isKoJaLanguage()) { // 한국 or 일본
			sFrom = fromStr[0] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[2]);
			sTo = toStr[0] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[2]);
		} else {	// 영어권 언어
			if(Utils.dateFormat == 0) { // 연도/월/일
				sFrom = fromStr[0] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[2]);
				sTo = toStr[0] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[2]);
			} else if(Utils.dateFormat == 2 || Utils.dateFormat == 4) { // 일/월/연도
				// Day-first labels hold day, month, year, so the fields are taken as 2, 1, 0.
				sFrom = fromStr[2] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[0]);
				sTo = toStr[2] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[0]);
			} else { // 월/일/연도
				// Month-first labels hold month, day, year, so the fields are taken as 2, 0, 1.
				sFrom = fromStr[2] + "-" + Utils.doubleString(fromStr[0]) + "-" + Utils.doubleString(fromStr[1]);
				sTo = toStr[2] + "-" + Utils.doubleString(toStr[0]) + "-" + Utils.doubleString(toStr[1]);
			}
		}

		// A label that fails to split into three fields, or a string that does not parse, shows
		// setting_126. A start later than the end shows setting_121. Equal dates pass, because
		// compare is 0.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date dFrom = sdf.parse(sFrom);
			Date dTo = sdf.parse(sTo);

			int compare = dFrom.compareTo(dTo);
			if(compare > 0) {
				Utils.ShowToast(c, c.getString(R.string.setting_121));
				return;
			}
		} catch (Exception e) {
			Utils.ShowToast(c, c.getString(R.string.setting_126));
			return;
		}

		Memo memo;
		// With the album filter on, only memos in multipleAlbumIDs are considered for the preview.
		if(check_byAlbum.isChecked()) {
			/* 앨범 별 PDF 프린트 */
			memo = Utils.db.getPDFPreviewByFolder(sFrom, sTo, multipleAlbumIDs);
		} else {
			/* 전체 PDF 프린트 */
			memo = Utils.db.getPDFPreview(sFrom, sTo);
		}

		// A null result means nothing in the range can be previewed, so a toast is shown instead
		// of calling the activity.
		if(memo != null) {
			((SettingsActivity) c).previewPrintSummary(memo, check_bg.isChecked(), check_style.isChecked(), check_font.isChecked());
		} else {
			Utils.ShowToast(c, c.getString(R.string.setting_127));
		}
    }
	
	/**
	 * Parses the labels the same way as previewPrintSummary. Instead of rejecting a reversed
	 * range, it opens SummaryPDFDialog with a null list and mode 1; otherwise it queries the memos
	 * and opens the dialog with mode 0.
	 */
	private void showPrintSummaryDialog() {
		
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String regex = "\\s\\/\\s"; // " / " 기준으로 나누기
		String[] fromStr = print_from.getText().toString().split(regex);
		String[] toStr = print_to.getText().toString().split(regex);
		String sFrom, sTo, sSummary;

		if(Utils.isKoJaLanguage()) { // 한국 or 일본
			sFrom = fromStr[0] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[2]);
			sTo = toStr[0] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[2]);
			sSummary = sFrom + " ~ " + sTo;
		} else {	// 영어권 언어
			if(Utils.dateFormat == 0) { // 연도/월/일
				sFrom = fromStr[0] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[2]);
				sTo = toStr[0] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[2]);
			} else if(Utils.dateFormat == 2 || Utils.dateFormat == 4) { // 일/월/연도
				sFrom = fromStr[2] + "-" + Utils.doubleString(fromStr[1]) + "-" + Utils.doubleString(fromStr[0]);
				sTo = toStr[2] + "-" + Utils.doubleString(toStr[1]) + "-" + Utils.doubleString(toStr[0]);
			} else { // 월/일/연도
				sFrom = fromStr[2] + "-" + Utils.doubleString(fromStr[0]) + "-" + Utils.doubleString(fromStr[1]);
				sTo = toStr[2] + "-" + Utils.doubleString(toStr[0]) + "-" + Utils.doubleString(toStr[1]);
			}
			// The English summary joins the label fields in their displayed order with "/",
			// without the reordering applied to sFrom and sTo.
			sSummary = Utils.doubleString(fromStr[0]) + "/" + Utils.doubleString(fromStr[1]) + "/" + fromStr[2] + " ~ " + Utils.doubleString(toStr[0]) + "/" + Utils.doubleString(toStr[1]) + "/" + toStr[2];
		}
		
		try {
			
			Date dFrom = sdf.parse(sFrom);
			Date dTo = sdf.parse(sTo);

			// The custom name applies only when both merge and file name are checked; otherwise an
			// empty name is passed.
			String mergeName = (check_merge.isChecked() && check_fileName.isChecked()) ? fileName : "";
			// The folder name becomes a subfolder of PathUtils.STORAGE_PDF with a trailing slash;
			// without it, the base directory is used.
			String mergePath = (check_folder.isChecked()) ? (PathUtils.STORAGE_PDF + folderName + "/") : PathUtils.STORAGE_PDF;

			ArrayList<Memo> pdfList;
			int compare = dFrom.compareTo(dTo);
			if(compare > 0) { // 시작 날짜가 끝 날짜보다 크면 에러 모드로 표시
				new SummaryPDFDialog(c, null, sSummary, check_merge.isChecked(), check_bg.isChecked(), check_style.isChecked(), check_font.isChecked(), mergeName, mergePath,  1).show();
			} else {
				if(check_byAlbum.isChecked()) {
					/* 폴더 별 PDF 프린트 */
					pdfList = Utils.db.getPDFMemoByFolder(sFrom, sTo, multipleAlbumIDs);
				} else {
					/* 전체 PDF 프린트 */
					pdfList = Utils.db.getPDFMemoList(sFrom, sTo);
				}
				
				SummaryPDFDialog pdfDialog = new SummaryPDFDialog(c, pdfList, sSummary, check_merge.isChecked(), check_bg.isChecked(), check_style.isChecked(), check_font.isChecked(), mergeName, mergePath, 0);
				pdfDialog.show();
			}
		} catch (Exception e) {
			// Any exception in the block, whether from parsing, the database query or building the
			// dialog, ends here with the same setting_126 toast.
			Utils.ShowToast(c, c.getString(R.string.setting_126));
		}
	}
	
	/**
	 * Builds a date label from a one-based month. ko and ja always use year-first order. Other
	 * languages use dateFormat: 0 is year-first, 2 or 4 is day-first, and anything else is
	 * month-first. The " / " separators are what the preview and save methods split on.
	 */
	private String format(int y, int m, int d) {
		String format;
		Locale locale;
		switch (Utils.language) {
			case "ko": format = "%yy% / %m% / %d%"; locale = Locale.KOREA; break;
			case "ja": format = "%yy% / %m% / %d%"; locale = Locale.JAPAN; break;
			default: {
				if(Utils.dateFormat == 0) {
					format = "%yy% / %m% / %d%";  // 연도/월/일
				} else if(Utils.dateFormat == 2 || Utils.dateFormat == 4) {
					format = "%d% / %m% / %yy%";  // 일/월/연도
				} else {
					format = "%m% / %d% / %yy%";  // 월/일/연도
				}
				locale = Locale.US;
				break;
			}
		}
		// A new GregorianCalendar starts at the current time, and only its date is replaced, with
		// the month converted back to zero-based.
		Calendar cal = new GregorianCalendar();
		cal.set(y, m - 1, d);
		return DateUtils.format(cal, format, locale);
	}
}
