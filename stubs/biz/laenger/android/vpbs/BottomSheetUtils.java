// Stand-in for biz.laenger.android:vpbs (ViewPager bottom sheet), which no registry here serves.
// A material BottomSheetBehavior drags with the first nested-scrolling child it finds; with a
// ViewPager inside the sheet that is always the first page's list. This keeps nested scrolling
// on only in the shown page and lays the sheet out again on each page change, so the behaviour
// picks the shown page's list.
package biz.laenger.android.vpbs;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    public static void setupViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(viewPager);
            }
        });
        viewPager.post(() -> selectPage(viewPager));
    }

    private static void selectPage(ViewPager viewPager) {
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View page = viewPager.getChildAt(i);
            ViewPager.LayoutParams lp = (ViewPager.LayoutParams) page.getLayoutParams();
            int width = Math.max(1, viewPager.getWidth());
            boolean shown = !lp.isDecor && Math.round((float) page.getLeft() / width) == current;
            setNestedScrolling(page, shown);
        }
        View v = viewPager;
        while (v.getParent() instanceof View) {
            v = (View) v.getParent();
            v.requestLayout();
        }
    }

    private static void setNestedScrolling(View view, boolean enabled) {
        ViewCompat.setNestedScrollingEnabled(view, enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setNestedScrolling(group.getChildAt(i), enabled);
            }
        }
    }
}
