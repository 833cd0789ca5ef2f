/*
 * The constructor inflates the background and both menus into one holder, plus the content holder.
 * attachToActivity must run before anything else, since only then does the activity's content live
 * in contentHolder. openMenu and closeMenu share one 250 ms animation helper that changes
 * contentHolder's scale and horizontal shift and the menu's alpha, while tracking opened and
 * direction. dispatchTouchEvent sees every touch before the children do, and uses it to detect
 * opening swipes and taps on the content.
 */
package com.lornevel.lib.residemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menus behind the activity: attachToActivity moves the activity's content into this layout,
 * and opening a menu shrinks the content (setScaleValue) and slides it aside to show the left
 * menu (direction 0: the profile, sync status and the menu items) or the right menu (direction 1:
 * the chart and list settings). A horizontal swipe opens a menu (right swipe: left menu), unless
 * it starts on an ignored view; a tap on the shrunken content closes it. Closing squares the
 * main screen's card corners again.
 */
public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private final View background;
    private final View leftMenuView;
    private final View rightMenuView;
    private final LinearLayout leftItems;
    private final FrameLayout contentHolder;
    private View viewActivity;
    private Activity activity;
    private OnMenuListener menuListener;
    private final List<View> ignoredViews = new ArrayList<>();
    private float scaleValue = 0.75f;
    private boolean opened;
    private int direction = DIRECTION_LEFT;
    private float downX, downY;
    private boolean downIgnored, swiped;
    /**
     * Three times the system touch slop, so a swipe must travel well beyond an ordinary drag
     * before a menu opens.
     */
    private final int touchSlop;

    public ResideMenu(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.residemenu, this, true);
        background = findViewById(R.id.residemenu_background);
        FrameLayout menus = findViewById(R.id.residemenu_menus);
        leftMenuView = inflater.inflate(R.layout.residemenu_left, menus, false);
        rightMenuView = inflater.inflate(R.layout.residemenu_right, menus, false);
        menus.addView(leftMenuView);
        menus.addView(rightMenuView);
        leftMenuView.setVisibility(GONE);
        rightMenuView.setVisibility(GONE);
        leftItems = leftMenuView.findViewById(R.id.layout_left_menu);
        contentHolder = findViewById(R.id.residemenu_content);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() * 3;
    }

    /** Moves the activity's content view into this layout and puts this layout in its place. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's first child is taken as the activity content; adding this layout back at
        // index 0 keeps any other decor children above it.
        viewActivity = decor.getChildAt(0);
        decor.removeViewAt(0);
        contentHolder.addView(viewActivity, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBackground(int resId) {
        background.setBackgroundResource(resId);
    }

    public void setAlphaBackground(float alpha) {
        background.setAlpha(alpha);
    }

    public void setMenuListener(OnMenuListener listener) {
        menuListener = listener;
    }

    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public void addMenuItem(ResideMenuItem item) {
        leftItems.addView(item);
    }

    public View getLeftMenuView() {
        return leftMenuView;
    }

    public View getRightMenuView() {
        return rightMenuView;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isDirectionLeft() {
        return direction == DIRECTION_LEFT;
    }

    public void openMenu(int direction) {
        this.direction = direction;
        opened = true;
        leftMenuView.setVisibility(direction == DIRECTION_LEFT ? VISIBLE : GONE);
        rightMenuView.setVisibility(direction == DIRECTION_RIGHT ? VISIBLE : GONE);
        View menu = direction == DIRECTION_LEFT ? leftMenuView : rightMenuView;
        // The menu starts transparent and fades in while the content shrinks and slides.
        menu.setAlpha(0f);
        // The content slides towards the side away from the open menu.
        float shift = getWidth() * 0.55f * (direction == DIRECTION_LEFT ? 1 : -1);
        // Example: on a 1080 px wide layout the content moves 594 px right for the left menu, or
        // 594 px left for the right menu.
        AnimatorSet set = animate(scaleValue, shift, 1f, menu);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The open callback fires only when the animation ends, whereas closeMenu notifies
                // its listener immediately.
                if (menuListener != null) menuListener.openMenu();
            }
        });
        set.start();
    }

    public void closeMenu() {
        // Closing an already closed menu does nothing; openMenu has no such guard and simply
        // starts its animation again.
        if (!opened) return;
        opened = false;
        View menu = isDirectionLeft() ? leftMenuView : rightMenuView;
        AnimatorSet set = animate(1f, 0f, 0f, menu);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Both menus and the background are hidden only after the content is back at full
                // size.
                leftMenuView.setVisibility(GONE);
                rightMenuView.setVisibility(GONE);
                setAlphaBackground(0f);
                // The card corners are reset only when the host activity is a ViviBookActivity.
                if (activity instanceof ViviBookActivity)
                    ((ViviBookActivity) activity).setCardViewRadius(0);
            }
        });
        set.start();
        if (menuListener != null) menuListener.closeMenu();
    }

    private AnimatorSet animate(float scale, float translation, float menuAlpha, View menu) {
        // The background is shown at the start of both opening and closing.
        setAlphaBackground(1f);
        AnimatorSet set = new AnimatorSet();
        // Each animator targets an absolute value from the view's current one, so an animation
        // started midway continues from the current scale and shift.
        set.playTogether(
                ObjectAnimator.ofFloat(contentHolder, "scaleX", scale),
                ObjectAnimator.ofFloat(contentHolder, "scaleY", scale),
                ObjectAnimator.ofFloat(contentHolder, "translationX", translation),
                ObjectAnimator.ofFloat(menu, "alpha", menuAlpha));
        set.setDuration(250);
        return set;
    }

    private boolean inIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View v : ignoredViews) {
            // Compares raw screen coordinates with each view's on-screen rectangle, and skips
            // views that are not shown.
            if (v.isShown() && v.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY()))
                return true;
        }
        return false;
    }

    private boolean onContent(MotionEvent ev) {
        Rect rect = new Rect();
        // getHitRect follows the content's current scale and translation, so the test matches the
        // shrunken, shifted card in this layout's coordinates.
        contentHolder.getHitRect(rect);
        return rect.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downIgnored = inIgnoredView(ev);
                swiped = false;
                // While a menu is open, touches on the content are consumed and never reach the
                // activity's views; touches elsewhere still reach the menu.
                if (opened && onContent(ev)) return true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (opened && onContent(ev)) return true;
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // Example: with a system slop of 8 px the threshold is 24. A move with dx 30 and
                // dy 10 opens a menu, but dx 30 and dy 20 does not, because 30 is not more than
                // 40.
                if (!opened && !downIgnored && !swiped && Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    swiped = true;
                    // Children get a cancel, so a pressed button or scrolling list drops the
                    // gesture that began with the down event.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    // A swipe to the right opens the left menu; a swipe to the left opens the
                    // right menu.
                    openMenu(dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT);
                    return true;
                }
                // After a swipe opens a menu, the rest of that gesture is consumed.
                if (swiped) return true;
                break;
            case MotionEvent.ACTION_UP:
                if (swiped) return true;
                // Lifting a finger on the content closes an open menu.
                if (opened && onContent(ev)) {
                    closeMenu();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
