/*
 * Builds a bare activity that holds an AREditText and an ARE_Toolbar wired to a ColorPickerView,
 * then reads every check back through getHtml(), the string that is stored. The toolbar and the
 * editor are bound to each other with setEditText and setFixedToolbar. Toolbar buttons therefore
 * act on the editor's selection, and the cursor position updates the buttons' selected state.
 */
package com.lornevel.lib.are;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lornevel.lib.are.colorpicker.ColorPickerView;
import com.lornevel.lib.are.styles.toolbar.ARE_Toolbar;
import com.lornevel.vivibook.R;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** RTE-1: the format toolbar acting on an editor, read back as the HTML that is stored. */
@RunWith(RobolectricTestRunner.class)
public class AREditTextTest {
    private ARE_Toolbar toolbar;
    private ColorPickerView palette;
    private AREditText edit;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        toolbar = new ARE_Toolbar(activity);
        palette = new ColorPickerView(activity);
        // The FrameLayout and IndicatorSeekBar passed here are never examined by these tests.
        toolbar.bindAreToolbar(palette, new FrameLayout(activity), new IndicatorSeekBar(activity));
        edit = new AREditText(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(edit);
        root.addView(toolbar);
        activity.setContentView(root);
        edit.requestFocus();
        toolbar.setEditText(edit);
        edit.setFixedToolbar(toolbar);
        edit.setText("hello world");
    }

    private void click(int id) {
        toolbar.findViewById(id).performClick();
    }

    @Test
    public void boldAndItalicOnSelectionAndTypingComeBackAsHtmlAndUndoTakesTheLastBack() {
        // Selects "hello", characters 0 to 5.
        edit.setSelection(0, 5);
        click(R.id.editor_bold);
        click(R.id.editor_italic);
        String html = edit.getHtml();
        // Either nesting order of the bold and italic tags is accepted.
        assertTrue(html, html.matches("(<b><i>|<i><b>)hello(</i></b>|</b></i>) world"));

        click(R.id.editor_undo);
        // Undo removes only the italic step, the last one applied.
        assertEquals("<b>hello</b> world", edit.getHtml());
        click(R.id.editor_redo);
        assertTrue(edit.getHtml().contains("<i>"));

        // With the cursor after the bold word, bold stays on for the text typed next.
        edit.setSelection(5);
        assertTrue(toolbar.findViewById(R.id.editor_bold).isSelected());
        // "!" is inserted straight into the Editable at the cursor. It must be styled like the
        // bold text before it.
        edit.getText().insert(5, "!");
        assertTrue(edit.getHtml(), edit.getHtml().contains("hello!</"));
    }

    @Test
    public void paletteColourLandsAsColourSpanOnTheSelection() {
        click(R.id.editor_txt_color);
        // The palette is laid out 1300 px wide. Thirteen swatches give 100 px each, so x = 150
        // lands in the second swatch.
        palette.layout(0, 0, 1300, 100);
        edit.setSelection(6, 11);
        // A single ACTION_UP, with the same down time and event time, is enough to pick the
        // swatch.
        long t = SystemClock.uptimeMillis();
        // The second swatch of thirteen is red (#F44336).
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, 50, 0));
        // The colour span covers only "world", characters 6 to 11.
        assertEquals("hello <span style=\"color:#F44336;\">world</span>", edit.getHtml());
    }
}
