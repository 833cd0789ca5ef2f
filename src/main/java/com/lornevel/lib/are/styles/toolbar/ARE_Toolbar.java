/*
 * Builds a vertical editor toolbar from an inflated layout and wraps each of its eight buttons in
 * a style object. setEditText later hands every style the same AREditText. A separate call to
 * bindAreToolbar attaches an external color palette, a font size panel and a seek bar. It wires
 * the palette to the font color style and the seek bar to the font size style. The panel methods
 * slide these external views in and out, so bindAreToolbar must run before them.
 */
package com.lornevel.lib.are.styles.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.are.colorpicker.ColorPickerView;
import com.lornevel.lib.are.styles.ARE_Bold;
import com.lornevel.lib.are.styles.ARE_FontColor;
import com.lornevel.lib.are.styles.ARE_FontSize;
import com.lornevel.lib.are.styles.ARE_Italic;
import com.lornevel.lib.are.styles.ARE_Redo;
import com.lornevel.lib.are.styles.ARE_Strikethrough;
import com.lornevel.lib.are.styles.ARE_Underline;
import com.lornevel.lib.are.styles.ARE_Undo;
import com.lornevel.lib.are.styles.IARE_Style;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.List;

public class ARE_Toolbar extends LinearLayout {
    /**
     * Held as an Activity because the constructor casts the given context to one; used for
     * inflating and for loading animations, colors and drawables.
     */
    private Activity mContext;
    private AREditText mEditText;
    /**
     * Holds only the six formatting styles; undo and redo are built and bound but left out of this
     * list.
     */
    private ArrayList<IARE_Style> mStylesList = new ArrayList<>();

    private ImageView mUndoImageView;
    private ImageView mRedoImageView;
    private ImageView mBoldImageView;
    private ImageView mItalicImageView;
    private ImageView mUnderlineImageView;
    private ImageView mStrikethroughImageView;
    private ImageView mFontColorImageView;
    private ImageView mFontSizeImageView;

    /**
     * These three panel views stay null until bindAreToolbar supplies them.
     */
    private ColorPickerView mColorPalette;
    private View mFontSizePicker;
    private IndicatorSeekBar mFontSizeSeekBar;

    private ARE_Undo mUndoStyle;
    private ARE_Redo mRedoStyle;
    private ARE_Bold mBoldStyle;
    private ARE_Italic mItalicStyle;
    private ARE_Underline mUnderlineStyle;
    private ARE_Strikethrough mStrikethroughStyle;
    private ARE_FontColor mFontColorStyle;
    private ARE_FontSize mFontSizeStyle;

    public ARE_Toolbar(Context context) {
        this(context, null);
    }

    public ARE_Toolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context passed here must be an Activity, or the cast throws a ClassCastException before
     * any view is built.
     */
    public ARE_Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = (Activity) context;
        init();
    }

    private void init() {
        // Inflating with attachToRoot true puts the layout's children under this toolbar, so
        // findViewById in initViews can reach them; initStyles must follow initViews because each
        // style takes its button.
        LayoutInflater.from(mContext).inflate(getLayoutId(), this, true);
        setOrientation(LinearLayout.VERTICAL);
        initViews();
        initStyles();
    }

    private void initViews() {
        mUndoImageView = findViewById(R.id.editor_undo);

        mRedoImageView = findViewById(R.id.editor_redo);

        mBoldImageView = findViewById(R.id.editor_bold);

        mItalicImageView = findViewById(R.id.editor_italic);

        mUnderlineImageView = findViewById(R.id.editor_underline);

        mStrikethroughImageView = findViewById(R.id.editor_strikethrough);

        mFontSizeImageView = findViewById(R.id.editor_font_size);

        mFontColorImageView = findViewById(R.id.editor_txt_color);
    }

    private void initStyles() {
        mUndoStyle = new ARE_Undo(mUndoImageView);
        mRedoStyle = new ARE_Redo(mRedoImageView);
        mBoldStyle = new ARE_Bold(mBoldImageView);
        mItalicStyle = new ARE_Italic(mItalicImageView);
        mUnderlineStyle = new ARE_Underline(mUnderlineImageView);
        mStrikethroughStyle = new ARE_Strikethrough(mStrikethroughImageView);
        // Unlike the six styles above, these two also receive this toolbar instance.
        mFontSizeStyle = new ARE_FontSize(mFontSizeImageView, this);
        mFontColorStyle = new ARE_FontColor(mFontColorImageView, this);
        mStylesList.add(mBoldStyle);
        mStylesList.add(mItalicStyle);
        mStylesList.add(mUnderlineStyle);
        mStylesList.add(mStrikethroughStyle);
        mStylesList.add(mFontSizeStyle);
        mStylesList.add(mFontColorStyle);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Points all eight styles at the given editor, undo and redo included; calling it again
     * retargets the whole toolbar.
     */
    public void setEditText(AREditText editText) {
        mEditText = editText;
        bindToolbar();
    }

    private void bindToolbar() {
        mUndoStyle.setEditText(mEditText);
        mRedoStyle.setEditText(mEditText);
        mBoldStyle.setEditText(mEditText);
        mItalicStyle.setEditText(mEditText);
        mUnderlineStyle.setEditText(mEditText);
        mStrikethroughStyle.setEditText(mEditText);
        mFontSizeStyle.setEditText(mEditText);
        mFontColorStyle.setEditText(mEditText);
    }

    /**
     * Must run before the palette, picker and seek bar methods below, which dereference these
     * fields; it also seeds the seek bar from the saved font size.
     */
    public void bindAreToolbar(ColorPickerView mColorPalette, View mFontSizePicker, IndicatorSeekBar mFontSizeSeekBar) {
        this.mColorPalette = mColorPalette;
        this.mFontSizePicker = mFontSizePicker;
        this.mFontSizeSeekBar = mFontSizeSeekBar;
        setColorPickerListener();
        setFontSizeListener();
    }

    public AREditText getEditText() {
        return mEditText;
    }
    public ARE_Bold getBoldStyle() {
        return mBoldStyle;
    }
    public ARE_Italic getItalicStyle(){
        return mItalicStyle;
    }
    public ARE_Underline getUnderlineStyle(){
        return mUnderlineStyle;
    }
    public ARE_Strikethrough getStrikethroughStyle(){
        return mStrikethroughStyle;
    }
    public ARE_FontColor getFontColorStyle(){
        return mFontColorStyle;
    }
    /**
     * Returns the live list, so a caller that modifies it changes what this toolbar holds.
     */
    public List<IARE_Style> getStylesList() {
        return mStylesList;
    }

    /**
     * Acts only when the font color button is checked: it unchecks the button and slides the
     * palette down; otherwise the palette is left as it is.
     */
    public void hideColorPalette() {
        if (mFontColorStyle.getFontColorChecked()) {
            mFontColorStyle.unCheckedImageView();
            toggleColorPalette(false);
        }
    }

    public void toggleColorPalette(boolean open) {

        // Opening makes the view visible and then plays the slide-up animation; closing sets it
        // GONE first and still starts the slide-down animation on it.
        if (open) {
            mColorPalette.setVisibility(View.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_pager);
            mColorPalette.startAnimation(mAnimation);
        } else {
            mColorPalette.setVisibility(View.GONE);
            Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_pager);
            mColorPalette.startAnimation(mAnimation);
        }
    }

    public void setColorPickerListener() {
        // Palette selections go straight to the font color style's listener, so the toolbar itself
        // never handles the chosen colors.
        mColorPalette.setColorPickerListener(mFontColorStyle.getColorPickerListener());
    }

    /**
     * Mirrors hideColorPalette for the font size button and its panel.
     */
    public void hideFontSizePicker() {
        if (mFontSizeStyle.getFontSizeChecked()) {
            mFontSizeStyle.unCheckedImageView();
            toggleFontSizePicker(false);
        }
    }

    public void toggleFontSizePicker(boolean open) {

        if (open) {
            mFontSizePicker.setVisibility(View.VISIBLE);
            Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_up_pager);
            mFontSizePicker.startAnimation(mAnimation);
        } else {
            mFontSizePicker.setVisibility(View.GONE);
            Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.slide_down_pager);
            mFontSizePicker.startAnimation(mAnimation);
        }
    }

    private void setFontSizeListener() {
        // The saved note font size, or the default when none is stored, sets the starting position
        // and is the reference for the default check below; being final lets the listener capture
        // it.
        final int fontSize = Utils.pref.getInt("note_font", Utils.DEFAULT_FONT_SIZE);
        mFontSizeSeekBar.setProgress(fontSize);
        mFontSizeSeekBar.thumbColor(ContextCompat.getColor(mContext, com.jaygoo.widget.R.color.colorPrimary));
        // Seek range spans about a third below and above the saved note font size
        mFontSizeSeekBar.setMax((float) Math.round(1.33 * fontSize));
        // With a saved size of 18, the maximum set above is round(23.94) = 24 and this minimum is
        // round(12.06) = 12.
        mFontSizeSeekBar.setMin((float) Math.round(0.67 * fontSize));
        mFontSizeSeekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // A progress equal to the saved size counts as the default; the style is told so,
                // and the thumb shows the pink drawable there and the primary drawable at any
                // other size.
                boolean isDefault = seekParams.progress == fontSize;
                mFontSizeStyle.onFontSizeChange(seekParams.progress, isDefault);
                mFontSizeSeekBar.setThumbDrawable(ContextCompat.getDrawable(mContext, isDefault? R.drawable.seekbar_thumb_pink : R.drawable.seekbar_thumb_primary));
            }
            // Touch start and stop need no handling, because every size change already arrives
            // through onSeeking.
            @Override public void onStartTrackingTouch(IndicatorSeekBar seekBar) {}
            @Override public void onStopTrackingTouch(IndicatorSeekBar seekBar) {}
        });
    }

    /**
     * These three delegate straight to the palette, so they also need bindAreToolbar to have run
     * first.
     */
    public void setColorPaletteColor(int textColor) {
        mColorPalette.setColor(textColor);
    }
    public void setCheckedBlackColor() { mColorPalette.setCheckedBlackColor(); }
    public void setBlackColor(int textColor) { mColorPalette.setBlackColor(textColor); }

    /**
     * Enables or disables only the seek bar; the font size button and the panel's visibility are
     * untouched.
     */
    public void setFontSizeEnabled(boolean enabled) {
        mFontSizeSeekBar.setEnabled(enabled);
    }

    /**
     * Layout inflated by init; it must contain every button id looked up in initViews.
     */
    private int getLayoutId() {
        return R.layout.vivi_editor_bar;
    }

}
