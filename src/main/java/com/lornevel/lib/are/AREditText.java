package com.lornevel.lib.are;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.lornevel.lib.are.parser.Html;
import com.lornevel.lib.are.styles.ARE_ABS_Style;
import com.lornevel.lib.are.styles.IARE_Style;
import com.lornevel.lib.are.styles.toolbar.ARE_Toolbar;

import java.util.ArrayList;

/**
 * The rich text field: the toolbar's styles act on it, text typed while a style is on gets that
 * style, and the content is read and written as HTML. Edits made with focus are kept for undo
 * and redo.
 */
public class AREditText extends AppCompatEditText {
    private static final int MAX_HISTORY = 50;
    /** Off between stopMonitor and startMonitor: programmatic text is taken as it is. */
    private static boolean sMonitoring = true;

    private ARE_Toolbar mToolbar;
    private final ArrayList<State> mUndo = new ArrayList<>();
    private final ArrayList<State> mRedo = new ArrayList<>();
    private boolean mRestoring;
    private boolean mInTextChange;

    private static class State {
        final CharSequence text;
        final int start, end;

        State(CharSequence text, int start, int end) {
            this.text = new SpannableStringBuilder(text);
            this.start = start;
            this.end = end;
        }
    }

    public AREditText(Context context) {
        this(context, null);
    }

    public AREditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AREditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(new TextWatcher() {
            int start, count;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mInTextChange = true;
                if (isRecording()) saveUndoState();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.start = start;
                this.count = count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                mInTextChange = false;
                if (count > 0 && isRecording() && mToolbar != null && mToolbar.getEditText() == AREditText.this) {
                    for (IARE_Style style : mToolbar.getStylesList()) {
                        style.applyStyle(s, start, Math.min(start + count, s.length()));
                    }
                }
            }
        });
    }

    private boolean isRecording() {
        return sMonitoring && !mRestoring && hasFocus();
    }

    public void setFixedToolbar(ARE_Toolbar toolbar) {
        mToolbar = toolbar;
        updateStyles();
    }

    public void startMonitor() {
        sMonitoring = true;
    }

    public void stopMonitor() {
        sMonitoring = false;
    }

    /** The content as HTML (IME composing marks left out). */
    public String getHtml() {
        SpannableStringBuilder text = new SpannableStringBuilder(getEditableText());
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if ((text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) text.removeSpan(span);
        }
        return Html.toHtml(text);
    }

    /** Replaces the content with the given HTML; the undo history starts again from here. */
    public void fromHtml(String html) {
        Html.sContext = getContext();
        mRestoring = true;
        setText(Html.fromHtml(html));
        mRestoring = false;
        mUndo.clear();
        mRedo.clear();
    }

    /** Remembers the content before a change (called by the styles before they change spans). */
    public void saveUndoState() {
        if (mRestoring) return;
        mUndo.add(new State(getEditableText(), getSelectionStart(), getSelectionEnd()));
        if (mUndo.size() > MAX_HISTORY) mUndo.remove(0);
        mRedo.clear();
    }

    public boolean undo() {
        return step(mUndo, mRedo);
    }

    public boolean redo() {
        return step(mRedo, mUndo);
    }

    private boolean step(ArrayList<State> from, ArrayList<State> to) {
        if (from.isEmpty()) return false;
        State state = from.remove(from.size() - 1);
        to.add(new State(getEditableText(), getSelectionStart(), getSelectionEnd()));
        mRestoring = true;
        setText(state.text);
        int len = length();
        setSelection(Math.min(state.start, len), Math.min(state.end, len));
        mRestoring = false;
        updateStyles();
        return true;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (!mInTextChange && !mRestoring) updateStyles();
    }

    /** Shows on the toolbar's buttons the styles found at the cursor or over the selection. */
    private void updateStyles() {
        if (mToolbar == null || mToolbar.getEditText() != this || getText() == null) return;
        for (IARE_Style style : mToolbar.getStylesList()) {
            if (style instanceof ARE_ABS_Style) {
                ((ARE_ABS_Style) style).updateCheckStatus(getEditableText(), getSelectionStart(), getSelectionEnd());
            }
        }
    }
}
