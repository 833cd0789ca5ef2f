/*
 * Lets the user choose a background color and a pattern on two swipeable pages, then reports the
 * choice after the dialog closes. Each page is a table of ImageView swatches whose tags hold the
 * value they stand for. The swatch matching the current value starts selected, and a tap moves the
 * selection and stores that swatch's tag in sBgColor or sPattern. The cancel button only
 * dismisses, while the confirm button also sets isOK when either value differs from the one passed
 * in. After dismissal, callers read the chosen values, isOK and the last shown tab through the
 * getters.
 */
package com.lornevel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.flyco.tablayout.SlidingTabLayout;

public class ColorPickerDialog extends Dialog {
    private Context context;
    private String oldBgColor, oldPattern;
    private String sBgColor, sPattern;
    /**
     * True only after confirming with at least one value changed; cancelling, or closing any other
     * way, leaves it false.
     */
    private boolean isOK;
    /**
     * Holds the page to open first, then is updated on every page change so the caller can reopen
     * the dialog on the same tab.
     */
    private int tabPosition;

    public ColorPickerDialog(Context context, String oldBgColor, String oldPattern, int tabPosition) {
        super(context, R.style.Dialog);

        this.context = context;
        // The old and chosen values start equal, so confirming without a change, or after changing
        // a value and changing it back, leaves isOK false.
        this.oldBgColor = this.sBgColor = oldBgColor;
        this.oldPattern = this.sPattern = oldPattern;
        this.tabPosition = tabPosition;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_picker_pager);

        initUI();
        setClickListener();
    }

    /**
     * The two titles map to the color page at position 0 and the pattern page at position 1; the
     * adapter also listens for page changes so it can keep tabPosition up to date.
     */
    private void initUI() {
        SlidingTabLayout slidingTabLayout = findViewById(R.id.dialog_picker_tab);
        ViewPager viewPager = findViewById(R.id.dialog_picker_pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(context);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        slidingTabLayout.setViewPager(viewPager, new String[]{
                context.getString(R.string.menu_02),
                context.getString(R.string.deco_006)});
        // Jumps to the requested tab without animation; ViewPager clamps values outside 0 to 1
        // into that range.
        viewPager.setCurrentItem(tabPosition, false);
    }

    private class TabPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        private LayoutInflater mInflater;

        private TabPagerAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        /**
         * Only positions 0 and 1 exist, matching getCount; each page is inflated fresh, and its
         * swatch table is wired before the page is added.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;

            switch (position) {
                case 0:
                    view = mInflater.inflate(R.layout.dialog_picker_color, null);
                    setupColorPicker(view);
                    break;
                case 1:
                    view = mInflater.inflate(R.layout.dialog_picker_pattern, null);
                    setupPatternPicker(view);
                    break;
            }

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Records the visible page so that tabPosition() returns the tab the user left open.
         */
        @Override
        public void onPageSelected(int position) {
            tabPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Rows are the table's TableRow children and swatches are their ImageView children, while any
     * other children are skipped. Every ImageView needs a tag, whose string form is the color
     * value it stands for.
     */
    private void setupColorPicker(View view) {
        final TableLayout tableLayout = view.findViewById(R.id.color_table);

        // Select the first swatch matching the current color
        rows:
        for(int row = 0; row < tableLayout.getChildCount(); row++) {
            View rowView = tableLayout.getChildAt(row);

            if (rowView instanceof TableRow) {
                TableRow tableRow = (TableRow) rowView;

                for (int col = 0; col < tableRow.getChildCount(); col++) {
                    View colView = tableRow.getChildAt(col);

                    if (colView instanceof ImageView) {
                        ImageView imageView = (ImageView) colView;

                        // The labelled break leaves both loops at the first match, so only one
                        // swatch starts selected even if two tags are equal; if nothing matches,
                        // no swatch is selected.
                        if (imageView.getTag().toString().equals(sBgColor)) {
                            imageView.setSelected(true);
                            break rows;
                        }
                    }
                }
            }
        }

        // A second pass attaches a listener to every swatch, whether or not it matched.
        for(int row = 0; row < tableLayout.getChildCount(); row++) {
            View rowView = tableLayout.getChildAt(row);

            if (rowView instanceof TableRow) {
                TableRow tableRow = (TableRow) rowView;

                for (int col = 0; col < tableRow.getChildCount(); col++) {
                    View colView = tableRow.getChildAt(col);

                    if (colView instanceof ImageView) {
                        ImageView imageView = (ImageView) colView;

                        // Clears the selected flag across the whole color table before selecting
                        // the tapped swatch, so exactly one color ends up marked and the pattern
                        // table is left alone.
                        imageView.setOnClickListener(v -> {
                            Utils.playAnimateButton(v);

                            for(int y = 0; y < tableLayout.getChildCount(); y++) {
                                View rView = tableLayout.getChildAt(y);

                                if (rView instanceof TableRow) {
                                    TableRow trow = (TableRow) rView;

                                    for (int x = 0; x < trow.getChildCount(); x++) {
                                        View cView = trow.getChildAt(x);

                                        if (cView instanceof ImageView) {
                                            ImageView view1 = (ImageView) cView;

                                            if (view1.isSelected()) view1.setSelected(false);
                                        }
                                    }
                                }
                            }

                            ImageView imageView1 = (ImageView) v;
                            imageView1.setSelected(true);

                            // The tapped swatch's tag becomes the new color; on confirm it counts
                            // as a change only if it differs from oldBgColor.
                            sBgColor = imageView1.getTag().toString();
                        });
                    }
                }
            }
        }
    }

    /**
     * Works like the color picker but on the pattern table: tags hold pattern values, and taps
     * write sPattern.
     */
    private void setupPatternPicker(View view) {
        final TableLayout tableLayout = view.findViewById(R.id.pattern_table);

        // Select the first swatch matching the current pattern
        rows:
        for(int row = 0; row < tableLayout.getChildCount(); row++) {
            View rowView = tableLayout.getChildAt(row);

            if (rowView instanceof TableRow) {
                TableRow tableRow = (TableRow) rowView;

                for (int col = 0; col < tableRow.getChildCount(); col++) {
                    View colView = tableRow.getChildAt(col);

                    if (colView instanceof ImageView) {
                        ImageView imageView = (ImageView) colView;

                        // If no tag matches the current pattern, nothing starts selected and
                        // sPattern keeps its passed-in value until a tap.
                        if (imageView.getTag().toString().equals(sPattern)) {
                            imageView.setSelected(true);
                            break rows;
                        }
                    }
                }
            }
        }

        for(int row = 0; row < tableLayout.getChildCount(); row++) {
            View rowView = tableLayout.getChildAt(row);

            if (rowView instanceof TableRow) {
                TableRow tableRow = (TableRow) rowView;

                for (int col = 0; col < tableRow.getChildCount(); col++) {
                    View colView = tableRow.getChildAt(col);

                    if (colView instanceof ImageView) {
                        ImageView imageView = (ImageView) colView;

                        // Keeps a single selection within the pattern table only, independent of
                        // the color choice.
                        imageView.setOnClickListener(v -> {
                            Utils.playAnimateButton(v);

                            for(int y = 0; y < tableLayout.getChildCount(); y++) {
                                View rView = tableLayout.getChildAt(y);

                                if (rView instanceof TableRow) {
                                    TableRow trow = (TableRow) rView;

                                    for (int x = 0; x < trow.getChildCount(); x++) {
                                        View cView = trow.getChildAt(x);

                                        if (cView instanceof ImageView) {
                                            ImageView view1 = (ImageView) cView;

                                            if (view1.isSelected()) view1.setSelected(false);
                                        }
                                    }
                                }
                            }

                            ImageView imageView1 = (ImageView) v;
                            imageView1.setSelected(true);

                            sPattern = imageView1.getTag().toString();
                        });
                    }
                }
            }
        }
    }

    /**
     * Both buttons close the dialog, but only the positive one can set isOK.
     */
    private void setClickListener() {
        TextView negative = findViewById(R.id.negative);
        TextView positive = findViewById(R.id.positive);

        negative.setOnClickListener(v -> {
            dismiss();
        });

        positive.setOnClickListener(v -> {
            // Compares by content with the values passed in, so oldBgColor and oldPattern must be
            // non-null; for example, an old color a with chosen b and an unchanged pattern sets
            // isOK.
            if (!oldBgColor.equals(sBgColor) || !oldPattern.equals(sPattern)) {
                isOK = true;
            }

            dismiss();
        });
    }

    /**
     * Before any tap, these getters return the values passed to the constructor.
     */
    public String sBgColor() {
        return sBgColor;
    }

    public String sPattern() {
        return sPattern;
    }

    public boolean isOK() {
        return isOK;
    }

    public int tabPosition() {
        return tabPosition;
    }
}
