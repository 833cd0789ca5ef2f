/*
 * Runs a vertical, scrollable diary editor. It holds a title header at child 0 and, below it, body
 * blocks in a DragLinearLayout: tagged text cards, bare text fields, image blocks that inflate a
 * numbered template with one or two photos and a caption, and an empty-state view. Block buttons
 * record their index in currentIndex before calling back into ViviAddActivity, and the activity's
 * later replace or update call rebuilds the block at that index. buildEditData writes the body as
 * a delimited string, and restoreDecoData/addItemAtIndexR parse it back. The name lists
 * insertImages, editImages and saveImages decide which photo files the delete methods remove.
 * setActivity and setAREToolbar must be called before any field gains focus or a button is tapped,
 * because the focus listeners and handlers use both.
 */
package com.lornevel.lib.richeditor;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.diary.BottomEditColorSheet;
import com.lornevel.diary.ViviAddActivity;
import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.are.events.CustomMovementMethod;
import com.lornevel.lib.are.spans.AreUrlSpan;
import com.lornevel.lib.are.styles.toolbar.ARE_Toolbar;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.draglinearlayout.DragLinearLayout;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.lib.textspan.RoundedBackgroundSpan;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lornevel.utils.DateUtils.formatDateTime;
import static com.lornevel.utils.HtmlUtils.fromHtml;
import static com.lornevel.utils.PathUtils.DIRECTORY_PHOTO;
import static com.lornevel.utils.Utils.HEX_BLACK_01;
import static com.lornevel.utils.Utils.HEX_ORANGE200;
import static com.lornevel.utils.Utils.isEmpty;
import static com.lornevel.utils.Utils.pref;
import static com.lornevel.utils.Utils.savePrefs;

public class RichTextEditor extends NestedScrollView {

    /**
     * Angles in degrees, passed to getTanWithBottomBase and getTanWithRightBase to size the slant
     * offsets between stacked or side-by-side photos and beside captions.
     */
    private static final int HORIZONTAL_ANGLE = 8;
    private static final int VERTICAL_ANGLE = 82;
    /**
     * Converted to pixels once, when the class is initialised.
     */
    private static final int PADDING_16 = Utils.dp2px(16);
    private static final int PADDING_10 = Utils.dp2px(10);

    private LayoutInflater inflater;

    /**
     * Child 0 is the title header added by the constructor, so every body loop starts at index 1
     * to skip it.
     */
    private DragLinearLayout allLayout;

    /**
     * The field that links, selection calls and insert positions act on. Each focus listener
     * updates it, and addHeaderView sets it to the title, so it is non-null from construction on.
     */
    private AREditText lastFocusEdit;
    /**
     * Kept as a field so code can detach it with setLayoutTransition(null) for an instant change
     * and reattach it afterwards, and so removeChildView can check whether an animation is
     * running.
     */
    private LayoutTransition mTransitioner;

    private Activity activity;
    private ARE_Toolbar editorBar;

    /**
     * Mirrors the last value sent to slantVisibility, so the activity is called only when the
     * scroll position crosses the threshold, not on every scroll event.
     */
    public boolean mIsSlantVisible = true;

    /**
     * removedViewIndex is the index of the last view removed through removeChildView, read by
     * mergeEditText once the removal animation ends. lastImageIndex is where the last image block
     * was added; nextInsertImage puts the next image of a batch directly after it.
     */
    private int removedViewIndex = 0, lastImageIndex = 1;
    /**
     * Index of the image block whose caption gets focus after a batch of images has been added.
     */
    private int focusViewIndex = 1;
    /**
     * Index of the block whose button was tapped last. replaceLayout, replaceImage,
     * updateEditColor and insertEditViewImage act on the child at this index.
     */
    private int currentIndex = 0;
    /**
     * Cursor into imageArray while a batch of photos is added one block at a time.
     */
    private int imageIndex = 0;
    private ArrayList<String> imageArray = new ArrayList<>();

    /**
     * editImages holds the photo names found in restored data. insertImages receives every photo
     * name passed to an image block build, including rebuilds and restores. saveImages holds the
     * names written by the last buildEditData.
     */
    public ArrayList<String> editImages = new ArrayList<>();
    public ArrayList<String> insertImages = new ArrayList<>();
    public ArrayList<String> saveImages = new ArrayList<>();

    /**
     * Field initialisers run before the constructor body, so addHeaderView already sees this
     * typeface.
     */
    public Typeface typeface = defaultTypeface();

    public RichTextEditor(Context context) {
        this(context, null);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The saved font size goes into the shared Utils.fontSize, which every field created later
     * reads. The layout gets its transition before it is attached, and the header is added before
     * the empty view, so they land at index 0 and 1.
     */
    public RichTextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 폰트 크기
        Utils.fontSize = Utils.pref.getInt("note_font", Utils.DEFAULT_FONT_SIZE);

        inflater = LayoutInflater.from(context);

        // Lets allLayout's MATCH_PARENT height stretch to the viewport, so the empty view can fill
        // the space under the title.
        setFillViewport(true);

        allLayout = new DragLinearLayout(context);
        allLayout.setOrientation(LinearLayout.VERTICAL);
        allLayout.setPadding(0, 0, 0, PADDING_16);
        allLayout.setContainerScrollView(this);
        setupLayoutTransitions();

        // The listener casts getContext() to ViviAddActivity, so the editor must be hosted by that
        // activity from the first scroll on.
        scrollChangeListener();

        addView(allLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addHeaderView();
        addEmptyView();
    }

    /**
     * Animates adds and removals for 300 ms. When a removal has fully settled, it calls
     * mergeEditText to join or refocus the fields around the gap.
     */
    private void setupLayoutTransitions() {
        // 뷰가 삭제되는 전환이 끝나면 인접한 EDITTEXT 를 병합한다
        mTransitioner = new LayoutTransition();

        allLayout.setLayoutTransition(mTransitioner);
        mTransitioner.addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {

            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // endTransition fires for each animated view. Acting only when nothing is still
                // running and the type is CHANGE_DISAPPEARING means the merge runs after siblings
                // have moved into place, with removedViewIndex pointing at the gap.
                if (!transition.isRunning() && transitionType == LayoutTransition.CHANGE_DISAPPEARING) {
                    mergeEditText();
                }
            }
        });
        mTransitioner.setDuration(300);
    }

    /**
     * Hides the activity's slant view once scrollY reaches Utils.SCROLL_TO_SHOW and shows it again
     * below that. For example, scrolling from 0 past the threshold calls slantVisibility(false)
     * once, and further scrolling calls nothing until the position drops back.
     */
    public void scrollChangeListener() {
        setOnScrollChangeListener((OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY >= Utils.SCROLL_TO_SHOW) {
                if (mIsSlantVisible) {
                    ((ViviAddActivity) getContext()).slantVisibility(false);
                    mIsSlantVisible = false;
                }
            } else {
                if(!mIsSlantVisible) {
                    ((ViviAddActivity) getContext()).slantVisibility(true);
                    mIsSlantVisible = true;
                }
            }
        });
    }

    /**
     * Builds the title field, tagged "〔hed〕". When it has focus, the toolbar edits it with font
     * size disabled and passes 0 to setBlackColor, while captions pass their template number.
     */
    private void addHeaderView() {
        // Inflated without a parent, so the layout params come from the addView call.
        FrameLayout headerView = (FrameLayout) inflater.inflate(R.layout.vivi_add_header, null);
        headerView.setTag("〔hed〕");

        final AREditText editText = headerView.findViewById(R.id.memo_title);
        editText.setTypeface(typeface);
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                lastFocusEdit = (AREditText) view;
                editorBar.setEditText(editText);
                editText.setFixedToolbar(editorBar);
                editorBar.getFontColorStyle().setBlackColor(0);
                editorBar.setFontSizeEnabled(false);
            }
        });

        lastFocusEdit = editText;
        allLayout.addView(headerView);
    }

    /**
     * MATCH_PARENT height together with fillViewport makes the empty view fill the remaining
     * screen below the title.
     */
    public void addEmptyView() {
        LinearLayout.LayoutParams emptyParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 빈 화면 뷰를 추가한다
        View emptyView = createEmptyView();
        allLayout.addView(emptyView, emptyParam);
    }

    /**
     * The two buttons call the activity set by setActivity, so tapping them before setActivity
     * would fail on a null cast target.
     */
    private View createEmptyView() {
        LinearLayout emptyView = (LinearLayout) inflater.inflate(R.layout.deco_add_empty, null);
        emptyView.setTag("〔emp〕");

        TextView addPhotoButton = emptyView.findViewById(R.id.action_textView1);
        TextView addTextButton = emptyView.findViewById(R.id.action_textView2);

        addPhotoButton.setOnClickListener(view -> ((ViviAddActivity) activity).AddPhoto());
        addTextButton.setOnClickListener(view -> ((ViviAddActivity) activity).AddEditText());

        return emptyView;
    }

    private void showEmptyView() {
        int count = allLayout.getChildCount();
        // A count of 1 or less means only the title is left, so the empty view is added back.
        if (count <= 1) {
            addEmptyView();
        }
    }

    /**
     * Searches bottom-up and stops at index 1, removing only the first "〔emp〕" view it finds.
     * Because removal goes through removeChildView, it is skipped while a transition runs and it
     * updates removedViewIndex.
     */
    public void removeEmptyView() {
        // 뒤에서부터 빈 화면 뷰를 찾아 삭제한다
        for (int i = allLayout.getChildCount() - 1; i >= 1; i--) {
            View child = allLayout.getChildAt(i);
            if (child instanceof LinearLayout && child.getTag().equals("〔emp〕")) {
                removeChildView(child);
                break;
            }
        }
    }

    /**
     * Appends a bare field at the end of the layout. With result true, it also becomes
     * lastFocusEdit, which is the target of later inserts and link calls.
     */
    public void addFirstEdit(boolean result) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 메모의 글씨 입력 창 최초 위치를 지정한다
        AREditText areEditText = createEditText();
        allLayout.addView(areEditText, params);

        // 조건이 맞으면 최종 포커스 EDITTEXT 를 맨처음 값으로 저장한다
        if (result) lastFocusEdit = areEditText;
    }

    /**
     * Bare text field with no tag. Its font size is read from Utils.fontSize when it is created,
     * so later size changes do not resize it.
     */
    private AREditText createEditText() {
        AREditText areEditText = (AREditText) inflater.inflate(R.layout.deco_add_edittext, null);
        areEditText.setTypeface(typeface);
        areEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        areEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                AREditText editText = (AREditText) view;
                lastFocusEdit = editText;
                editorBar.setEditText(lastFocusEdit);
                lastFocusEdit.setFixedToolbar(editorBar);
                editorBar.getFontColorStyle().setBlackColor(0);
                editorBar.setFontSizeEnabled(true);
            }
        });
        return areEditText;
    }

    /**
     * Runs after a removal animation has fully ended. removedViewIndex is the index the
     * removed view held, so index - 1 is the view above the gap and index is the view that moved
     * up into it. getChildAt returns null outside the range, so removing the first body child
     * falls through every branch.
     */
    public void mergeEditText() {
        View previous = allLayout.getChildAt(removedViewIndex - 1);
        View next = allLayout.getChildAt(removedViewIndex);

        // 삭제될 인덱스가 EDITTEXT 이고 이전 인덱스가 EDITTEXT 일 경우만 MERGE 한다
        // 즉 아래 뷰는 삭제하여도 무방하다
        if (previous instanceof AREditText && next instanceof AREditText) {
            // Monitoring of bare fields is paused across the text rewrite and restarted at the
            // end, as the other insert paths in this class also do.
            areStopMonitor();

            AREditText upperEdit = (AREditText) previous;
            AREditText lowerEdit = (AREditText) next;
            Editable preEdit = upperEdit.getEditableText();
            Editable currEdit = lowerEdit.getEditableText();
            Editable currEditable = new SpannableStringBuilder("");

            // Worked cases: upper "ab" with lower "cd" gives "ab\ncd"; upper "ab" with lower ""
            // gives "ab"; upper "" with lower "cd" leaves currEdit as "cd". Spans of both parts
            // survive because Editables are appended, not Strings.
            if (currEdit.length() > 0) {
                if (preEdit.length() > 0) {
                    currEditable.append(preEdit).append("\n").append(currEdit);
                    currEdit = currEditable;
                }
            } else {
                currEdit = preEdit;
            }

            // Without detaching, this removal would start another CHANGE_DISAPPEARING animation
            // whose end calls mergeEditText again.
            allLayout.setLayoutTransition(null);
            allLayout.removeView(lowerEdit);

            upperEdit.setText(currEdit);
            upperEdit.requestFocus();
            // Puts the caret at the join point. For "ab" + "cd" it lands at 2, just before the
            // inserted newline.
            upperEdit.setSelection(preEdit.length());
            allLayout.setLayoutTransition(mTransitioner);

            // After the merge, the bottom bare field gets MATCH_PARENT height and the others wrap.
            editLayoutParams();

            areStartMonitor();
        } else if (next instanceof AREditText) {
            // 이전 인덱스가 이미지인 경우 다음 EDITTEXT 의 포커스를 얻는다
            AREditText currentEditText = (AREditText) next;
            // The block above is not a bare field, so the caret goes to the start of the field
            // that moved up.
            currentEditText.requestFocus();
            currentEditText.setSelection(0);
        } else if (previous instanceof AREditText) {
            // 다음 인덱스가 EDITTEXT 가 아니면 이전 EDITTEXT 의 끝으로 포커스를 준다
            AREditText currentEditText = (AREditText) previous;
            // Nothing editable moved up, so the caret goes to the end of the field above the gap.
            currentEditText.requestFocus();
            currentEditText.setSelection(currentEditText.getEditableText().length());
        }
    }

    /**
     * EDITTEXT 커서 인덱스 0(포커스가 가장 처음인 경우) backspace 가 눌렸을 경우
     *
     * @param view EDITTEXT
     */
    private void onBackspacePress(AREditText view) {
        // Acts only when the caret or selection end is at position 0.
        if (view.getSelectionEnd() != 0) return;
        int index = allLayout.indexOfChild(view);
        // getChildAt returns null for an index outside the range, which the first branch turns
        // into a no-op; a view that is not a child gives index -1, and so -2.
        View previous = allLayout.getChildAt(index - 1);

        if (previous == null) {
            return;
        } else if (previous == allLayout.getChildAt(0)) { // 이전 뷰가 제목란인 경우
            // An empty field directly under the title is dropped and focus moves to the first
            // remaining block. With text, nothing happens.
            if (view.length() == 0 && view != getLastImageBlock()) {
                allLayout.removeView(view);
                setFirstEditFocus();
            }
            return;
        } else if (previous instanceof AREditText) {
            // The two texts are joined as plain Strings, so spans of both fields are lost. For
            // example, "ab" + "cd" gives "abcd" with the caret at 2.
            String currentStr = view.getText().toString();
            AREditText upperEdit = (AREditText) previous;
            String str = upperEdit.getText().toString();

            // The transition is detached so the removal is instant and does not trigger
            // mergeEditText as well.
            allLayout.setLayoutTransition(null);
            allLayout.removeView(view);
            allLayout.setLayoutTransition(mTransitioner);

            upperEdit.setText(str + currentStr);
            upperEdit.requestFocus();
            upperEdit.setSelection(str.length(), str.length());
            lastFocusEdit = upperEdit;
        } else {
            // The view above is some other block, so the code looks two positions up for a field
            // to receive focus.
            View previous2 = allLayout.getChildAt(index - 2);

            // 현재 EDITTEXT 가 비어 있으면 삭제한다
            if (view.length() == 0 && view != getLastImageBlock())
                allLayout.removeView(view);

            // 최종 위치가 EDITTEXT 이면 최종 EDITTEXT 에 포커스를 준다
            // 값이 있는 경우 마지막 글자 위치로
            if (previous2 instanceof AREditText) {
                AREditText edit = (AREditText) previous2;
                edit.requestFocus();
                edit.setSelection(edit.length());
                lastFocusEdit = edit;
            }
            // EDITTEXT 가 없을 경우 생성하여 주고 포커스를 이동
            else {
                AREditText edit = createEditText();
                edit.setText(new SpannableStringBuilder(""));
                // The new field goes at index - 1, above the previous block. For example, with
                // [title, image, empty field] the empty field is removed and the new one ends as
                // [title, new field, image].
                allLayout.addView(edit, index - 1);
                edit.requestFocus();
                lastFocusEdit = edit;
            }
        }
    }

    /**
     * Adds an empty, focused text card directly below the block holding lastFocusEdit.
     * lastFocusIndex returns 0 when the title or a bare field has focus, so the card then goes to
     * index 1.
     */
    public void insertEditView() {
        areStopMonitor();
        // EDITIVEW 삽입 일경우 색상도 같이 저장한다
        addEditViewAtIndex(lastFocusIndex() + 1, new SpannableStringBuilder(""), 1);
        areStartMonitor();
    }

    /**
     * The empty view is removed first so the new card is not placed next to it.
     */
    private void addEditViewAtIndex(int index, final Editable editable, int result) {
        removeEmptyView();
        addEditViewAtIndexR(index, editable, result);
    }

    private void addEditViewAtIndexR(final int index, final Editable editable, final int result) {
        // New cards get a tag of the form "yyyy-MM-dd HH:mm―color", with the color taken from the
        // "editColor" preference and HEX_ORANGE200 as default.
        addEditViewAtIndexR(index, editable, getCurrentTimestamp() + "―" + Utils.pref.getString("editColor", HEX_ORANGE200), result);
    }

    /**
     * Inserts a focused card from saved html and tag, as when an image block with a caption is
     * closed. Utils.isBlackText is true only for the duration of the fromHtml call.
     */
    public void insertEditView(final int index, final String html, final String tag) {
        areStopMonitor();
        Utils.isBlackText = true;
        addEditViewAtIndexR(index, fromHtml(getContext(), html), tag, 1);
        Utils.isBlackText = false;
        areStartMonitor();
    }

    /**
     * Same as the four-argument insert but without focus and without pausing monitors, for use
     * while restoring saved data.
     */
    public void addEditViewAtIndexR(final int index, final String html, final String tag) {
        Utils.isBlackText = true;
        addEditViewAtIndexR(index, fromHtml(getContext(), html), tag, 0);
        Utils.isBlackText = false;
    }

    /**
     * Builds a text card: a FrameLayout tagged "〔txt〕" with a tinted background, time label, field
     * and buttons. tag must read "time―color", and the part after "―" must be accepted by
     * Color.parseColor, or this method throws.
     */
    private void addEditViewAtIndexR(final int index, final Spanned spanned, final String tag, final int result) {
        FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.vivi_add_editview, null);
        frameLayout.setTag("〔txt〕");

        final AREditText editText = frameLayout.findViewById(R.id.arEditText);
        final ImageView backView = frameLayout.findViewById(R.id.editor_back);
        final TextView textView = frameLayout.findViewById(R.id.editor_time);
        final View close = frameLayout.findViewById(R.id.editor_text_close);
        final View add = frameLayout.findViewById(R.id.editor_text_add);
        final View color = frameLayout.findViewById(R.id.editor_text_color);
        final View drag = frameLayout.findViewById(R.id.editor_text_drag);

        // The time part is reformatted for the label, and the color part tints the background
        // image.
        String[] tagParts = tag.split("―");
        textView.setText(formatDateTime(tagParts[0], "/", true, false, true));
        backView.setColorFilter(Color.parseColor(tagParts[1]), PorterDuff.Mode.SRC_IN);

        editText.setTypeface(typeface);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        editText.setText(spanned);
        // The time and color live on the field's tag while the frame carries "〔txt〕".
        // buildEditData and the color button read the field's tag.
        editText.setTag(tag);
        editText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                lastFocusEdit = (AREditText) view;
                editorBar.setEditText(lastFocusEdit);
                lastFocusEdit.setFixedToolbar(editorBar);
                editorBar.getFontColorStyle().setBlackColor(0);
                editorBar.setFontSizeEnabled(true);
            }
        });

        add.setOnClickListener(view -> {
            // Stores this card's position before the activity picks photos, so insertEditViewImage
            // later replaces this card.
            currentIndex = allLayout.indexOfChild(frameLayout);
            ((ViviAddActivity) activity).addEditTextImage();
        });

        // Opens the color sheet with the card's current color. If it is confirmed on dismiss, the
        // color is saved as the default for new cards and applied to this card through the
        // currentIndex recorded here.
        color.setOnClickListener(view -> {
            currentIndex = allLayout.indexOfChild(frameLayout);

            // 색상이 변경되면 데이터를 저장한다
            String cardTag = (String) editText.getTag();
            String[] cardTagParts = cardTag.split("―");
            BottomEditColorSheet sheet = new BottomEditColorSheet(getContext(), cardTagParts[1]);
            sheet.setOnDismissListener(dialog -> {
                sheet.saveEditColor();
                if (sheet.isOK()) {
                    String hexColor = sheet.getSelectedHexColor();
                    savePrefs("editColor", hexColor);
                    updateEditColor(hexColor);
                }
            });
            sheet.show();
        });

        // Needs two taps: the first selects and animates the button, the second removes the card.
        // The button's parent must be the card frame.
        close.setOnClickListener(v -> {
            if (!close.isSelected()) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                close.setBackgroundResource(R.drawable.ic_photo_close_selected_s);
                close.setSelected(true);
                close.startAnimation(animation);
            } else {
                // 에디트뷰 삭제시 add empty view 한번 더 확인
                removeChildView((FrameLayout) v.getParent());
                showEmptyView();
            }
        });

        // The drag handle is the only view that starts a drag for this card.
        allLayout.addDragView(frameLayout, drag, index);

        // 삽입인 경우 새 EDITTEXT 에 포커스를 준다
        if (result == 1) {
            lastFocusEdit = editText;
            editText.requestFocus();
            lastFocusEdit.setSelection(0);
        }
    }

    /**
     * Assumes lastFocusEdit is still attached; a removed field would take focus without being on
     * screen.
     */
    public void setLastFocusEdit() {
        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(0);
    }

    /**
     * Turns the card at currentIndex into image blocks. The card's html and tag are read, the card
     * is removed, the first photo goes into its slot, and the rest chain below it. The card's text
     * and tag then move into the caption of the block now at currentIndex. The list must be
     * non-empty and the child at currentIndex must be a card.
     */
    public void insertEditViewImage(final ArrayList<String> imageArray) {
        imageIndex = 0;
        this.imageArray = imageArray;

        // AREditText 에 사진 삽입시 focus view 를 maintain
        focusViewIndex = currentIndex;
        areStopMonitor();

        View view = allLayout.getChildAt(currentIndex);

        AREditText e = view.findViewById(R.id.arEditText);
        String html = e.getHtml();
        String tag = (String) e.getTag();
        allLayout.removeView(view);

        addImageViewAtIndex(currentIndex, this.imageArray.get(0));

        // 만약 이어서 사진이 추가되었다면
        nextImageIndex();

        // 기존 EDITVIEW 의 글자와 태그를 ImageView 의 AREditText 로 옮긴다
        AREditText editText = findImageEditText(allLayout.getChildAt(currentIndex));
        editText.fromHtml(html);
        // Replaces the fresh timestamp tag set by setupImageEditText, so the card's original time
        // and color survive into the caption.
        editText.setTag(tag);
    }

    // EDITIVEW 에 색 글씨 지정시 현재색상 HEX 코드를 Tag 로 저장하여 같이 보관
    public void updateEditColor(String hexColor) {
        // index 로 view 업데이트
        View view = allLayout.getChildAt(currentIndex);

        // Keeps everything up to the last "―" and swaps the color after it, for example
        // "time―oldColor" becomes "time―newColor". The child at currentIndex must be a card.
        AREditText e = view.findViewById(R.id.arEditText);
        String tag = (String) e.getTag();
        e.setTag(tag.substring(0, tag.lastIndexOf("―") + 1) + hexColor);

        ImageView backView = view.findViewById(R.id.editor_back);
        backView.setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_IN);
    }

    /*
        시간 담당하는 함수
     */
    public String getCurrentTimestamp() {
        // Locale.US keeps the digits ASCII whatever the device locale. The minute precision
        // matches what formatDateTime later displays.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Date date = new Date();
        return dateFormatter.format(date);
    }

    /**
     * Starts a batch insert below the focused block. The list must be non-empty; later items are
     * chained by nextImageIndex.
     */
    public void insertImage(final ArrayList<String> imageArray) {
        imageIndex = 0;
        this.imageArray = imageArray;
        insertImage(this.imageArray.get(0));
    }

    private void insertImage(String imagePath) {
        areStopMonitor();
        // focusViewIndex takes the first block's index, so that block's caption gets focus when
        // the batch ends. Monitoring is stopped here and restarted in nextImageIndex.
        addImageViewAtIndex(focusViewIndex = lastFocusIndex() + 1, imagePath);
        nextImageIndex();
    }

    private void addImageViewAtIndex(final int index, String imagePath) {
        // Template 1 with no ratio, so the display code measures the photo. The html is "" rather
        // than null, so the caption is explicitly set empty.
        addImageViewAtIndexR(index, 1, imagePath, null, "");
    }

    private void addImageViewAtIndexR(final int index, int templateNo, String path, String ratio, String html) {
        addImageViewAtIndexR(index, templateNo, path, ratio, null, null, html);
    }

    /**
     * Builds an image block: an outer layout tagged "〔img〕" with close, adjust, template and drag
     * buttons. Its editor_frame receives the layout "template_<n>", whose obliqueView1, caption
     * and info_text1 are looked up, plus obliqueView2, info_text2 and replace_btn2 when n is above
     * 80. Photo buttons check that the file exists in DIRECTORY_PHOTO and record currentIndex
     * before calling the activity.
     */
    private void addImageViewAtIndexR(final int index, int templateNo, String path, String ratio, String path2, String ratio2, String html) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.deco_add_imageview, null);
        layout.setTag("〔img〕");

        RelativeLayout frame = layout.findViewById(R.id.editor_frame);
        // With attachToRoot true, inflate returns frame itself, so the lookups below search frame,
        // which now contains the template.
        View child = inflater.inflate(getTemplateResource(templateNo), frame, true);

        final ObliqueView obliqueView1 = child.findViewById(R.id.obliqueView1);
        final AREditText areEditText = child.findViewById(R.id.arEditText);
        final TextView infoTextView1 = child.findViewById(R.id.info_text1);

        final View close = layout.findViewById(R.id.editor_image_close);
        final View adjust = layout.findViewById(R.id.editor_image_adjust);
        final View template = layout.findViewById(R.id.editor_image_template);
        final View drag = layout.findViewById(R.id.editor_image_drag);

        setupImageEditText(areEditText, child, templateNo);

        if (html != null) {
            // Templates 41 to 79 swap "color:#333333;" for "color:#FFFFFF;" in the caption html.
            // buildEditData and the close handler reverse the swap, so saved html always holds
            // "#333333".
            if (templateNo > 40 && templateNo < 80) {
                html = html.replaceAll("color:#333333;", "color:#FFFFFF;");
            }
            areEditText.setText(fromHtml(getContext(), html));
        }

        insertInfoText(infoTextView1, path);

        // setData keeps template, name and ratio on the view, and buildEditData reads them back. A
        // null ratio lets the display code compute one and store it with setRatio.
        obliqueView1.setData(templateNo, path, ratio);
        if (templateNo > 80) {
            final ObliqueView obliqueView2 = child.findViewById(R.id.obliqueView2);
            obliqueView2.setData(templateNo, path2, ratio2);

            // The two-photo display method sizes and loads photos for templates 82 and 84.
            displayObliqueView(obliqueView1, obliqueView2, templateNo, path, ratio, path2, ratio2);

            obliqueView2.setOnClickListener(v -> {
                if (fileExists(obliqueView2.getName()))
                    ((ViviAddActivity) getContext()).mediaItemClick(obliqueView2);
            });

            template.setOnClickListener(view -> {
                // 두 사진 중 하나라도 존재해야 템플릿을 변경한다
                if (fileExists(obliqueView1.getName()) || fileExists(obliqueView2.getName())) {
                    currentIndex = allLayout.indexOfChild(layout);
                    ((ViviAddActivity) getContext()).startTemplateActivity(obliqueView1, obliqueView2, areEditText);
                }
            });

            // 84 템플릿은 조정 버튼이 두번째 사진을, replace_btn2 가 첫번째 사진을 조정한다
            if (templateNo == 84) {
                adjust.setOnClickListener(view -> {
                    if (fileExists(obliqueView2.getName())) {
                        currentIndex = allLayout.indexOfChild(layout);
                        // 그리고 두번째 사진을 조정한다
                        ((ViviAddActivity) getContext()).editImageClick(obliqueView2);
                    }
                });
                // 첫번째 사진 조정 버튼
                View adjust2 = child.findViewById(R.id.replace_btn2);
                adjust2.setOnClickListener(view -> {
                    if (fileExists(obliqueView1.getName())) {
                        currentIndex = allLayout.indexOfChild(layout);
                        ((ViviAddActivity) getContext()).editImageClick(obliqueView1);
                    }
                });
            } else {
                // 두번째 사진 조정 버튼
                View adjust2 = child.findViewById(R.id.replace_btn2);
                adjust2.setOnClickListener(view -> {
                    if (fileExists(obliqueView2.getName())) {
                        currentIndex = allLayout.indexOfChild(layout);
                        // 그리고 두번째 사진을 조정한다
                        ((ViviAddActivity) getContext()).editImageClick(obliqueView2);
                    }
                });
            }

            final TextView infoTextView2 = child.findViewById(R.id.info_text2);
            insertInfoText(infoTextView2, path2);

        } else {
            displayObliqueView(obliqueView1, templateNo, path, ratio);

            template.setOnClickListener(view -> {
                if (fileExists(obliqueView1.getName())) {
                    currentIndex = allLayout.indexOfChild(layout);
                    ((ViviAddActivity) getContext()).startTemplateActivity(obliqueView1, areEditText);
                }
            });
        }

        // Tapping a photo opens it only when its file exists; otherwise a toast is shown.
        obliqueView1.setOnClickListener(v -> {
            if (fileExists(obliqueView1.getName()))
                ((ViviAddActivity) getContext()).mediaItemClick(obliqueView1);
            else
                Utils.ShowToast(getContext(), getContext().getString(R.string.memo_104));
        });

        // The first tap arms the button, the second removes the block. If the caption has
        // non-blank text, a text card is inserted in the block's old slot with the caption html
        // (the template color swap reversed) and the caption tag.
        close.setOnClickListener(v -> {
            if (!close.isSelected()) {
                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.photo_fade_in);
                close.setBackgroundResource(R.drawable.ic_photo_close_selected_s);
                close.setSelected(true);
                close.startAnimation(animation);
            } else {
                // 에디트뷰 사진 닫기시 EDITTEXT 데이터가 있으면 바로 데이터를 카드로 전환한다
                RelativeLayout parent = (RelativeLayout) v.getParent();
                currentIndex = allLayout.indexOfChild(parent);

                AREditText e = findImageEditText(parent);

                if (e != null && e.getText().toString().trim().length() > 0) {
                    String editHtml = e.getHtml();
                    if (templateNo > 40 && templateNo < 80) {
                        // 흰 글씨를 기본 글씨 색으로 되돌린다
                        editHtml = editHtml.replaceAll("color:#FFFFFF;", "color:#333333;");
                    }

                    String tag = (String) e.getTag();

                    removeChildView(parent);
                    // The card is inserted only if the block really left the layout, because
                    // removeChildView ignores removals while a transition is running.
                    if (allLayout.indexOfChild(parent) < 0) insertEditView(currentIndex, editHtml, tag);

                } else {
                    removeChildView(parent);
                    // 에디트뷰 삭제시 add empty view 한번 더 확인
                    showEmptyView();
                }
            }
        });

        // For template 84 the adjust button was already bound to the second photo above, so only
        // other templates bind it to the first photo.
        if (templateNo != 84) {
            adjust.setOnClickListener(view -> {
                if (fileExists(obliqueView1.getName())) {
                    // index 로 view 업데이트
                    currentIndex = allLayout.indexOfChild(layout);
                    // 선택된 사진을 조정한다
                    ((ViviAddActivity) getContext()).editImageClick(obliqueView1);
                }
            });
        }

        // 얻어진 이미지는 모두 삽입되는 사진이다
        insertImages.add(path);
        if (!TextUtils.isEmpty(path2))
            insertImages.add(path2);

        // Recorded before adding so the next image of a batch goes directly below this block.
        lastImageIndex = index;
        allLayout.addDragView(layout, drag, index);
    }

    /**
     * Advances the batch. Each call either adds the next photo, which calls back here, or ends the
     * batch by restarting monitors and focusing the caption at focusViewIndex. For example, three
     * photos starting at 4 land at 4, 5 and 6, and then index 4 is focused. Recursion depth grows
     * with batch size.
     */
    private void nextImageIndex() {
        if (++imageIndex < imageArray.size()) {
            nextInsertImage(imageArray.get(imageIndex));
        } else {
            areStartMonitor();
            setImageFocusEdit(focusViewIndex);
        }
    }

    private void nextInsertImage(String imagePath) {
        addImageViewAtIndex(lastImageIndex + 1, imagePath);
        nextImageIndex();
    }

    /**
     * The caption gets a fresh "time―color" tag in the same form as cards, so closing the block
     * can turn it into a valid card.
     */
    private void setupImageEditText(AREditText areEditText, View child, final int templateNo) {
        areEditText.setTypeface(typeface);
        areEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        areEditText.setTag(getCurrentTimestamp() + "―" + Utils.pref.getString("editColor", HEX_ORANGE200));

        // Template 41 gets a background drawable and padding but no width split, since the range
        // check below starts at 42.
        if (templateNo == 41) {
            areEditText.setBackgroundResource(R.drawable.template_color_40);
            areEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
        }

        // Templates 42 to 79 split OBLIQUE_WIDTH between a cover view and the caption. For a width
        // of 1000 px: h = 750, padding = ceil(750 / tan 82°) = 106, w = 500, cover = 500 + 53 =
        // 553, caption = 500 − 53 = 447.
        if (templateNo > 41 && templateNo < 80) {
            areEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);

            float h = Utils.OBLIQUE_WIDTH * 3 / 4.0F;
            int padding = getTanWithRightBase(h, Utils.OBLIQUE_WIDTH, VERTICAL_ANGLE);
            int w = Utils.OBLIQUE_WIDTH / 2;

            ObliqueView obliqueView_cover = child.findViewById(R.id.obliqueView_cover);
            ViewGroup.LayoutParams layoutParamsEmpty = obliqueView_cover.getLayoutParams();
            layoutParamsEmpty.width = w + padding / 2;

            // 에딧텍스트 width 는 blank 를 제외한 길이를 설정한다
            ViewGroup.LayoutParams layoutParamsEdit = areEditText.getLayoutParams();
            layoutParamsEdit.width = w - padding / 2;
        }

        areEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                lastFocusEdit = (AREditText) view;
                editorBar.setEditText(lastFocusEdit);
                lastFocusEdit.setFixedToolbar(editorBar);
                // Unlike cards and the title, captions pass their template number to
                // setBlackColor.
                editorBar.getFontColorStyle().setBlackColor(templateNo);
                editorBar.setFontSizeEnabled(true);
            }
        });
    }

    /**
     * Acts only on image blocks. An out-of-range index gives null, which fails the instanceof
     * check, so nothing happens.
     */
    private void setImageFocusEdit(int index) {
        View child = allLayout.getChildAt(index);
        if (child instanceof RelativeLayout) {
            lastFocusEdit = findImageEditText(child);
            lastFocusEdit.requestFocus();
            lastFocusEdit.setSelection(0);
        }
    }

    /**
     * Expects the template to be child 0 of editor_frame. The view passed in must be an image
     * block, or the lookup hits null.
     */
    private AREditText findImageEditText(View view) {
        RelativeLayout relativeLayout = view.findViewById(R.id.editor_frame);
        View child = relativeLayout.getChildAt(0);
        return child.findViewById(R.id.arEditText);
    }

    /**
     * Rebuilds the block at currentIndex with a new one-photo template, keeping the caption html.
     * The removal calls removeView directly, so it is not blocked by a running transition and
     * removedViewIndex is not updated.
     */
    public void replaceLayout(int templateNo, String path, String ratio) {
        View child = allLayout.getChildAt(currentIndex);

        // 변경전 에디트의 글자를 얻어낸다
        RelativeLayout layout = child.findViewById(R.id.editor_frame);
        AREditText caption = (AREditText) layout.getChildAt(0).findViewById(R.id.arEditText);
        String html = caption.getHtml();

        allLayout.removeView(child);

        addImageViewAtIndexR(currentIndex, templateNo, path, ratio, html);
        // 템플릿 변경후 현재 인덱스 ImageView 의 EDITText 를 포커스 준다
        setImageFocusEdit(currentIndex);
    }

    /**
     * Two-photo version of the template change. For templates above 80 the second-photo button is
     * shown in the rebuilt block.
     */
    public void replaceLayout(int templateNo, String path, String ratio, String path2, String ratio2) {
        View child = allLayout.getChildAt(currentIndex);

        // 변경전 에디트의 글자를 얻어낸다
        RelativeLayout layout = child.findViewById(R.id.editor_frame);
        AREditText caption = (AREditText) layout.getChildAt(0).findViewById(R.id.arEditText);
        String html = caption.getHtml();

        allLayout.removeView(child);

        addImageViewAtIndexR(currentIndex, templateNo, path, ratio, path2, ratio2, html);

        if (templateNo > 80) adjustBtn2Visible();

        // 템플릿 변경후 현재 인덱스 ImageView 의 EDITText 를 포커스 준다
        setImageFocusEdit(currentIndex);
    }

    /**
     * Swaps one photo of the block at currentIndex for newPath, keeping template, ratios, caption
     * and the other photo. oldPath is compared with the first photo, then the second; if neither
     * matches, nothing changes. The old ratio is kept, so the new photo is shown at the old
     * proportions.
     */
    public void replaceImage(String oldPath, String newPath) {
        View child = allLayout.getChildAt(currentIndex);
        if (child instanceof RelativeLayout) {
            // 템플릿 뷰를 얻는다
            RelativeLayout frame = child.findViewById(R.id.editor_frame);
            View template = frame.getChildAt(0);

            ObliqueView target = template.findViewById(R.id.obliqueView1);
            AREditText areEditText = template.findViewById(R.id.arEditText);

            // 변경 실행전 이것저것 얻는다
            int templateNo = target.getTemplateNo();
            String path = target.getName();
            String ratio = target.getRatio();
            String html = areEditText.getHtml();

            ObliqueView target2 = null;
            String path2 = null;
            String ratio2 = null;

            if (templateNo > 80) {
                target2 = template.findViewById(R.id.obliqueView2);
                if (target2 != null) {
                    path2 = target2.getName();
                    ratio2 = target2.getRatio();
                }
            }

            if (path.equals(oldPath)) {
                allLayout.removeView(child);

                addImageViewAtIndexR(currentIndex, templateNo, newPath, ratio, path2, ratio2, html);

                if (templateNo > 80) adjustBtn2Visible();

                // 템플릿 변경후 현재 인덱스 ImageView 의 EDITText 를 포커스 준다
                setImageFocusEdit(currentIndex);
            } else if(target2 != null && path2.equals(oldPath)) {
                allLayout.removeView(child);

                addImageViewAtIndexR(currentIndex, templateNo, path, ratio, newPath, ratio2, html);

                if (templateNo > 80) adjustBtn2Visible();

                // 템플릿 변경후 현재 인덱스 ImageView 의 EDITText 를 포커스 준다
                setImageFocusEdit(currentIndex);
            }
        }
    }

    /**
     * viewMode hides this button and editMode shows it. This call makes it visible in a block just
     * rebuilt at currentIndex.
     */
    private void adjustBtn2Visible() {
        RelativeLayout layout = (RelativeLayout) allLayout.getChildAt(currentIndex).findViewById(R.id.editor_frame);
        View template = layout.getChildAt(0);
        View v = template.findViewById(R.id.replace_btn2);
        if (v != null) v.setVisibility(View.VISIBLE);
    }

    /**
     * 뷰가 2개보다 많고 첫번째 EDITTEXT 가 비었을 경우 그 EDITTEXT 를 얻는다
     *
     * @return EDITTEXT
     */
    private AREditText getEmptyFirstEdit() {
        // Needs more than two children, so the field is never the only body view. For example,
        // [title, empty field, image] returns the field.
        if (allLayout.getChildCount() <= 2) return null;

        AREditText edit = null;
        View spaceView = allLayout.getChildAt(1);
        boolean value = false;
        if (spaceView instanceof AREditText) {
            edit = (AREditText) spaceView;
            if (TextUtils.isEmpty(edit.getText().toString())) value = true;
        }
        return value ? edit : null;
    }

    /**
     * Removal goes through removeChildView, so it animates and mergeEditText then refocuses around
     * the gap.
     */
    public void removeFirstEdit() {
        AREditText edit = getEmptyFirstEdit();
        if (edit != null) {
            removeChildView(edit);
        }
    }

    public void removeChildView(final View v) {
        // Removals are ignored while any layout animation is running. This keeps
        // removedViewIndex from being overwritten before mergeEditText reads it, so a second
        // tap during the animation does nothing.
        if (!mTransitioner.isRunning()) {
            removedViewIndex = allLayout.indexOfChild(v);
            allLayout.removeView(v);
        }
    }

    public void updateDownloadFile(String fileName, int progress, int totalFileSize) {
        int childCount = allLayout.getChildCount();
        for (int i = 1; i < childCount; i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof FrameLayout) {
                if (totalFileSize != Utils.DOWNLOAD_VIDEO || !view.getTag().equals("〔vid〕")) {
                    if (totalFileSize == Utils.DOWNLOAD_AUDIO) {
                        // 녹음
                        if (view.getTag().equals("〔rec〕")) {

                        }
                    }
                }
            }
        }
    }

    public void completeDownloadFile(String fileName, int type) {
        int childCount = allLayout.getChildCount();
        for (int i = 1; i < childCount; i++) {
            View view = allLayout.getChildAt(i);

            if (view instanceof FrameLayout) {

            }
        }
    }

    /**
     * 에디텍스트 링크 삽입 담당 method
     *
     * @param title link title
     * @param url   url
     */
    public void insertLink(String title, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (TextUtils.isEmpty(title)) {
            title = url;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        Editable editable = lastFocusEdit.getEditableText();
        int curStart = lastFocusEdit.getSelectionStart();
        int curEnd = lastFocusEdit.getSelectionEnd();

        // With no selection, the title plus a zero-width space is inserted at the caret and the
        // span covers only the title. For example, caret 5 and a 4-letter title give a span from 5
        // to 9, and the caret stops before the space.
        if (curStart == curEnd) {
            editable.insert(curStart, title + "\u200B"); // 특수 공간 문자 생성

            curEnd = curStart + title.length();
        }

        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the link. With a selection,
        // no text is inserted and the selection itself becomes the link.
        editable.setSpan(new AreUrlSpan(url), curStart, curEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        lastFocusEdit.requestFocus();
        lastFocusEdit.setSelection(curEnd);
    }

    /**
     * 기본 에디트 타입에 사용하기 위한 메소드
     *
     * @param areEditText AreEditText
     */
    private void initMovementMethod(AREditText areEditText) {
        // Returns early so the shared instance is installed only once per field.
        if (areEditText.getMovementMethod() instanceof CustomMovementMethod) {
            return;
        }
        areEditText.setMovementMethod(CustomMovementMethod.getInstance());
    }

    /**
     * 메모내 모든 글자 찾에 색상으로 표시
     *
     * @param word find word
     * @return found count
     */
    public int findAllMatches(String word) {
        int numFound = 0;

        String[] fragments = word.split("\\s+");
        int count = allLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            AREditText areEditText = null;
            View view = allLayout.getChildAt(index);

            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);
                areEditText = child.findViewById(R.id.arEditText);
            } else if (view instanceof FrameLayout) {
                // The title, or a text card.
                areEditText = view.findViewById(R.id.memo_title);
                if (areEditText == null) areEditText = view.findViewById(R.id.arEditText);
            }

            if (areEditText != null) {
                Editable editable = areEditText.getEditableText();
                if (isEmpty(editable)) continue;
                removeRoundedBackgroundSpan(editable);

                for (String fragment : fragments) {
                    if (fragment.isEmpty()) continue;
                    Pattern pattern = Pattern.compile(Pattern.quote(fragment), Pattern.CASE_INSENSITIVE);
                    // Matching runs on the Editable itself; adding spans does not change the text,
                    // so the matcher stays valid while it loops.
                    Matcher matcher = pattern.matcher(editable);

                    while (matcher.find()) {
                        editable.setSpan(
                                new RoundedBackgroundSpan(ContextCompat.getColor(getContext(), R.color.deep_orange),
                                        ContextCompat.getColor(getContext(), R.color.white)),
                                matcher.start(), matcher.end(), 0);
                        numFound++;
                    }
                }
            }
        }
        return numFound;
    }

    /**
     * Removes search highlights from the same fields findAllMatches searches, plus any AREditText
     * placed directly in the layout.
     */
    public void clearMatches() {
        int count = allLayout.getChildCount();
        for (int index = 0; index < count; index++) {
            AREditText areEditText = null;
            View view = allLayout.getChildAt(index);

            if (view instanceof AREditText) {
                areEditText = (AREditText) view;
            } else if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);
                areEditText = child.findViewById(R.id.arEditText);
            } else if (view instanceof FrameLayout) {
                // The title, or a text card.
                areEditText = view.findViewById(R.id.memo_title);
                if (areEditText == null) areEditText = view.findViewById(R.id.arEditText);
            }

            if (areEditText != null) {
                Editable editable = areEditText.getEditableText();
                if (isEmpty(editable)) continue;
                removeRoundedBackgroundSpan(editable);
            }
        }
    }

    protected void removeRoundedBackgroundSpan(Editable editable) {
        RoundedBackgroundSpan[] spans = editable.getSpans(0, editable.length(), RoundedBackgroundSpan.class);
        for (RoundedBackgroundSpan span : spans) {
            editable.removeSpan(span);
        }
    }

    /**
     * Writes the body as entries joined by "〔∵〕". An image entry is "〔img〕name―template―ratio",
     * optionally followed by "〔%〕name2―template―ratio2", then "〔＄〕html" when the caption is not
     * blank. A card is "〔txt〕time―color―html" and is left out when blank. A null ratio is written
     * as "null", which restore maps back. saveImages is rebuilt at the same time.
     */
    public String buildEditData() {
        saveImages.clear();
        StringBuilder builder = new StringBuilder();

        // 제목(0 번)을 제외한 모든 뷰를 문자열로 만든다
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);
                ObliqueView target = child.findViewById(R.id.obliqueView1);
                // The separator goes only between entries, so the string never starts with "〔∵〕".
                if (builder.length() > 0) builder.append("〔∵〕");
                builder.append("〔img〕").append(target.getName()).append("―")
                        .append(target.getTemplateNo()).append("―").append(target.getRatio());

                saveImages.add(target.getName());

                if (target.getTemplateNo() > 80) {
                    ObliqueView target2 = child.findViewById(R.id.obliqueView2);
                    builder.append("〔%〕").append(target2.getName()).append("―")
                            .append(target2.getTemplateNo()).append("―").append(target2.getRatio());

                    saveImages.add(target2.getName());
                }

                AREditText e = child.findViewById(R.id.arEditText);
                String str = e.getText().toString().trim();

                if (str.length() > 0) {
                    String html = e.getHtml();
                    // Reverses the white-text swap of templates 41 to 79, so stored html always
                    // carries "#333333".
                    if (target.getTemplateNo() > 40 && target.getTemplateNo() < 80) {
                        html = html.replaceAll("color:#FFFFFF;", "color:#333333;");
                    }

                    builder.append("〔＄〕").append(html);
                }
            } else if (view instanceof FrameLayout) {
                AREditText e = view.findViewById(R.id.arEditText);
                String str = e.getText().toString().trim();
                if (str.length() > 0) {
                    if (builder.length() > 0) builder.append("〔∵〕");
                    // editor tag 에는 시간과 색상이 저장되어 있다
                    builder.append("〔txt〕").append(e.getTag()).append("―").append(e.getHtml());
                }
            }
        }

        return builder.toString();
    }

    /**
     * Joins the plain text of cards and captions with one newline when count is 0, two otherwise.
     * The final trim drops the trailing separator, for example "a\nb" for count 0.
     */
    public String itemNoteString(int count) {
        String spaceChar = (count == 0) ? "\n" : "\n\n";

        StringBuilder builder = new StringBuilder();
        int childCount = allLayout.getChildCount();
        for (int index = 1; index < childCount; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);
                AREditText captionEdit = child.findViewById(R.id.arEditText);

                String childText = captionEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(childText)) {
                    builder.append(childText).append(spaceChar);
                }
            } else if (view instanceof FrameLayout) {
                AREditText cardEdit = view.findViewById(R.id.arEditText);
                String cardText = cardEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(cardText)) {
                    builder.append(cardText).append(spaceChar);
                }
            }
        }

        return builder.toString().trim();
    }

    /**
     * Lists every photo name in layout order with "〔%〕" between names, whether or not the files
     * exist.
     */
    public String itemPhotoString() {
        StringBuilder builder = new StringBuilder();

        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View o = allLayout.getChildAt(index);
            if (o instanceof RelativeLayout) {
                RelativeLayout frame = o.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView target1 = child.findViewById(R.id.obliqueView1);
                ObliqueView target2 = child.findViewById(R.id.obliqueView2);

                if (builder.length() > 0) builder.append("〔%〕");
                builder.append(target1.getName());
                if (target2 != null) {
                    if (builder.length() > 0) builder.append("〔%〕");
                    builder.append(target2.getName());
                }
            }
        }

        return builder.toString();
    }

    /**
     * A blank title returns "" rather than empty html.
     */
    public String getTitleHtml() {
        View view = allLayout.getChildAt(0);
        if (view instanceof FrameLayout) {
            AREditText e = view.findViewById(R.id.memo_title);
            String str = e.getText().toString().trim();
            if (str.length() > 0) return e.getHtml();
        }
        return "";
    }

    public String getTitleString() {
        View view = allLayout.getChildAt(0);
        if (view instanceof FrameLayout) {
            AREditText e = view.findViewById(R.id.memo_title);
            return e.getText().toString().trim();
        }
        return "";
    }

    /**
     * Counts image blocks with at least one existing photo file; a two-photo block counts once.
     */
    public int itemImageConCount() {
        int result = 0, count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView target1 = child.findViewById(R.id.obliqueView1);
                ObliqueView target2 = child.findViewById(R.id.obliqueView2);

                if (fileExists(target1.getName()) || (target2 != null && fileExists(target2.getName())))
                    result++;
            }
        }
        return result;
    }

    /**
     * Unlike itemPhotoString, only names whose files exist are returned.
     */
    public ArrayList<String> itemImageArray() {
        ArrayList<String> imageArray = new ArrayList<>();
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView target1 = child.findViewById(R.id.obliqueView1);
                ObliqueView target2 = child.findViewById(R.id.obliqueView2);

                File file1 = new File(DIRECTORY_PHOTO + target1.getName());
                if (file1.exists()) imageArray.add(target1.getName());

                if (target2 != null) {
                    File file2 = new File(DIRECTORY_PHOTO + target2.getName());
                    if (file2.exists()) imageArray.add(target2.getName());
                }
            }
        }

        return imageArray;
    }

    /**
     * Returns full paths for every photo, whether or not the file exists.
     */
    public ArrayList<String> itemMimeTypeMediaArray() {
        ArrayList<String> imagesPathList = new ArrayList<>();
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView target1 = child.findViewById(R.id.obliqueView1);
                ObliqueView target2 = child.findViewById(R.id.obliqueView2);

                imagesPathList.add(DIRECTORY_PHOTO + target1.getName());

                if (target2 != null) imagesPathList.add(DIRECTORY_PHOTO + target2.getName());
            }
        }

        return imagesPathList;
    }

    public String itemImagePath() {
        StringBuilder builder = new StringBuilder();
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View o = allLayout.getChildAt(index);
            if (o instanceof RelativeLayout) {

            }
        }

        return builder.toString();
    }

    /**
     * Any image block makes the entry non-empty. Otherwise it is empty only when every card is
     * blank after trimming.
     */
    public boolean isEmptyData() {
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View o = allLayout.getChildAt(index);
            if (o instanceof RelativeLayout) return false;
            if (o instanceof FrameLayout) {
                AREditText e = o.findViewById(R.id.arEditText);
                if (e.getText().toString().trim().length() > 0) return false;
            }
        }
        return true;
    }

    public void deleteUnusedFiles() {
        deleteUnusedPhotos();
    }

    /**
     * Deletes photos recorded in insertImages that the last buildEditData did not save, so
     * buildEditData must run first. insertImages keeps only the deleted names. For example,
     * inserted {a, b, c} and saved {a, c} deletes b.
     */
    public void deleteUnusedPhotos() {
        if (insertImages.isEmpty()) return;
        insertImages.removeAll(saveImages);
        if (!insertImages.isEmpty()) {
            for (String imageName : insertImages)
                PathUtils.DeleteFile(DIRECTORY_PHOTO + imageName);
        }
    }

    /**
     * Deletes every name in insertImages, which includes photos of restored blocks.
     */
    public void deleteInsertFiles() {
        if (insertImages.isEmpty()) return;
        for (String imageName : insertImages) PathUtils.DeleteFile(DIRECTORY_PHOTO + imageName);
    }

    /**
     * Keeps photos that came from restored data and deletes the rest. For example, editImages {a}
     * and insertImages {a, b} deletes b.
     */
    public void deleteAddFiles() {
        insertImages.removeAll(editImages);
        if (!insertImages.isEmpty()) {
            for (String imageName : insertImages)
                PathUtils.DeleteFile(DIRECTORY_PHOTO + imageName);
        }
    }

    /**
     * The title is set even when decoData is empty. The first pass collects restored photo names
     * into editImages. The child at index 1, which right after construction is the empty view, is
     * then removed unconditionally before the blocks are rebuilt from index 1.
     */
    public void restoreDecoData(String decoData, String titleData, boolean focus) {

        AREditText areEditText = getEditTitle();
        areEditText.setTypeface(typeface);
        areEditText.fromHtml(titleData);

        if (isEmpty(decoData)) return;

        areStopMonitor();

        String[] array = decoData.split("〔∵〕");
        for (String s : array) {
            if (s.startsWith("〔img〕")) {
                String[] decoArray = s.substring("〔img〕".length()).split("〔＄〕");
                String[] imageResult = decoArray[0].split("〔%〕");
                String[] imageArray = imageResult[0].split("―");

                editImages.add(imageArray[0]);

                // For a two-photo entry, decoArray is reused to hold the second photo's
                // "name―template―ratio" parts.
                if (imageResult.length > 1) {
                    decoArray = imageResult[1].split("―");
                    editImages.add(decoArray[0]);
                }

            }
        }

        View emptyView = allLayout.getChildAt(1);
        allLayout.removeView(emptyView);

        addItemAtIndexR(array, 1);

        areStartMonitor();

        // With focus, the caret goes to the end of the title.
        if (focus) {
            areEditText.requestFocus();
            areEditText.setSelection(areEditText.length());
        }
    }

    /**
     * Rebuilds one block per entry, in order. For example,
     * "〔img〕p1―82―1.00:0.50〔%〕p2―82―null〔＄〕html" gives template 82, ratios "1.00:0.50" and null,
     * and that caption. index advances for every entry, recognised or not.
     */
    private void addItemAtIndexR(String[] array, int index) {
        String str;
        String path1, path2;
        String html;
        for (String s : array) {
            if (s.startsWith("〔img〕")) {
                String[] decoArray = s.substring("〔img〕".length()).split("〔＄〕");
                String[] imageResult = decoArray[0].split("〔%〕");
                String[] imageArray = imageResult[0].split("―");

                int templateNo = Integer.parseInt(imageArray[1]);
                path1 = imageArray[0];

                html = (decoArray.length > 1) ? decoArray[1] : "";

                if (imageResult.length > 1) {
                    decoArray = imageResult[1].split("―");
                    path2 = decoArray[0];
                    String ratio2 = "null".equals(decoArray[2]) ? null : decoArray[2];
                    addImageViewAtIndexR(index, templateNo, path1, "null".equals(imageArray[2]) ? null : imageArray[2], path2, ratio2, html);
                } else {
                    String ratio1 = "null".equals(imageArray[2]) ? null : imageArray[2];
                    addImageViewAtIndexR(index, templateNo, path1, ratio1, null, null, html);
                }

            } else if (s.startsWith("〔txt〕")) {
                // A "〔txt〕" entry splits into time, color and html. With no html part, the card is
                // created with "".
                String[] editArray = s.substring("〔txt〕".length()).split("―");
                str = (editArray.length > 2) ? editArray[2] : "";
                addEditViewAtIndexR(index, str, editArray[0] + "―" + editArray[1]);
            }
            index++;
        }
    }

    /**
     * Adds a bare field with its transition detached, so it appears instantly and triggers no
     * merge.
     */
    private void addEditViewAtIndexR(final int index, final String html) {
        AREditText t = createEditText();
        t.fromHtml(html);
        allLayout.setLayoutTransition(null);
        allLayout.addView(t, index);
        allLayout.setLayoutTransition(mTransitioner);
    }

    public void insertShareSubject(String subject) {
        if (!TextUtils.isEmpty(subject)) {
            getEditTitle().setText(subject);
        }
    }

    /**
     * Shared text gets a HEX_BLACK_01 color span over its whole length and becomes a focused card
     * at index 1, below the title.
     */
    public void insertShareText(String subject, String text) {
        if (!TextUtils.isEmpty(subject)) {
            getEditTitle().setText(subject);
        }
        if (!TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            builder.setSpan(new ForegroundColorSpan(Color.parseColor(HEX_BLACK_01)), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            addEditViewAtIndex(1, builder, 1);
        }
    }

    /**
     * 모든 이미지 공간을 삭제하면 최상단 EditText 에 포커스를 주기 위해 EditText 를 얻는다
     *
     * @return 최상단 EditText
     */
    private AREditText getFirstEdit() {
        // Returns the caption of the first image block, or the arEditText of the first FrameLayout
        // below the title, whichever comes first; returns null if there is none.
        View view;
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View area = frame.getChildAt(0);
                return area.findViewById(R.id.arEditText);
            } else if (view instanceof FrameLayout) {
                return view.findViewById(R.id.arEditText);
            }
        }
        return null;
    }

    /**
     * Does nothing when getFirstEdit finds no field.
     */
    public void setFirstEditFocus() {
        AREditText firstEditText = getFirstEdit();
        if (firstEditText != null) {
            firstEditText.requestFocus();
            firstEditText.setSelection(0);
            lastFocusEdit = firstEditText;
        }
    }

    /**
     * 제목 아래 EDITTEXT 하나만 있으면 힌트를 설정한다
     */
    private void setFirstEditHint() {
        // The hint is set only when the body is exactly one bare field.
        int childCount = allLayout.getChildCount();
        if (childCount == 2) {
            View view = allLayout.getChildAt(1);
            if (view instanceof AREditText) {
                AREditText t = (AREditText) view;
                t.setHint(getContext().getString(R.string.memo_003));
            }
        }
    }

    /**
     * Returns the caption of the lowest image block that holds focus, or null.
     */
    private AREditText getLastFocusEdit() {
        AREditText result = null;
        View view;
        AREditText areEditText;
        int count = allLayout.getChildCount();
        for (int index = count - 1; index >= 1; index--) {
            view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);
                areEditText = child.findViewById(R.id.arEditText);
                if (areEditText.hasFocus()) return areEditText;
            }
        }
        return result;
    }

    /**
     * Scans bottom-up for the block whose field is lastFocusEdit. It returns 0 when the title, a
     * bare field or nothing matches, so callers inserting at the result + 1 use index 1. For
     * example, [title, card, image with focused caption] gives 2.
     */
    private int lastFocusIndex() {
        RelativeLayout frame;
        View view, child;
        AREditText areEditText;
        int count = allLayout.getChildCount();
        for (int index = count - 1; index >= 1; index--) {
            view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                frame = view.findViewById(R.id.editor_frame);
                child = frame.getChildAt(0);
                areEditText = child.findViewById(R.id.arEditText);
            } else if (view instanceof FrameLayout) {
                areEditText = view.findViewById(R.id.arEditText);
            } else
                continue;

            if (areEditText == lastFocusEdit) return index;
        }
        return 0;
    }

    /**
     * Returns the lowest image block, or null if there is none.
     */
    private View getLastImageBlock() {
        View view;
        int count = allLayout.getChildCount();
        for (int index = count - 1; index >= 0; index--) {
            view = allLayout.getChildAt(index);
            if (view instanceof RelativeLayout) {
                return view;
            }
        }
        return null;
    }

    /**
     * Walks bottom-up over bare fields: the lowest gets MATCH_PARENT height so it fills the
     * remaining space, and every other one wraps its content.
     */
    private void editLayoutParams() {
        AREditText editText;
        View view;
        LinearLayout.LayoutParams layoutParamsEdit1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams layoutParamsEdit2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int count = allLayout.getChildCount();
        for (int index = count - 1, position = 0; index >= 1; index--) {
            view = allLayout.getChildAt(index);
            if (view instanceof AREditText) {
                editText = (AREditText) view;
                if (position == 0) {
                    editText.setLayoutParams(layoutParamsEdit1);
                } else {
                    editText.setLayoutParams(layoutParamsEdit2);
                }
                position++;
            }
        }
    }

    /**
     * Returns null if child 0 is not a FrameLayout.
     */
    public AREditText getEditTitle() {
        View view = allLayout.getChildAt(0);
        if (view instanceof FrameLayout) {
            return view.findViewById(R.id.memo_title);
        }
        return null;
    }

    /**
     * All four flags change together; false leaves the field readable but not editable by touch.
     */
    public void setAreEditMode(AREditText editText, boolean enable) {
        editText.setFocusable(enable);
        editText.setFocusableInTouchMode(enable);
        editText.setClickable(enable);
        editText.setLongClickable(enable);
    }

    /**
     * Removes blank cards bottom-up, so removals do not shift the indices still to be visited.
     */
    public void removeEmptyEditText() {
        View view;
        AREditText editText;
        int count = allLayout.getChildCount();
        for (int index = count - 1; index >= 1; index--) {
            view = allLayout.getChildAt(index);
            if (view instanceof FrameLayout) {
                editText = view.findViewById(R.id.arEditText);
                if (TextUtils.isEmpty(editText.getText().toString().trim()))
                    allLayout.removeView(view);
            }
        }
    }

    /**
     * Read-only presentation: the title and all fields are disabled, every block control is
     * hidden, and blank captions are hidden. Info texts show only with the "image_info" preference
     * on and non-empty text.
     */
    public void viewMode() {
        setAreEditMode(getEditTitle(), false);

        int visibility;

        int childCount = allLayout.getChildCount();
        for (int i = 1; i < childCount; i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView target2 = child.findViewById(R.id.obliqueView2);
                AREditText areEditText = child.findViewById(R.id.arEditText);
                TextView infoTextView1 = child.findViewById(R.id.info_text1);

                // The value computed from the first info text is also applied to the second.
                visibility = pref.getBoolean("image_info", false) && !TextUtils.isEmpty(infoTextView1.getText().toString())
                        ? View.VISIBLE : View.GONE;

                infoTextView1.setVisibility(visibility);

                if (target2 != null) {
                    View adjust2 = child.findViewById(R.id.replace_btn2);
                    adjust2.setVisibility(View.GONE);
                    TextView infoTextView2 = child.findViewById(R.id.info_text2);
                    infoTextView2.setVisibility(visibility);
                }

                view.findViewById(R.id.editor_image_close).setVisibility(View.GONE);
                view.findViewById(R.id.editor_image_adjust).setVisibility(View.GONE);
                view.findViewById(R.id.editor_image_template).setVisibility(View.GONE);
                view.findViewById(R.id.editor_image_drag).setVisibility(View.GONE);

                setAreEditMode(areEditText, false);

                if (TextUtils.isEmpty(areEditText.getText().toString().trim()))
                    areEditText.setVisibility(View.GONE);
            } else if (view instanceof FrameLayout) {
                AREditText areEditText = view.findViewById(R.id.arEditText);

                view.findViewById(R.id.editor_text_close).setVisibility(View.GONE);
                view.findViewById(R.id.editor_text_add).setVisibility(View.GONE);
                view.findViewById(R.id.editor_text_color).setVisibility(View.GONE);
                view.findViewById(R.id.editor_text_drag).setVisibility(View.GONE);

                setAreEditMode(areEditText, false);
            }
        }
    }

    /**
     * Reverses viewMode: controls and fields come back, info texts are hidden, and captions are
     * shown even when blank.
     */
    public void editMode() {
        setAreEditMode(getEditTitle(), true);

        int childCount = allLayout.getChildCount();
        for (int i = 1; i < childCount; i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView target2 = child.findViewById(R.id.obliqueView2);
                AREditText areEditText = child.findViewById(R.id.arEditText);

                View infoTextView1 = child.findViewById(R.id.info_text1);
                infoTextView1.setVisibility(View.GONE);

                if (target2 != null) {
                    View adjust2 = child.findViewById(R.id.replace_btn2);
                    adjust2.setVisibility(View.VISIBLE);
                    View infoTextView2 = child.findViewById(R.id.info_text2);
                    infoTextView2.setVisibility(View.GONE);
                }

                view.findViewById(R.id.editor_image_close).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editor_image_adjust).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editor_image_template).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editor_image_drag).setVisibility(View.VISIBLE);

                setAreEditMode(areEditText, true);

                areEditText.setVisibility(View.VISIBLE);
            } else if (view instanceof FrameLayout) {
                AREditText areEditText = view.findViewById(R.id.arEditText);

                view.findViewById(R.id.editor_text_close).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editor_text_add).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editor_text_color).setVisibility(View.VISIBLE);
                view.findViewById(R.id.editor_text_drag).setVisibility(View.VISIBLE);

                setAreEditMode(areEditText, true);

                areEditText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Must be set before any field gains focus, because every focus listener calls into this
     * toolbar.
     */
    public void setAREToolbar(ARE_Toolbar editorBar) {
        this.editorBar = editorBar;
    }

    /**
     * Only stores the value for fields created later; updateTypeface also restyles the existing
     * ones.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Applies the typeface to every caption, card field and the title.
     */
    public void updateTypeface(Typeface typeface) {
        this.typeface = typeface;

        int count = allLayout.getChildCount();
        for (int i = 1; i < count; i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);
                AREditText areEditText = child.findViewById(R.id.arEditText);
                areEditText.setTypeface(typeface);
            } else if (view instanceof FrameLayout) {
                AREditText areEditText = view.findViewById(R.id.arEditText);
                areEditText.setTypeface(typeface);
            }
        }

        View view = allLayout.getChildAt(0);
        if (view instanceof FrameLayout) {
            AREditText areEditText = view.findViewById(R.id.memo_title);
            areEditText.setTypeface(typeface);
        }
    }

    /**
     * Uses the stored "userFont" name only when "keepUserFont" is on; otherwise "Default".
     */
    public Typeface defaultTypeface() {
        return Utils.getStringTypeface(pref.getBoolean("keepUserFont", false) ? pref.getString("userFont", "Default") : "Default");
    }

    /**
     * Clears the body bottom-up, then appends a fresh bare field that becomes lastFocusEdit.
     */
    public void removeChildViews() {
        for (int i = allLayout.getChildCount() - 1; i >= 1; i--) {
            View view = allLayout.getChildAt(i);
            allLayout.removeView(view);
        }
        addFirstEdit(true);
    }

    private int getTemplateResource(int templateNo) {
        // Resolves the layout named "template_" + number. getIdentifier returns 0 when no such
        // layout exists.
        return getContext().getResources().getIdentifier("template_" + templateNo, "layout", getContext().getPackageName());
    }

    /**
     * Paths are names relative to DIRECTORY_PHOTO.
     */
    private boolean fileExists(String path) {
        File file = new File(DIRECTORY_PHOTO + path);
        return file.exists();
    }

    public void clearFocusEditor() {
        lastFocusEdit.clearFocus();
    }

    public int getEditorSelectionStart() {
        return lastFocusEdit.getSelectionStart();
    }

    public int getEditorSelectionEnd() {
        return lastFocusEdit.getSelectionEnd();
    }

    /**
     * Changes the selection only when none is active, so a range the user selected is kept.
     */
    public void setEditorSelection(int start, int stop) {
        if (lastFocusEdit.getSelectionStart() == lastFocusEdit.getSelectionEnd())
            lastFocusEdit.setSelection(start, stop);
    }

    /**
     * Reaches only AREditText views that are direct children; cards and captions are nested inside
     * frames and are not affected.
     */
    public void areStartMonitor() {
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof AREditText) ((AREditText) view).startMonitor();
        }
    }

    public void areStopMonitor() {
        int count = allLayout.getChildCount();
        for (int index = 1; index < count; index++) {
            View view = allLayout.getChildAt(index);
            if (view instanceof AREditText) ((AREditText) view).stopMonitor();
        }
    }

    /**
     * rtrim.
     * 오른쪽의 공백 및 제어 문자를 제거한다
     * @param value charSequence
     * @return Editable
     */
    public Editable rtrim(CharSequence value) {
        // Drops trailing characters up to and including ' ', which covers spaces and control
        // characters. For example, "ab \n" becomes "ab". value's subSequence must return an
        // Editable, as SpannableStringBuilder's does; a String throws ClassCastException.
        int i = value.length();
        while (i > 0 && value.charAt(i - 1) <= ' ') --i;
        return (Editable) value.subSequence(0, i);
    }

    /**
     * ltrim.
     * 왼쪽의 공백 및 제어 문자를 제거한다
     *
     * @param value charSequence
     * @return Editable
     */
    public Editable ltrim(CharSequence value) {
        // Drops leading characters up to ' ' in the same way, for example " \tab" becomes "ab".
        int len = value.length(), st = 0;
        while (st < len && value.charAt(st) <= ' ') st++;
        return (Editable) value.subSequence(st, len);
    }

    /**
     * Glide decodes at the target size with a centre crop and a fade-in. On failure, the error
     * drawable Glide passes in is shown.
     */
    private void loadBitmap(ImageView imageView, String fullPathName, int width, int height) {
        Glide.with(getContext())
                .asBitmap()
                .load(fullPathName)
                .apply(new RequestOptions()
                        .override(width, height)
                        .centerCrop()
                        .error(R.drawable.rectangle_error))
                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        imageView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        imageView.setImageDrawable(errorDrawable);
                    }
                });
    }

    /**
     * A missing path or file gets a fixed OBLIQUE_WIDTH × dimen_72 placeholder with the error
     * image, and no ratio is stored.
     */
    private void displayObliqueView(ObliqueView obliqueView, int templateNo, String path, String targetRatio) {
        String fullPathName = DIRECTORY_PHOTO + path;
        if (TextUtils.isEmpty(path) || !new File(fullPathName).exists()) {
            int h = getResources().getDimensionPixelSize(R.dimen.dimen_72);
            obliqueView.setLayoutParams(new RelativeLayout.LayoutParams(Utils.OBLIQUE_WIDTH, h));
            obliqueView.setImageResource(R.drawable.rectangle_error);
            return;
        }

        // 템플릿 5~8 은 가로형, 나머지는 세로형으로 크기를 결정한다
        if (templateNo == 5 || templateNo == 6 || templateNo == 7 || templateNo == 8) {
            horizontalDefault(obliqueView, fullPathName, targetRatio);
        } else {
            verticalDefault(obliqueView, fullPathName, targetRatio);
        }
    }

    /**
     * adjustMargins is always true here, so both layouts apply their slant offsets.
     */
    private void displayObliqueView(ObliqueView obliqueView1, ObliqueView obliqueView2, int templateNo, String path1, String ratio1, String path2, String ratio2) {
        String fullPathName1 = DIRECTORY_PHOTO + path1;
        String fullPathName2 = DIRECTORY_PHOTO + path2;
        boolean adjustMargins = true;
        switch (templateNo) {
            case 82:
                verticalDouble(obliqueView1, obliqueView2, fullPathName1, fullPathName2, ratio1, ratio2, adjustMargins);
                break;
            case 84:
                horizontalDouble(obliqueView1, obliqueView2, fullPathName1, fullPathName2, ratio1, ratio2, adjustMargins);
                break;
        }
    }

    /**
     * The ratio reads "1.00:x", where x is height / OBLIQUE_WIDTH; for example "1.00:0.75" at
     * width 1000 gives height 750. Without a ratio, the height is measured from the bitmap at that
     * width and stored with two decimals.
     */
    private void verticalDefault(ObliqueView obliqueView, String fullPathName, String ratio) {
        int h;
        if (!TextUtils.isEmpty(ratio)) {
            String[] array = ratio.split(":");
            h = (int) (Double.parseDouble(array[1]) * Utils.OBLIQUE_WIDTH);
        } else {
            // 비율이 없으면 사진 높이를 구하고 비율을 저장한다
            h = BitmapUtils.getBitmapHeight(fullPathName, Utils.OBLIQUE_WIDTH);
            obliqueView.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) h / Utils.OBLIQUE_WIDTH));
        }

        obliqueView.getLayoutParams().width = Utils.OBLIQUE_WIDTH;
        obliqueView.getLayoutParams().height = h;

        loadBitmap(obliqueView, fullPathName, Utils.OBLIQUE_WIDTH, h);
    }

    /**
     * The first number is the width as a fraction of OBLIQUE_WIDTH and the second is height /
     * width. Default at width 1000: w = 500, h = 750, stored as "0.50:1.50".
     */
    private void horizontalDefault(ObliqueView obliqueView, String fullPathName, String ratio) {
        int w, h;
        if (!TextUtils.isEmpty(ratio)) {
            String[] array = ratio.split(":");
            w = (int) (Double.parseDouble(array[0]) * Utils.OBLIQUE_WIDTH);
            h = (int) (Double.parseDouble(array[1]) * w);
        } else {
            // 기본 비율은 2:3 이다
            w = Utils.OBLIQUE_WIDTH / 2;
            h = w * 3 / 2;
            obliqueView.setRatio(String.format(Locale.US, "%.2f", (double) w / Utils.OBLIQUE_WIDTH)
                    + ":" + String.format(Locale.US, "%.2f", (double) h / w));
        }

        obliqueView.getLayoutParams().width = w;
        obliqueView.getLayoutParams().height = h;

        loadBitmap(obliqueView, fullPathName, w, h);
    }

    /**
     * Stacks two full-width photos, each 1.00:0.50 by default. The second is pulled up by
     * ceil(OBLIQUE_WIDTH × tan 8°) minus PADDING_10; at width 1000 that is 141 px less PADDING_10.
     */
    private void verticalDouble(ObliqueView obliqueView1, ObliqueView obliqueView2, String path1,
                                String path2, String targetRatio1, String targetRatio2, boolean adjustMargins) {

        // Resizes an image
        int h1, h2;
        if (!TextUtils.isEmpty(targetRatio1)) {
            String[] array = targetRatio1.split(":");
            h1 = (int) (Double.parseDouble(array[1]) * Utils.OBLIQUE_WIDTH);
        } else {
            h1 = Utils.OBLIQUE_WIDTH / 2;
            obliqueView1.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) h1 / Utils.OBLIQUE_WIDTH));
        }

        if (!TextUtils.isEmpty(targetRatio2)) {
            String[] array = targetRatio2.split(":");
            h2 = (int) (Double.parseDouble(array[1]) * Utils.OBLIQUE_WIDTH);
        } else {
            h2 = Utils.OBLIQUE_WIDTH / 2;
            obliqueView2.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) h2 / Utils.OBLIQUE_WIDTH));
        }

        obliqueView1.getLayoutParams().width = Utils.OBLIQUE_WIDTH;
        obliqueView1.getLayoutParams().height = h1;
        obliqueView2.getLayoutParams().width = Utils.OBLIQUE_WIDTH;
        obliqueView2.getLayoutParams().height = h2;

        if (adjustMargins) {
            int tan = getTanWithBottomBase(h1, Utils.OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
            ((ViewGroup.MarginLayoutParams) obliqueView2.getLayoutParams()).topMargin = -tan + PADDING_10;
        }

        loadBitmap(obliqueView1, path1, Utils.OBLIQUE_WIDTH, h1);
        loadBitmap(obliqueView2, path2, Utils.OBLIQUE_WIDTH, h2);
    }

    /**
     * Places two photos side by side at one shared height h1. The second ratio supplies only the
     * width, and its stored default records h1 / w2. At width 1000 by default: 500 × 750 each, and
     * photo 1 gets a right margin of ceil(750 / tan 82°) / 2 = 53.
     */
    private void horizontalDouble(ObliqueView obliqueView1, ObliqueView obliqueView2, String path1,
                                  String path2, String targetRatio1, String targetRatio2, boolean adjustMargins) {
        int w1, w2, h1;

        if (!TextUtils.isEmpty(targetRatio1)) {
            String[] array = targetRatio1.split(":");
            w1 = (int) (Double.parseDouble(array[0]) * Utils.OBLIQUE_WIDTH);
            h1 = (int) (Double.parseDouble(array[1]) * w1);
        } else {
            // 기본 비율은 2:3 이다
            w1 = Utils.OBLIQUE_WIDTH / 2;
            h1 = w1 * 3 / 2;
            obliqueView1.setRatio(String.format(Locale.US, "%.2f", (double) w1 / Utils.OBLIQUE_WIDTH)
                    + ":" + String.format(Locale.US, "%.2f", (double) h1 / w1));
        }

        if (!TextUtils.isEmpty(targetRatio2)) {
            String[] array = targetRatio2.split(":");
            w2 = (int) (Double.parseDouble(array[0]) * Utils.OBLIQUE_WIDTH);
        } else {
            // 기본 비율은 2:3 이다
            w2 = Utils.OBLIQUE_WIDTH / 2;
            obliqueView2.setRatio(String.format(Locale.US, "%.2f", (double) w2 / Utils.OBLIQUE_WIDTH)
                    + ":" + String.format(Locale.US, "%.2f", (double) h1 / w2));
        }

        obliqueView1.getLayoutParams().width = w1;
        obliqueView1.getLayoutParams().height = h1;
        obliqueView2.getLayoutParams().width = w2;
        obliqueView2.getLayoutParams().height = h1;

        if (adjustMargins) {
            int tan = getTanWithRightBase(h1, w1, VERTICAL_ANGLE);
            ((ViewGroup.MarginLayoutParams) obliqueView1.getLayoutParams()).rightMargin = tan / 2;
        }

        loadBitmap(obliqueView1, path1, w1, h1);
        loadBitmap(obliqueView2, path2, w2, h1);
    }

    private int getTanWithRightBase(float h, float b, float a) {
        // Returns the horizontal run of a slant of height h at angle a from the horizontal,
        // rounded up. Angles above 90 are mirrored first.
        if (a > 90) a = 180 - a;
        return (int) Math.ceil(h / Math.tan(Math.toRadians(a)));
    }

    /**
     * Returns the vertical rise over base b at angle a, rounded up, for example ceil(1000 × tan
     * 8°) = 141.
     */
    private int getTanWithBottomBase(float h, float b, float a) {
        if (a > 90) a = 180 - a;
        return (int) Math.ceil(b * Math.tan(Math.toRadians(a)));
    }

    /**
     * For each image block, show reads each photo's EXIF original date and shows it with a zoom
     * animation, hiding the text when the file, tag or read is missing. hide animates every info
     * text out.
     */
    public void showInfoText(boolean show) {
        int childCount = allLayout.getChildCount();
        for (int i = 1; i < childCount; i++) {
            View view = allLayout.getChildAt(i);
            if (view instanceof RelativeLayout) {
                RelativeLayout frame = view.findViewById(R.id.editor_frame);
                View child = frame.getChildAt(0);

                ObliqueView obliqueView1 = child.findViewById(R.id.obliqueView1);
                ObliqueView obliqueView2 = child.findViewById(R.id.obliqueView2);

                TextView infoTextView1 = child.findViewById(R.id.info_text1);
                TextView infoTextView2 = child.findViewById(R.id.info_text2);

                if (show) {
                    // Image Info Text
                    String path = DIRECTORY_PHOTO + obliqueView1.getName();
                    File file = new File(path);
                    if (file.exists()) {
                        try {
                            ExifInterface exifInterface = new ExifInterface(path);
                            String dateStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                            if (!TextUtils.isEmpty(dateStr)) {
                                infoTextView1.setText(convertDateFormat(dateStr));
                                infoTextView1.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.zoom_on_button);
                                infoTextView1.startAnimation(animation);
                            } else {
                                infoTextView1.setVisibility(View.GONE);
                            }
                        } catch (IOException e) {
                            infoTextView1.setVisibility(View.GONE);
                        }
                    } else {
                        infoTextView1.setVisibility(View.GONE);
                    }
                } else {
                    infoTextView1.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_zoom_out);
                    infoTextView1.startAnimation(animation);
                }

                // The second photo is handled only when both its view and its info text exist.
                if (obliqueView2 == null || infoTextView2 == null) continue;

                if (show) {
                    // Image Info Text
                    String path = DIRECTORY_PHOTO + obliqueView2.getName();
                    File file = new File(path);
                    if (file.exists()) {
                        try {
                            ExifInterface exifInterface = new ExifInterface(path);
                            String dateStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                            if (!TextUtils.isEmpty(dateStr)) {
                                infoTextView2.setText(convertDateFormat(dateStr));
                                infoTextView2.setVisibility(View.VISIBLE);
                                Animation animation = AnimationUtils.loadAnimation(activity, R.anim.zoom_on_button);
                                infoTextView2.startAnimation(animation);
                            } else {
                                infoTextView2.setVisibility(View.GONE);
                            }
                        } catch (IOException e) {
                            infoTextView2.setVisibility(View.GONE);
                        }
                    } else {
                        infoTextView2.setVisibility(View.GONE);
                    }
                } else {
                    infoTextView2.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_zoom_out);
                    infoTextView2.startAnimation(animation);
                }
            }
        }
    }

    public void insertInfoText(TextView infoTextView, String path) {
        // Shows the date only when "image_info" is on, the file exists and EXIF has an original
        // date. It stays hidden while the activity is in edit mode, and every other path hides it.
        if (pref.getBoolean("image_info", false) && infoTextView != null && !TextUtils.isEmpty(path)) {
            String fullPathName = DIRECTORY_PHOTO + path;
            File file = new File(fullPathName);
            if (file.exists()) {
                try {
                    ExifInterface exifInterface = new ExifInterface(fullPathName);
                    String dateStr = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    if (!TextUtils.isEmpty(dateStr)) {
                        infoTextView.setText(convertDateFormat(dateStr));
                        int visible = ((ViviAddActivity) activity).editMode ? View.GONE : View.VISIBLE;
                        infoTextView.setVisibility(visible);
                        return;
                    }
                } catch (IOException ignored) {
                    // ignored
                }
            }
        }

        if (infoTextView != null) {
            infoTextView.setVisibility(View.GONE);
        }
    }

    // EXIF 날짜(yyyy:MM:dd HH:mm:ss)를 표시 형식으로 변환한다
    public String convertDateFormat(String dateStr) {
        // Splits "yyyy:MM:dd HH:mm:ss" on whitespace and colons. The month is passed 0-based, so
        // "07" becomes 6, and seconds are dropped, so "09:30:00" shows as "09:30".
        String[] dateTime = dateStr.split("\\s+");
        String[] date = dateTime[0].split(":");
        String[] time = dateTime[1].split(":");
        return DateUtils.format(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]), "/",
                true, false) + "  " + time[0] + ":" + time[1];
    }

}
