package com.lornevel.utils;

import android.content.Context;
import android.view.View;

/**
 * An empty, see-through view laid over the whole screen (added with addContentView) that tells
 * when the soft keyboard comes up or goes away: the window shrinks by more than a quarter of the
 * screen height when it shows and grows back when it hides. It takes no touches.
 */
public class SoftKeyboardDetector extends View {

    public interface OnShownKeyboard {
        void onShowSoftKeyboard();
    }

    public interface OnHiddenKeyboard {
        void onHiddenSoftKeyboard();
    }

    private OnShownKeyboard onShownKeyboard;
    private OnHiddenKeyboard onHiddenKeyboard;
    private int fullHeight;
    private boolean shown;

    public SoftKeyboardDetector(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
    }

    public void setOnShownKeyboard(OnShownKeyboard listener) {
        onShownKeyboard = listener;
    }

    public void setOnHiddenKeyboard(OnHiddenKeyboard listener) {
        onHiddenKeyboard = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h > fullHeight) {
            // first layout, rotation or a taller window: the height without a keyboard
            fullHeight = h;
        }
        int threshold = getResources().getDisplayMetrics().heightPixels / 4;
        boolean keyboard = fullHeight - h > threshold;
        if (keyboard != shown) {
            shown = keyboard;
            if (keyboard && onShownKeyboard != null) {
                onShownKeyboard.onShowSoftKeyboard();
            } else if (!keyboard && onHiddenKeyboard != null) {
                onHiddenKeyboard.onHiddenSoftKeyboard();
            }
        }
    }
}
