/*
 * Subclasses pass the title, the two order labels and the column counts they offer, and one shared
 * layout holds the order buttons and column buttons for 2 to 6. orderBy and columns are protected
 * so subclass getters can return them. The group listeners keep them in step with the user's taps,
 * so reading them after dismissal gives the final choice.
 */
package com.lornevel.dialog.popupwindows;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/**
 * The gallery's small menu under the toolbar: a sort order (1 or 2) and a column count, read
 * back by the picker when the menu is dismissed.
 */
abstract class PopupGallerySort extends Dialog {

    /**
     * Indexed by column count minus 2: COLUMN_IDS[0] is the button for 2 columns and COLUMN_IDS[4]
     * the one for 6.
     */
    private static final int[] COLUMN_IDS = {R.id.popup_column_2, R.id.popup_column_3, R.id.popup_column_4,
            R.id.popup_column_5, R.id.popup_column_6};

    protected int orderBy;
    protected int columns;
    private final int titleRes, order1Res, order2Res;
    private final int[] columnChoices;

    PopupGallerySort(Activity activity, int orderBy, int columns, int titleRes, int order1Res, int order2Res,
                     int[] columnChoices) {
        super(activity);
        this.orderBy = orderBy;
        this.columns = columns;
        this.titleRes = titleRes;
        this.order1Res = order1Res;
        this.order2Res = order2Res;
        this.columnChoices = columnChoices;
        // A tap outside also dismisses, keeping the current choices.
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_gallery);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP | Gravity.END);
        }

        ((TextView) findViewById(R.id.popup_title)).setText(titleRes);

        RadioButton order1 = findViewById(R.id.popup_order_1);
        RadioButton order2 = findViewById(R.id.popup_order_2);
        order1.setText(order1Res);
        order2.setText(order2Res);
        ((RadioGroup) findViewById(R.id.popup_order)).check(orderBy == 2 ? R.id.popup_order_2 : R.id.popup_order_1);
        ((RadioGroup) findViewById(R.id.popup_order)).setOnCheckedChangeListener((group, id) ->
                orderBy = id == R.id.popup_order_2 ? 2 : 1);

        RadioGroup columnGroup = findViewById(R.id.popup_columns);
        for (int n = 2; n <= 6; n++) {
            View button = findViewById(COLUMN_IDS[n - 2]);
            // The tag carries the count so the listener needs no id-to-count map. Counts not in
            // columnChoices are hidden, e.g. choices {3, 4, 5, 6} hide the 2-column button.
            button.setTag(n);
            boolean offered = false;
            for (int choice : columnChoices) offered |= choice == n;
            button.setVisibility(offered ? View.VISIBLE : View.GONE);
            if (n == columns) columnGroup.check(button.getId());
        }
        // Set after the initial checks, so only user taps change columns.
        columnGroup.setOnCheckedChangeListener((group, id) -> columns = (Integer) group.findViewById(id).getTag());

        findViewById(R.id.popup_ok).setOnClickListener(v -> dismiss());
    }
}
