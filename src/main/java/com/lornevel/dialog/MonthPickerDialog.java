/*
 * Shows a year wheel and a month wheel seeded from the constructor's values. Only the positive
 * button copies the wheels back into the public fields and sets isOK, so a cancel, Back or outside
 * tap leaves the seeded year and month unchanged and isOK false.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.NumberPicker;

import com.lornevel.vivibook.R;

/**
 * Picks a year and a month. After dismissal the caller reads isOK, selectedYear and
 * selectedMonth (1-12).
 */
public class MonthPickerDialog extends Dialog {
    public boolean isOK;
    public int selectedYear;
    public int selectedMonth;

    public MonthPickerDialog(Context context, int year, int month) {
        super(context);
        this.selectedYear = year;
        this.selectedMonth = month;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_month_picker);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        NumberPicker yearPicker = findViewById(R.id.picker_year);
        NumberPicker monthPicker = findViewById(R.id.picker_month);
        // The ranges are set before setValue so the seeded values land on the wheels; e.g. year
        // 2024 and month 3 open showing 2024 and 3.
        yearPicker.setMinValue(1900);
        yearPicker.setMaxValue(2100);
        yearPicker.setValue(selectedYear);
        yearPicker.setWrapSelectorWheel(false);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(selectedMonth);

        findViewById(R.id.negative).setOnClickListener(v -> dismiss());
        findViewById(R.id.positive).setOnClickListener(v -> {
            // The wheels are read only here, at OK time; turning a wheel alone changes no field.
            selectedYear = yearPicker.getValue();
            selectedMonth = monthPicker.getValue();
            isOK = true;
            dismiss();
        });
    }
}
