/*
 * Shows a color picker and 15 preset swatches for choosing a tag color, with preview1 showing the
 * starting color and preview2 the current choice. Colors move in and out as six hex digits with no
 * '#'. The caller reads selectedTagColor after dismissal, and it returns a value only when the
 * positive button was pressed with a color that differs from the starting one.
 */
package com.lornevel.tag;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lornevel.lib.RoundTextView;
import com.lornevel.lib.colorpickerview.ColorPickerView;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.List;

public class TagColorDialog extends Dialog implements ColorPickerView.OnColorChangedListener, View.OnClickListener {

    private RoundTextView preview1;
    private RoundTextView preview2;
    private TableRow colorTable;

    /**
     * The color currently chosen, changed by swatch taps and picker drags.
     */
    private String sTagColor;
    /**
     * The starting color, kept so onClick can tell whether anything changed.
     */
    private String mTagColor;
    private boolean isOk;
    private ColorPickerView colorPicker;

    private Context context;

    public TagColorDialog(Context context, String tagColor) {
        super(context, R.style.Dialog);
        this.context = context;
        mTagColor = tagColor;
        sTagColor = mTagColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.dialog_tagcolor);
        findViews();
        initUI();
    }

    private void findViews() {
        preview1 = findViewById(R.id.preview1);
        preview2 = findViewById(R.id.preview2);
        colorPicker = findViewById(R.id.colorPickerView);
        colorTable = findViewById(R.id.tagColor_table);
        TextView negativeBtn = findViewById(R.id.negative);
        TextView positiveBtn = findViewById(R.id.positive);

        negativeBtn.setOnClickListener(this);
        positiveBtn.setOnClickListener(this);
    }

    private void initUI() {
        setColorPickerLayout();
        initPicker(mTagColor);
        initRecommendedColor();
    }

    private void setColorPickerLayout() {
        // The picker is 32dp narrower than 320dp, and its height is 46dp less than that width, so
        // it is wider than tall.
        int width = Utils.dp2px(320) - Utils.dp2px(32);
        int height = width - Utils.dp2px(46);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        colorPicker.setLayoutParams(params);
    }

    private void initPicker(String tagColor) {
        preview1.setTagView(tagColor);
        setPicker(tagColor);

        colorPicker.setOnTouchListener((v, event) -> {
            // Stops parent views from taking over drags on the picker; returning false still lets
            // the picker handle the touch.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        colorPicker.setOnColorChangedListener(this);
    }

    private void setPicker(String tagColor) {
        preview2.setTagView(tagColor);
        // The picker is moved without changing sTagColor here; swatch taps set it themselves
        // before calling this.
        colorPicker.setColor(Color.parseColor("#" + tagColor), true);
    }

    private void initRecommendedColor() {
        List<String> autoColors = new ArrayList<>();
        autoColors.add("F54D40"); // red
        autoColors.add("EC3B77"); // pink
        autoColors.add("A841BA"); // purple
        autoColors.add("5262BC"); // indigo
        autoColors.add("2196F3"); // blue
        autoColors.add("03A9F4"); // light blue
        autoColors.add("00BCD4"); // cyan
        autoColors.add("19A094"); // teal
        autoColors.add("8BC34A"); // light green
        autoColors.add("C0CA33"); // lime
        autoColors.add("FFC107"); // amber
        autoColors.add("FF9800"); // orange
        autoColors.add("86665A"); // brown
        autoColors.add("9E9E9E"); // grey
        autoColors.add("FFFFFF"); // white

        // The ImageView at child index i gets the i-th preset, so the table's children must line
        // up with the list by index.
        for (int i = 0; i < colorTable.getChildCount(); i++) {
            View v = colorTable.getChildAt(i);
            if (v instanceof ImageView) {
                ImageView imageView = (ImageView) v;

                imageView.setColorFilter(Color.parseColor("#" + autoColors.get(i)), PorterDuff.Mode.SRC_IN);
                // The hex string is kept on the view so the click handler can read it back.
                imageView.setTag(autoColors.get(i));
                imageView.setOnClickListener(v1 -> {
                    Utils.playAnimateButton(v1);
                    sTagColor = v1.getTag().toString();
                    if (!TextUtils.isEmpty(sTagColor)) setPicker(sTagColor);
                });
            }
        }
    }

    @Override
    public void onColorChanged(int color) {
        // Every picker move updates the choice and the second preview, but not the first.
        sTagColor = getHexString(color);
        preview2.setTagView(sTagColor);
    }

    private String getHexString(int color) {
        // Masking drops the alpha byte and %06X pads to six uppercase digits, so 0xFFF54D40
        // becomes "F54D40" and 0xFF0000FF becomes "0000FF".
        return String.format("%06X", 0xFFFFFF & color);
    }

    @Override
    public void onClick(View v) {
        // Only the positive button with a changed color sets isOk; the other button just closes.
        if (v.getId() == R.id.positive)
            if (!mTagColor.equals(sTagColor))
                isOk = true;

        dismiss();
    }

    public String selectedTagColor() {
        // An empty string tells TagAddActivity to keep its current color.
        return isOk ? sTagColor : "";
    }
}
