/*
 * Builds one settings row in code. It is a vertical layout whose first child is a horizontal row:
 * the title and summary column on the left and, for types 1 and 3, a switch on the right. Types 2
 * and 3 add a full-width seek bar under that row. Texts come from the styled attributes and can be
 * changed later through the setters. The switch is read and set only through setChecked and
 * isChecked, which do nothing or return false when there is no switch.
 */
package com.lornevel.nav;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lornevel.lib.SwitchButton;
import com.lornevel.vivibook.R;
import com.warkiz.widget.IndicatorSeekBar;

/**
 * A row of the settings screen: a title and an optional summary, then (settingsType) a switch at
 * the right end and/or a seek bar below. The switch sits inside the row's first child group, one
 * ViewGroup below this layout, where SettingsActivity looks for it.
 * Attributes: settingsTitle, settingsSummary, settingsType (none, switchButton, seekBar,
 * switchSeekBar).
 */
public class SettingsLayout extends LinearLayout {

    /**
     * title and summary always exist. switchButton and seekBar stay null unless settingsType asks
     * for them.
     */
    private final TextView title, summary;
    private SwitchButton switchButton;
    private IndicatorSeekBar seekBar;

    public SettingsLayout(Context context) {
        this(context, null);
    }

    public SettingsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Padding is given in dp and converted to pixels. At density 2.0 that is 32 px at the
        // sides and 24 px at the top and bottom.
        int pad = dp(16);
        setPadding(pad, dp(12), pad, dp(12));
        TypedValue ripple = new TypedValue();
        // Passing true resolves references, so resourceId names the ripple drawable. A theme
        // without the attribute leaves the row with no background.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)) {
            setBackgroundResource(ripple.resourceId);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsLayout);
        CharSequence titleText = a.getText(R.styleable.SettingsLayout_settingsTitle);
        CharSequence summaryText = a.getText(R.styleable.SettingsLayout_settingsSummary);
        // Defaults to 0 when the attribute is missing, and 0 adds neither control.
        int type = a.getInt(R.styleable.SettingsLayout_settingsType, 0);
        // All attribute reads happen before recycle; the TypedArray must not be used afterwards.
        a.recycle();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the text column take all the width the switch leaves, so the
        // switch stays at the right edge however long the title is.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTextColor(ContextCompat.getColor(context, R.color.white_black));
        title.setText(titleText);
        texts.addView(title);

        summary = new TextView(context);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summary.setTextColor(ContextCompat.getColor(context, R.color.bluegrey_01));
        summary.setCompoundDrawablePadding(dp(4));
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setText(summaryText);
        // Hidden when no summary attribute is given; setSummary makes it visible again.
        summary.setVisibility(summaryText == null ? GONE : VISIBLE);
        texts.addView(summary);

        // Type 3 adds both the switch here and the seek bar below.
        if (type == 1 || type == 3) {
            switchButton = new SwitchButton(context);
            row.addView(switchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (type == 2 || type == 3) {
            seekBar = new IndicatorSeekBar(context);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(8);
            addView(seekBar, lp);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: dp(16) at density 2.75 is 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setSummary(String text) {
        summary.setText(text);
        // Shows the summary even when text is empty or null.
        summary.setVisibility(VISIBLE);
    }

    public void setSummary(String text, int colorRes) {
        setSummary(text);
        // The new colour stays in place for later setSummary(text) calls.
        summary.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setSummaryDrawable(int drawableRes) {
        // The icon goes to the left of the text, dp(4) away from it. A resource id of 0 means no
        // drawable, so setSummaryDrawable(0) removes the icon.
        summary.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }

    public void setChecked(boolean checked) {
        // Does nothing on a row without a switch.
        if (switchButton != null) switchButton.setChecked(checked);
    }

    public boolean isChecked() {
        return switchButton != null && switchButton.isChecked();
    }

    public IndicatorSeekBar getSeekBar() {
        // Returns null for rows of type 0 or 1.
        return seekBar;
    }
}
