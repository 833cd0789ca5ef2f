/*
 * Lets the user choose a photo-and-text template, resize its photo frames by dragging handles or
 * picking aspect presets, replace or swap photos, and hand the result back to the caller. initUI
 * reads the launch extras and calls replaceLayout, which inflates the template, rebinds the view
 * fields and calls displayObliqueView to size each ObliqueView from a saved ratio or defaults,
 * load its bitmap and attach the handle touch listeners. Before a template switch, the current
 * sizes are stored in ratioMap under the old number, so returning to that template restores them.
 * A ratio string is "a:b", where a is the view width divided by Utils.OBLIQUE_WIDTH and b is
 * height divided by width. Two-photo templates (number above 80) join two such strings with "$".
 * Save and back both recompute the ratios from the measured views and compare them with the launch
 * extras before returning a result.
 */
package com.lornevel.vivibook;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.dialog.CustomDialog;
import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.lib.simplecropview.animation.SimpleValueAnimator;
import com.lornevel.lib.simplecropview.animation.SimpleValueAnimatorListener;
import com.lornevel.lib.simplecropview.animation.ValueAnimatorV14;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TemplateActivity extends BaseActivity {

    /**
     * Keys the caller uses to pass the starting state; setResultOk answers with separate
     * "m"-prefixed keys instead.
     */
    public static final String EXTRA_NAME1 = "extra.NAME1";
    public static final String EXTRA_NAME2 = "extra.NAME2";
    public static final String EXTRA_TEMPLATE_NO = "extra.TEMPLATE_NO";
    public static final String EXTRA_RATIO1 = "extra.RATIO1";
    public static final String EXTRA_RATIO2 = "extra.RATIO2";
    public static final String EXTRA_HTML = "extra.HTML";

    /**
     * Angles in degrees fed to getTanWithBottomBase and getTanWithRightBase; the offset r they
     * produce shifts handles and widens neighbouring views.
     */
    private static final int HORIZONTAL_ANGLE = 8;
    private static final int VERTICAL_ANGLE = 82;
    /**
     * Lower bound for photo width and height during drags, and the floor that getNewHeight applies
     * to every preset.
     */
    private static final int MIN_OBLIQUE_SIZE = Utils.dp2px(128);
    private static final int PADDING_16 = Utils.dp2px(16);
    private static final int PADDING_10 = Utils.dp2px(10);

    LayoutInflater inflater;

    /**
     * Template number, which selects both the layout and the sizing rules: above 80 means two
     * photos, 41 to 79 get white text, 5 to 39 and above 80 get a second handle.
     */
    int templateNo = 1;
    String ratio1;
    String ratio2;
    String name1;
    String name2;
    String html;

    SlidingUpPanelLayout slidingLayout;
    FrameLayout container;
    ViewGroup templateLayout;
    View templatePanel, sizePanel;
    TextView templateTab, sizeTab;
    ImageView photo1, photo2, replace1, replace2;

    /**
     * Template button currently highlighted; templateClick reverts its drawable when another
     * button is chosen.
     */
    private View templatePrevView;
    /**
     * Highlighted size-preset button, cleared after any manual drag because the size then no
     * longer matches a preset.
     */
    View sizePrevView;

    ImageView handle1, handle2;
    ImageView swap;

    /**
     * Shared target view: replaceImage sets it to the view that will receive the picked photo, and
     * reCalculateFrameRect sets it to the view it animates.
     */
    ObliqueView obliqueView;
    ObliqueView obliqueView1, obliqueView2;
    AREditText arEditText;

    /**
     * Created lazily by setupAnimatorIfNeeded; mIsAnimating is toggled by the listener callbacks
     * so that a new preset can cancel an animation still running.
     */
    private SimpleValueAnimator mAnimator = null;
    private Interpolator mInterpolator = new DecelerateInterpolator();
    private boolean mIsAnimating = false;

    /**
     * Last raw touch coordinate; each MOVE applies only the change since the previous event and
     * then stores the new position.
     */
    float downX = 0, downY = 0;

    /**
     * maxObliqueSize caps photo heights and is set once in onCreate; imageW and imageH record the
     * first view's size when a drag ends.
     */
    int maxObliqueSize, imageW, imageH;

    /**
     * Saved ratio string per template number, either "a:b" or "a:b$a:b", read back by
     * getSavedRatio when a layout is built.
     */
    HashMap<Integer, String> ratioMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_activity);
        // Forces dark resources for this activity only, through its own delegate, without changing
        // the app-wide night mode.
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.black));

        inflater = LayoutInflater.from(this);

        slidingLayout = findViewById(R.id.sliding_layout);
        container = findViewById(R.id.container);
        templatePanel = findViewById(R.id.image_template_pannel);
        sizePanel = findViewById(R.id.image_size_panel);
        templateTab = findViewById(R.id.image_template_tab);
        sizeTab = findViewById(R.id.image_size_tab);
        photo1 = findViewById(R.id.selectedPhoto1);
        photo2 = findViewById(R.id.selectedPhoto2);
        templateTab.setSelected(true);
        // The first photo starts selected, so size presets act on obliqueView1 until the user
        // picks the second.
        photo1.setSelected(true);

        // Vertical space left for photos: screen height minus the action bar and a 48dp strip.
        maxObliqueSize = Utils.SCREEN_HEIGHT - Utils.getActionBarHeight(this) - Utils.dp2px(48);

        initToolbar();
        initUI();
    }

    private void initToolbar() {
        TextView cancelBtn = findViewById(R.id.cancel_btn);
        TextView saveBtn = findViewById(R.id.save_btn);

        cancelBtn.setOnClickListener(v -> nfinish());
        // The ratios are recomputed from the measured views first, so a result is set only when
        // something differs from the launch extras; if nothing changed, no result is set and the
        // activity simply closes.
        saveBtn.setOnClickListener(v -> {
            setRatio();
            if (!isEqualsData()) {
                setResultOk();
            }
            nfinish();
        });
    }

    private void initUI() {
        Intent intent = getIntent();
        name1 = intent.getStringExtra(EXTRA_NAME1);
        templateNo = intent.getIntExtra(EXTRA_TEMPLATE_NO, 1);
        ratio1 = intent.getStringExtra(EXTRA_RATIO1);
        html = intent.getStringExtra(EXTRA_HTML);
        // Templates above 80 carry two photos and two ratios. The incoming ratio seeds ratioMap so the
        // first layout restores it.
        if (templateNo > 80) {
            name2 = intent.getStringExtra(EXTRA_NAME2);
            ratio2 = intent.getStringExtra(EXTRA_RATIO2);
            // Both halves are required; if either is missing nothing is stored, and
            // horizontalSlant2 or verticalSlant2 fall back to their default sizes.
            if (ratio1 != null && ratio2 != null) ratioMap.put(templateNo, ratio1 + "$" + ratio2);
        } else {
            ratioMap.put(templateNo, ratio1);
        }

        // Highlighting runs before the layout is built so that templatePrevView is set for the
        // first templateClick.
        selectedTemplateButton(templateNo);
        replaceLayout(templateNo);
    }

    /**
     * Finds the child TextView whose tag equals tabNo, gives it the "ic_template_p<tag>" drawable
     * and remembers it for later reverting. Every TextView child needs a tag that parses as an
     * integer; if none matches, templatePrevView stays null.
     */
    private void selectedTemplateButton(int tabNo) {

        LinearLayout templateLayout = findViewById(R.id.template_layout);

        for (int i = 0; i < templateLayout.getChildCount(); i++) {
            View view = templateLayout.getChildAt(i);
            if (view instanceof TextView) {
                int tag = Integer.parseInt((String) view.getTag());
                if (tag == tabNo) {
                    TextView textView = (TextView) view;
                    textView.setSelected(true);
                    String name = "ic_template_p" + textView.getTag();
                    int resId = getResources().getIdentifier(name, "drawable", getPackageName());
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
                    templatePrevView = textView;
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the whole template area: old views are removed, the layout is inflated, fields are
     * rebound to the new views, and sizes are set before the view is attached. obliqueView2,
     * handle2, replace2 and swap are only reassigned when the new template uses them.
     */
    private void replaceLayout(int templateNo) {

        container.removeAllViews();
        View template = inflater.inflate(getResId(templateNo), container, false);

        templateLayout = template.findViewById(R.id.templateLayout);
        obliqueView1 = template.findViewById(R.id.obliqueView1);
        arEditText = template.findViewById(R.id.arEditText);

        // Template 84 swaps which replace button belongs to which photo; the same swap is applied
        // to replace2 below.
        int rbId = templateNo == 84 ? R.id.replace_btn2 : R.id.replace_btn1;
        replace1 = template.findViewById(rbId);
        replace1.setImageResource(R.drawable.ic_photo_image_s);
        replace1.setVisibility(View.VISIBLE);
        replace1.setOnClickListener(v -> replaceImage(obliqueView1));
        handle1 = template.findViewById(R.id.handle1);
        handle1.setVisibility(View.VISIBLE);
        // The dark inline text colour is rewritten before parsing: to white for templates 41 to
        // 79, and to light grey for all others.
        setEditableText(HtmlUtils.fromHtml(this, templateNo > 40 && templateNo < 80 ? html.replaceAll("color:#333333;", "color:#FFFFFF;") : html.replaceAll("color:#333333;", "color:#E2E2E2;")));
        // Templates 5 to 39 and two-photo templates get a second handle; templates 1 to 4 use
        // handle1 alone.
        if ((templateNo > 4 && templateNo < 40) || templateNo > 80) {
            handle2 = template.findViewById(R.id.handle2);
            handle2.setVisibility(View.VISIBLE);
        }

        if (templateNo == 41) {
            arEditText.setBackgroundResource(R.drawable.template_color_40);
            arEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
        }
        // The cover view and the text share OBLIQUE_WIDTH, split by the slant offset at a
        // 3/4-width height. For example, with OBLIQUE_WIDTH 1000, width is 750 and r is ceil(750 /
        // tan 82°) = 106, so the cover gets 500 + 53 = 553 and the text gets 500 - 53 = 447.
        if (templateNo > 41 && templateNo < 80) {
            float width = Utils.OBLIQUE_WIDTH * 3 / 4f;
            int r = getTanWithRightBase(width, VERTICAL_ANGLE);
            ObliqueView cover = template.findViewById(R.id.obliqueView_cover);
            ViewGroup.LayoutParams coverLp = cover.getLayoutParams();
            ViewGroup.LayoutParams eLp = arEditText.getLayoutParams();
            coverLp.width = Utils.OBLIQUE_WIDTH / 2 + r / 2;
            eLp.width = Utils.OBLIQUE_WIDTH / 2 - r / 2;
            arEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
        }

        if (templateNo > 80) {
            obliqueView2 = template.findViewById(R.id.obliqueView2);
            rbId = templateNo == 84 ? R.id.replace_btn1 : R.id.replace_btn2;
            replace2 = template.findViewById(rbId);
            replace2.setImageResource(R.drawable.ic_photo_image_s);
            replace2.setVisibility(View.VISIBLE);
            replace2.setOnClickListener(v -> replaceImage(obliqueView2));
            swap = template.findViewById(R.id.swap_btn);
            swap.setVisibility(View.VISIBLE);
            swap.setOnClickListener(v -> switchImage());
        }

        // Sizing and listeners are set while the template is detached, so the first layout pass
        // after addView already uses the new sizes.
        displayObliqueView();
        container.addView(template);
    }

    /**
     * Blank text is not set, so the hint shows instead. The field is made unfocusable and
     * unclickable, so it only displays the stored HTML.
     */
    private void setEditableText(Spanned spanned) {
        if (!TextUtils.isEmpty(spanned.toString().trim())) {
            arEditText.setText(spanned);
        }
        arEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.fontSize);
        arEditText.setHint(getString(R.string.vivi_096));
        arEditText.setHintTextColor(ContextCompat.getColor(this, R.color.white_t40));
        arEditText.setFocusable(false);
        arEditText.setFocusableInTouchMode(false);
        arEditText.setClickable(false);
        arEditText.setLongClickable(false);
    }

    /**
     * Loads DIRECTORY_PHOTO + name through Glide, scaled and centre-cropped to w by h, and
     * delivers it asynchronously to the view. The request is tied to this activity's lifecycle,
     * and onLoadCleared leaves the current bitmap in place.
     */
    private void loadBitmap(ObliqueView obliqueView, String name, int w, int h) {
        Glide.with(this)
                .asBitmap()
                .load(PathUtils.DIRECTORY_PHOTO + name)
                .apply(new RequestOptions()
                        .override(w, h)
                        .centerCrop())
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        obliqueView.setImageBitmap(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Templates other than 82, 84, 7 and 8, including 83 and 41 to 43, all take horizontalDefault.
     */
    private void displayObliqueView() {
        switch (templateNo) {
            case 82:
                horizontalSlant2();
                break;
            case 84:
                verticalSlant2();
                break;
            case 7:
            case 8:
                verticalSlant();
                break;
            default:
                horizontalDefault();
                break;
        }
    }

    /**
     * Single full-width photo. With a saved ratio, height is the second part times OBLIQUE_WIDTH;
     * for example, "1.00:0.75" at width 1000 gives 750. Without one, templates above 40 get 3/4 of
     * the width, and others take BitmapUtils' height for the photo at that width, capped by
     * getMaxObliqueHeight.
     */
    private void horizontalDefault() {
        String fullPath = PathUtils.DIRECTORY_PHOTO + name1;
        int h;

        ratio1 = getSavedRatio(templateNo);
        if (!TextUtils.isEmpty(ratio1)) {
            String[] t = ratio1.split(":");
            h = (int) (Double.parseDouble(t[1]) * Utils.OBLIQUE_WIDTH);
        } else {
            if (templateNo > 40) {
                h = Utils.OBLIQUE_WIDTH * 3 / 4;
            } else {
                h = BitmapUtils.getBitmapHeight(fullPath, Utils.OBLIQUE_WIDTH);
                h = Math.min(h, getMaxObliqueHeight());
            }
        }
        obliqueView1.getLayoutParams().width = Utils.OBLIQUE_WIDTH;
        obliqueView1.getLayoutParams().height = h;
        loadBitmap(obliqueView1, name1, Utils.OBLIQUE_WIDTH, h);

        // Template 3 raises handle1 by half the horizontal offset: ceil(1000 × tan 8°) = 141, so
        // the bottom margin is 70.
        if (templateNo == 3) {
            int r = getTanWithBottomBase(Utils.OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
            ViewGroup.MarginLayoutParams handle1Lp = (ViewGroup.MarginLayoutParams) handle1.getLayoutParams();
            handle1Lp.bottomMargin = r / 2;
        }

        dragHandleBottom1();
    }

    /**
     * Templates 7 and 8 use a narrower photo. A saved ratio gives width = first part ×
     * OBLIQUE_WIDTH and height = second part × width. The default at width 1000 is 500 + 50 = 550
     * wide and 825 tall.
     */
    private void verticalSlant() {

        int w, h;

        ratio1 = getSavedRatio(templateNo);
        if (!TextUtils.isEmpty(ratio1)) {
            String[] t = ratio1.split(":");
            w = (int) (Double.parseDouble(t[0]) * Utils.OBLIQUE_WIDTH);
            h = (int) (Double.parseDouble(t[1]) * w);
        } else {
            w = Utils.OBLIQUE_WIDTH / 2 + Utils.OBLIQUE_WIDTH / 20;
            h = w * 3 / 2;
        }
        obliqueView1.getLayoutParams().width = w;
        obliqueView1.getLayoutParams().height = h;
        loadBitmap(obliqueView1, name1, w, h);

        // The slant offset depends on height: ceil(825 / tan 82°) = 116. The same margin rules are
        // repeated in dragHandleBottom1 and the animation listener and must stay in step with
        // these.
        int r = getTanWithRightBase(h, VERTICAL_ANGLE);
        ViewGroup.MarginLayoutParams handle1Lp = (ViewGroup.MarginLayoutParams) handle1.getLayoutParams();
        ViewGroup.MarginLayoutParams handle2Lp = (ViewGroup.MarginLayoutParams) handle2.getLayoutParams();

        if (templateNo == 7) {
            handle1Lp.rightMargin = r;
            handle2Lp.rightMargin = r / 2;
        } else if (templateNo == 8) {
            handle2Lp.leftMargin = r / 2;
        }

        dragHandleBottom1();
        if (handle2 != null) dragHandleRight2();
    }

    /**
     * Template 82 stacks two full-width photos. The saved string is split on "$", and only the
     * height part of each ratio is used because both widths are fixed. By default each photo is
     * half the width tall.
     */
    private void horizontalSlant2() {

        String ratio = getSavedRatio(templateNo);
        int w1, h1, w2, h2;
        if (!TextUtils.isEmpty(ratio)) {
            String[] t = ratio.split("\\$");
            ratio1 = t[0];
            ratio2 = t[1];
            String[] ratio1 = this.ratio1.split(":");
            String[] ratio2 = this.ratio2.split(":");
            w1 = Utils.OBLIQUE_WIDTH;
            h1 = (int) (Double.parseDouble(ratio1[1]) * w1);
            w2 = Utils.OBLIQUE_WIDTH;
            h2 = (int) (Double.parseDouble(ratio2[1]) * w2);
        } else {
            w1 = Utils.OBLIQUE_WIDTH;
            h1 = Utils.OBLIQUE_WIDTH / 2;
            w2 = Utils.OBLIQUE_WIDTH;
            h2 = Utils.OBLIQUE_WIDTH / 2;
        }
        int r = getTanWithBottomBase(Utils.OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
        obliqueView1.getLayoutParams().width = w1;
        obliqueView1.getLayoutParams().height = h1;
        if (obliqueView2 != null) {
            obliqueView2.getLayoutParams().width = w2;
            obliqueView2.getLayoutParams().height = h2;
            ViewGroup.MarginLayoutParams obliqueView2Lp = (ViewGroup.MarginLayoutParams) obliqueView2.getLayoutParams();
            // Pulls the second view up so the two overlap by r minus PADDING_10;
            // getMaxObliqueHeight and the animation listener assume this overlap.
            obliqueView2Lp.topMargin = -r + PADDING_10;
        }
        // With no second photo name, both views show the first photo, and that name is later
        // returned as name2.
        if (TextUtils.isEmpty(name2)) name2 = name1;
        loadBitmap(obliqueView1, name1, w1, h1);
        loadBitmap(obliqueView2, name2, w2, h2);

        ViewGroup.MarginLayoutParams handle1Lp = (ViewGroup.MarginLayoutParams) handle1.getLayoutParams();
        // Here handle2 resizes the second view's height through dragHandleBottom2, not a width.
        handle1Lp.bottomMargin = r / 2;
        dragHandleBottom1();
        dragHandleBottom2();
    }

    /**
     * Template 84 places two photos side by side at one shared height. Only the first ratio sets
     * sizes; the second width is derived as w2 = OBLIQUE_WIDTH - w1 + r - PADDING_10. For example,
     * w1 = 500 and h1 = 750 give r = 106 and w2 = 606 - PADDING_10.
     */
    private void verticalSlant2() {

        String ratio = getSavedRatio(templateNo);
        int w1, h1, w2, h2;
        if (!TextUtils.isEmpty(ratio)) {
            String[] t = ratio.split("\\$");
            ratio1 = t[0];
            ratio2 = t[1];
            String[] ratio1 = this.ratio1.split(":");
            w1 = (int) (Double.parseDouble(ratio1[0]) * Utils.OBLIQUE_WIDTH);
            h1 = (int) (Double.parseDouble(ratio1[1]) * w1);
        } else {
            w1 = (Utils.OBLIQUE_WIDTH + PADDING_10) / 2;
            h1 = w1 * 3 / 2;
        }
        int r = getTanWithRightBase(h1, VERTICAL_ANGLE);
        w2 = Utils.OBLIQUE_WIDTH - w1 + r - PADDING_10;
        obliqueView1.getLayoutParams().width = w1;
        obliqueView1.getLayoutParams().height = h1;
        if (obliqueView2 != null) {
            obliqueView2.getLayoutParams().width = w2;
            obliqueView2.getLayoutParams().height = h1;
        }
        if (TextUtils.isEmpty(name2)) name2 = name1;
        loadBitmap(obliqueView1, name1, w1, h1);
        loadBitmap(obliqueView2, name2, w2, h1);

        ViewGroup.MarginLayoutParams handle2Lp = (ViewGroup.MarginLayoutParams) handle2.getLayoutParams();
        handle2Lp.rightMargin = r / 2;

        dragHandleBottom1();
        // handle2 changes obliqueView1's width through dragHandleRight2, and obliqueView2's width
        // follows from it.
        dragHandleRight2();
    }

    /**
     * Returns ceil(base / tan(angle)), with obtuse angles mirrored to 180 - angle: the horizontal
     * run of a line at that angle rising over height base. For 82° and base 1000 this gives
     * ceil(140.5) = 141.
     */
    private int getTanWithRightBase(float base, float angle) {
        double radian;
        if (angle > 90) {
            radian = Math.toRadians(180 - angle);
        } else {
            radian = Math.toRadians(angle);
        }
        return (int) Math.ceil(base / Math.tan(radian));
    }

    /**
     * Returns ceil(base × tan(angle)): the vertical rise of a line at that angle across width
     * base. Since tan 8° = 1 / tan 82°, a base of 1000 gives 141 here too.
     */
    private int getTanWithBottomBase(float base, float angle) {
        double radian;
        if (angle > 90) {
            radian = Math.toRadians(180 - angle);
        } else {
            radian = Math.toRadians(angle);
        }
        return (int) Math.ceil((base * Math.tan(radian)));
    }

    /* the handle below obliqueView 1*/
    private void dragHandleBottom1() {

        // Raw screen coordinates are used because the handle moves as the view grows, which would
        // distort view-relative positions. Returning true consumes every event, so this listener
        // keeps receiving MOVE and UP.
        handle1.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float newDown = event.getRawY();
                    obliqueView1.getLayoutParams().height += (int) (newDown - downY);
                    if (obliqueView1.getLayoutParams().height < MIN_OBLIQUE_SIZE) {
                        obliqueView1.getLayoutParams().height = MIN_OBLIQUE_SIZE;
                    }
                    // Only template 82 caps the height while dragging; other templates are only
                    // floored at MIN_OBLIQUE_SIZE here.
                    if (templateNo == 82) {
                        int max = getMaxObliqueHeight();
                        if (obliqueView1.getLayoutParams().height > max) {
                            obliqueView1.getLayoutParams().height = max;
                        }
                    }
                    obliqueView1.requestLayout();

                    switch (templateNo) {
                        case 7:
                        case 8:
                            int r = getTanWithRightBase(obliqueView1.getLayoutParams().height, VERTICAL_ANGLE);
                            ViewGroup.MarginLayoutParams handle1Lp = (ViewGroup.MarginLayoutParams) handle1.getLayoutParams();
                            ViewGroup.MarginLayoutParams handle2Lp = (ViewGroup.MarginLayoutParams) handle2.getLayoutParams();

                            if (templateNo == 7) {
                                handle1Lp.rightMargin = r;
                                handle2Lp.rightMargin = r / 2;
                            } else if (templateNo == 8) {
                                handle2Lp.leftMargin = r / 2;
                            }
                            break;
                        case 84:
                            // For template 84 the second photo matches the new height, and its
                            // width is recomputed from the new slant offset, as in verticalSlant2.
                            obliqueView2.getLayoutParams().height = obliqueView1.getLayoutParams().height;
                            obliqueView2.requestLayout();
                            int tanW = getTanWithRightBase(obliqueView1.getLayoutParams().height, VERTICAL_ANGLE);
                            obliqueView2.getLayoutParams().width = Utils.OBLIQUE_WIDTH - obliqueView1.getLayoutParams().width + tanW - PADDING_10;
                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) handle2.getLayoutParams();
                            lp.rightMargin = tanW / 2;
                            break;
                    }

                    if (templateNo > 4 && templateNo < 40) {
                        arEditText.getLayoutParams().height = obliqueView1.getLayoutParams().height;
                    }

                    downY = newDown;
                    break;

                // getWidth and getHeight give the last completed layout, which may lag behind the
                // params just set. Clearing the preset highlight marks the size as custom.
                case MotionEvent.ACTION_UP:
                    imageW = obliqueView1.getWidth();
                    imageH = obliqueView1.getHeight();
                    unSelectedSizePreView();
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    /* the handle below obliqueView 2*/
    private void dragHandleBottom2() {

        handle2.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downY = event.getRawY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float newDown = event.getRawY();
                    obliqueView2.getLayoutParams().height += (int) (newDown - downY);
                    if (obliqueView2.getLayoutParams().height < MIN_OBLIQUE_SIZE) {
                        obliqueView2.getLayoutParams().height = MIN_OBLIQUE_SIZE;
                    }
                    obliqueView2.requestLayout();

                    downY = newDown;
                    break;

                case MotionEvent.ACTION_UP:
                    imageW = obliqueView1.getWidth();
                    imageH = obliqueView1.getHeight();
                    unSelectedSizePreView();
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    /* the side handle that resizes the width of obliqueView 1*/
    private void dragHandleRight2() {

        handle2.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    break;

                case MotionEvent.ACTION_MOVE:
                    float newDown = event.getRawX();
                    if (templateNo == 5 || templateNo == 7 || templateNo == 83 || templateNo == 84) {
                        obliqueView1.getLayoutParams().width += (int) (newDown - downX);
                    } else if (templateNo == 6 || templateNo == 8) {
                        obliqueView1.getLayoutParams().width += (int) (downX - newDown);
                    }
                    if (obliqueView1.getLayoutParams().width < MIN_OBLIQUE_SIZE) {
                        obliqueView1.getLayoutParams().width = MIN_OBLIQUE_SIZE;
                    }

                    int r = getTanWithRightBase(obliqueView1.getLayoutParams().height, VERTICAL_ANGLE);
                    // Two-photo templates cap the first width so that the second view keeps
                    // MIN_OBLIQUE_SIZE: for 84, w2 = OBLIQUE_WIDTH - w1 + r - PADDING_10 reaches
                    // MIN exactly at this cap.
                    int max = Utils.OBLIQUE_WIDTH - MIN_OBLIQUE_SIZE / 4;
                    if (templateNo > 80) {
                        max = Utils.OBLIQUE_WIDTH - MIN_OBLIQUE_SIZE + r - PADDING_10;
                    }
                    if (obliqueView1.getLayoutParams().width > max) {
                        obliqueView1.getLayoutParams().width = max;
                    }
                    obliqueView1.requestLayout();
                    if (templateNo >= 5 && templateNo <= 8) {
                        arEditText.getLayoutParams().height = obliqueView1.getLayoutParams().height;
                    }

                    if (obliqueView2 != null) {
                        if (templateNo == 83) {
                            obliqueView2.getLayoutParams().width = Utils.OBLIQUE_WIDTH - obliqueView1.getLayoutParams().width - PADDING_10;
                        } else if (templateNo == 84) {
                            // The floor at MIN_OBLIQUE_SIZE also covers the case where r has
                            // shrunk since the cap was computed.
                            int tanW = Math.max(Utils.OBLIQUE_WIDTH - obliqueView1.getLayoutParams().width + r - PADDING_10, MIN_OBLIQUE_SIZE);
                            obliqueView2.getLayoutParams().width = tanW;
                        }
                        obliqueView2.requestLayout();
                    }
                    downX = newDown;
                    break;

                case MotionEvent.ACTION_UP:
                    imageW = obliqueView1.getWidth();
                    imageH = obliqueView1.getHeight();
                    unSelectedSizePreView();
                    break;
                default:
                    break;
            }
            return true;
        });
    }

    /**
     * Animates the selected photo's height toward the preset's height at its current width, capped
     * by getMaxObliqueHeight. For example, width 1000 with "16:9" targets 562; from 750, diffH is
     * -188, applied over 300ms. Any running animation is cancelled first.
     */
    private void reCalculateFrameRect(String ratio) {
        if (mIsAnimating) {
            getAnimator().cancelAnimation();
        }

        obliqueView = getSelectedObliqueView();

        final int W = obliqueView.getLayoutParams().width;

        final int currentH = obliqueView.getLayoutParams().height;
        final float diffH = Math.min(getNewHeight(ratio, W), getMaxObliqueHeight()) - currentH;
        int newHeight = currentH + (int) diffH;

        // getNewHeight already floors at MIN_OBLIQUE_SIZE, so the first toast fires when the
        // target sits at the minimum, and the second when it hits the cap.
        if (newHeight <= MIN_OBLIQUE_SIZE) {
            Utils.ShowToast(this, getString(R.string.vivi_107));
        } else if (newHeight >= getMaxObliqueHeight()) {
            Utils.ShowToast(this, getString(R.string.vivi_108));
        }

        // An unchanged target shows the bound toast if one applies, but starts no animation.
        if (Math.abs(diffH) == 0) {
            return;
        }

        final SimpleValueAnimator animator = getAnimator();
        animator.addAnimatorListener(new SimpleValueAnimatorListener() {
            @Override
            public void onAnimationStarted() {
                mIsAnimating = true;
            }

            @Override
            public void onAnimationUpdated(float scale) {
                // h runs from currentH at scale 0 to currentH + diffH at scale 1; dependants are
                // updated on each frame, just as the drag handlers do.
                int h = (int) (currentH + diffH * scale);
                obliqueView.getLayoutParams().height = h;
                obliqueView.requestLayout();

                int r;
                switch (templateNo) {
                    case 7:
                    case 8:
                        r = getTanWithRightBase(obliqueView1.getLayoutParams().height, VERTICAL_ANGLE);
                        ViewGroup.MarginLayoutParams handle1Lp = (ViewGroup.MarginLayoutParams) handle1.getLayoutParams();
                        ViewGroup.MarginLayoutParams handle2Lp = (ViewGroup.MarginLayoutParams) handle2.getLayoutParams();

                        if (templateNo == 7) {
                            handle1Lp.rightMargin = r;
                            handle2Lp.rightMargin = r / 2;
                        } else if (templateNo == 8) {
                            handle2Lp.leftMargin = r / 2;
                        }
                        break;
                    case 82:
                        if (obliqueView == obliqueView2) {
                            r = getTanWithBottomBase(Utils.OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
                            int newObliqueView2H = h;
                            int noV2H;

                            // Combined height of the two stacked views, minus their overlap. When
                            // it exceeds maxObliqueSize, the first view shrinks toward the
                            // leftover space in step with the animation scale.
                            noV2H = obliqueView1.getLayoutParams().height + newObliqueView2H - r + PADDING_10;
                            if (noV2H > maxObliqueSize) {
                                int currentV1H = obliqueView1.getLayoutParams().height;
                                // n2 is the first view's height that makes the stacked total equal
                                // maxObliqueSize, also capped. Because currentV1H is re-read on
                                // each frame, each step starts from the height the previous frame
                                // already set.
                                int n2 = Math.min(maxObliqueSize - newObliqueView2H + r - PADDING_10, getMaxObliqueHeight());
                                int a = n2 - currentV1H;
                                obliqueView1.getLayoutParams().height = (int) (currentV1H + a * scale);
                                obliqueView1.requestLayout();
                            }
                        }
                        break;
                    case 84:
                        // For template 84 the view not being animated copies the height, and its
                        // width is recomputed from the animated view's width and the new slant
                        // offset.
                        ObliqueView view;
                        if(obliqueView == obliqueView2){
                            view = obliqueView1;
                        } else {
                            view = obliqueView2;
                        }
                        view.getLayoutParams().height = obliqueView.getLayoutParams().height;
                        view.requestLayout();

                        r = getTanWithRightBase(obliqueView.getLayoutParams().height, VERTICAL_ANGLE);
                        view.getLayoutParams().width = Utils.OBLIQUE_WIDTH - obliqueView.getLayoutParams().width + r - PADDING_10;
                        ViewGroup.MarginLayoutParams Lp = (ViewGroup.MarginLayoutParams) handle2.getLayoutParams();
                        Lp.rightMargin = r / 2;
                        break;
                }

                if (templateNo > 4 && templateNo < 40) {
                    arEditText.getLayoutParams().height = obliqueView1.getLayoutParams().height;
                }
            }

            @Override
            public void onAnimationFinished() {
                mIsAnimating = false;
            }
        });

        animator.startAnimation(300);
    }

    /**
     * One animator, created with a decelerate interpolator, serves every preset animation.
     */
    private SimpleValueAnimator getAnimator() {
        setupAnimatorIfNeeded();
        return mAnimator;
    }

    private void setupAnimatorIfNeeded() {
        if (mAnimator == null) {
            mAnimator = new ValueAnimatorV14(mInterpolator);
        }
    }

    /**
     * Tags are read as width:height, so "3:4" is taller than wide; for example, "2.39:1" at width
     * 1000 gives 418. "1:0" fills the screen minus 48dp and "0:1" gives the minimum. Any other tag
     * uses the photo's height at obliqueView1's current width, whichever view is selected. The
     * result is never below MIN_OBLIQUE_SIZE.
     */
    private int getNewHeight(String ratio, int width) {
        float newHeight;
        switch (ratio){
            case "1:1":
                newHeight = width;
                break;
            case "1:2":
                newHeight = width * 2f;
                break;
            case "2:1":
                newHeight = width / 2f;
                break;
            case "2:3":
                newHeight = width * 3 / 2f;
                break;
            case "3:2":
                newHeight = width * 2 / 3f;
                break;
            case "3:4":
                newHeight = width * 4 / 3f;
                break;
            case "4:3":
                newHeight = width * 3 / 4f;
                break;
            case "4:5":
                newHeight = width * 5 / 4f;
                break;
            case "5:4":
                newHeight = width * 4 / 5f;
                break;
            case "16:9":
                newHeight = width * 9 / 16f;
                break;
            case "9:16":
                newHeight = width * 16 / 9f;
                break;
            case "2.39:1":
                newHeight = width / 2.39f;
                break;
            case "1:0":
                newHeight = Utils.SCREEN_HEIGHT - Utils.dp2px(48);
                break;
            case "0:1":
                newHeight = MIN_OBLIQUE_SIZE;
                break;
            default:
                newHeight = BitmapUtils.getBitmapHeight(PathUtils.DIRECTORY_PHOTO + name1, obliqueView1.getWidth());
        }
        return Math.max((int)newHeight, MIN_OBLIQUE_SIZE);
    }

    /**
     * For template 82 the cap leaves room for the second stacked view at its minimum: h1 + MIN - r
     * + PADDING_10 must not exceed maxObliqueSize, which gives this subtraction.
     */
    private int getMaxObliqueHeight() {
        int max = maxObliqueSize;
        int r = 0;
        if (templateNo == 82) {
            r = getTanWithBottomBase(Utils.OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
            max -= MIN_OBLIQUE_SIZE - r + PADDING_10;
        }
        return max;
    }

    /**
     * Records the target before opening the gallery. If permission is missing,
     * onRequestPermissionsResult opens the gallery after it is granted, and setPhotoView later
     * reads the recorded target.
     */
    public void replaceImage(ObliqueView obliqueView) {
        this.obliqueView = obliqueView;
        if (PermissionUtils.checkImagePermission(this, Utils.REQUEST_READ_MEDIA_IMAGES)) {
            Utils.openGallery(this, 1);
        }
    }

    /**
     * Swaps the stored names and reloads both views at their current measured sizes; frame sizes
     * and ratios stay with the views.
     */
    public void switchImage() {
        String temp = name1;
        name1 = name2;
        name2 = temp;

        loadBitmap(obliqueView1, name1, obliqueView1.getWidth(), obliqueView1.getHeight());
        loadBitmap(obliqueView2, name2, obliqueView2.getWidth(), obliqueView2.getHeight());
    }

    public void templateClick(View v) {
        if (!Utils.clickInterval()) return;
        Utils.playAnimateButton(v);
        // Must run before templateNo is reassigned, so that the current sizes are saved under the
        // template being left.
        saveRatio(templateNo);

        templateNo = Integer.parseInt((String) v.getTag());
        TextView textView = (TextView) v;
        textView.setSelected(true);
        String name = "ic_template_p" + textView.getTag();
        int resId = getResources().getIdentifier(name, "drawable", getPackageName());
        textView.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);

        if (templatePrevView != null && templatePrevView != v) {
            TextView tv = (TextView) templatePrevView;
            tv.setSelected(false);
            String tag = "ic_template_" + tv.getTag();
            int rId = getResources().getIdentifier(tag, "drawable", getPackageName());
            tv.setCompoundDrawablesWithIntrinsicBounds(0, rId, 0, 0);
        }
        templatePrevView = v;

        replaceLayout(templateNo);
    }

    /**
     * A new button is highlighted and the previous one cleared; tapping the already selected
     * preset runs the resize again.
     */
    public void imageSizeClick(View v) {
        if (!Utils.clickInterval()) return;
        Utils.playAnimateButton(v);

        String tag;
        TextView textView = (TextView) v;
        if(v != sizePrevView) {
            textView.setSelected(true);
            Utils.setTextViewDrawableColor(this, textView, R.color.black);
            unSelectedSizePreView();
            sizePrevView = v;
        }
        tag = v.getTag().toString();
        reCalculateFrameRect(tag);
    }

    /**
     * Also nulls sizePrevView, so the next tap on the same button counts as a new selection in
     * imageSizeClick.
     */
    public void unSelectedSizePreView() {
        if (sizePrevView != null) {
            TextView tv = (TextView) sizePrevView;
            tv.setSelected(false);
            Utils.setTextViewDrawableColor(this, tv, R.color.white);
            sizePrevView = null;
        }
    }

    /**
     * Only toggles the panel between collapsed and expanded, leaving other panel states alone. The
     * photo selectors decide which view the size presets act on.
     */
    public void imageMenuClick(View v) {
        Utils.playAnimateButton(v);
        switch (v.getId()) {
            case R.id.dragView:
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
                break;

            case R.id.image_template_tab:
                if (templateTab.isSelected()) return;
                setSelectedTab(templateTab, sizeTab);
                changeLayout(templatePanel, sizePanel);
                // The photo selectors are hidden on the template tab and shown on the size tab
                // only for two-photo templates.
                selectedImageLayout(View.GONE);
                break;

            case R.id.image_size_tab:
                if (sizeTab.isSelected()) return;
                setSelectedTab(sizeTab, templateTab);
                changeLayout(sizePanel, templatePanel);
                if (templateNo > 80) selectedImageLayout(View.VISIBLE);
                break;

            case R.id.selectedPhoto1:
                if (photo1.isSelected()) return;
                photo1.setSelected(true);
                photo2.setSelected(false);
                break;

            case R.id.selectedPhoto2:
                if (photo2.isSelected()) return;
                photo2.setSelected(true);
                photo1.setSelected(false);
                break;
        }
    }

    private void setSelectedTab(TextView tabOn, TextView tabOff) {
        tabOn.setSelected(true);
        tabOn.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        Utils.setTextViewDrawableColor(this, tabOn, R.color.colorPrimary);

        tabOff.setSelected(false);
        tabOff.setTextColor(ContextCompat.getColor(this, R.color.white_t60));
        Utils.setTextViewDrawableColor(this, tabOff, R.color.grey_01);
    }

    private void changeLayout(View on, View off) {
        off.setVisibility(View.GONE);
        on.setVisibility(View.VISIBLE);
        on.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_pager));
    }

    private void selectedImageLayout(int visibility) {
        photo1.setVisibility(visibility);
        photo2.setVisibility(visibility);
    }

    /**
     * Returns obliqueView2 only for two-photo templates with the second photo selected; otherwise
     * it returns obliqueView1.
     */
    private ObliqueView getSelectedObliqueView() {
        ObliqueView obliqueView = this.obliqueView1;

        if (templateNo > 80) {
            if (photo2.isSelected()) obliqueView = this.obliqueView2;
        }
        return obliqueView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first picked Uri in "extra.SELECTION" is used; lockState2 is reset after every
        // result, whatever the request code.
        if (requestCode == Utils.REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                PathUtils.createDirectory(PathUtils.DIRECTORY_PHOTO);
                ArrayList<Uri> mSelected = data.getParcelableArrayListExtra("extra.SELECTION");
                if (mSelected != null && !mSelected.isEmpty()) {
                    setPhotoView(mSelected.get(0));
                }
            }
        }
        Utils.lockState2 = false;
    }

    /**
     * Copies the picked file into DIRECTORY_PHOTO under a time-based name, keeping ".gif" files as
     * GIF and saving everything else as JPEG. A StringIndexOutOfBoundsException from getExtension
     * also falls back to JPEG. The new name then replaces name1 or name2, depending on which view
     * requested it.
     */
    private void setPhotoView(Uri mSelected) {

        String filepath = PathUtils.getPathFromUri(this, mSelected);
        if (!TextUtils.isEmpty(filepath)) {
            String name;
            try {
                if (PathUtils.getExtension(filepath).equalsIgnoreCase(".gif")) {
                    name = Utils.getTime() + "_1.gif";
                    BitmapUtils.saveGifImage(filepath, PathUtils.DIRECTORY_PHOTO + name);
                } else {
                    name = Utils.getTime() + "_1.jpg";
                    BitmapUtils.saveBitmapImage(filepath, PathUtils.DIRECTORY_PHOTO + name);
                }
            } catch (StringIndexOutOfBoundsException e) {
                name = Utils.getTime() + "_1.jpg";
                BitmapUtils.saveBitmapImage(filepath, PathUtils.DIRECTORY_PHOTO + name);
            }

            if (obliqueView == obliqueView1) {
                name1 = name;
            } else if (obliqueView == obliqueView2) {
                name2 = name;
            }
            loadBitmap(obliqueView, name, obliqueView.getWidth(), obliqueView.getHeight());
        }
    }

    /**
     * Shows msg as a toast, then closes with the same exit animation as nfinish.
     */
    private void setError(String msg) {
        Utils.ShowToast(this, msg);
        nfinish();
    }

    /**
     * Closes with no enter animation and the fade_zoom_out exit.
     */
    private void nfinish() {
        finish();
        overridePendingTransition(0, R.anim.fade_zoom_out);
    }

    @Override
    public void onBackPressed() {
        // Ratios come from measured sizes, so unchanged data closes at once; otherwise a dialog
        // offers discard (dismissClickListener) or save (saveClickListener).
        setRatio();
        if (!isEqualsData()) {
            mCustomDialog = new CustomDialog(this, "", getString(R.string.vivi_097), getString(R.string.dialog_06), getString(R.string.dialog_07), dismissClickListener, saveClickListener);
            mCustomDialog.show();
        } else {
            nfinish();
        }
    }

    private void setRatio() {
        ratio1 = getImageRatio(obliqueView1);
        if (templateNo > 80) {
            ratio2 = getImageRatio(obliqueView2);
        }
    }

    /**
     * Reuses the launching intent as the result, adding the second name and ratio only for
     * two-photo templates.
     */
    private void setResultOk() {
        Intent intent = getIntent();
        intent.putExtra("mName1", name1);
        intent.putExtra("mTemplateNo", templateNo);
        intent.putExtra("mRatio1", ratio1);
        intent.putExtra("mHtml", html);
        if (templateNo > 80) {
            intent.putExtra("mName2", name2);
            intent.putExtra("mRatio2", ratio2);
        }
        setResult(RESULT_OK, intent);
    }

    /**
     * Equivalent to requiring every compared field to match. Ratios are compared as strings, so an
     * incoming ratio matches only when it uses the same two-decimal "a:b" text that getImageRatio
     * produces.
     */
    private boolean isEqualsData() {
        Intent intent = getIntent();
        boolean b = true;

        boolean f1 = name1.equals(intent.getStringExtra(EXTRA_NAME1));
        boolean f2 = templateNo == intent.getIntExtra(EXTRA_TEMPLATE_NO, 1);
        boolean f3 = ratio1.equals(intent.getStringExtra(EXTRA_RATIO1));

        if (templateNo > 80) {
            boolean f4 = name2.equals(intent.getStringExtra(EXTRA_NAME2));
            boolean f5 = ratio2.equals(intent.getStringExtra(EXTRA_RATIO2));
            if (f1 && f4 && f2) {
                if (!f3 || !f5) {
                    b = false;
                }
            } else {
                b = false;
            }
        } else {
            if (f1 && f2) {
                if (!f3) {
                    b = false;
                }
            } else {
                b = false;
            }
        }
        return b;
    }

    /**
     * For example, a view 1000 wide and 750 tall with OBLIQUE_WIDTH 1000 gives "1.00:0.75".
     * Locale.US keeps the decimal point as '.', so split(":") and parseDouble read the string back
     * on any device locale.
     */
    private String getImageRatio(ObliqueView obliqueView) {
        double ratio1 = (double) obliqueView.getWidth() / Utils.OBLIQUE_WIDTH;
        double ratio2 = (double) obliqueView.getHeight() / obliqueView.getWidth();
        return String.format(Locale.US, "%.2f", ratio1) + ":" + String.format(Locale.US, "%.2f", ratio2);
    }

    /**
     * Also refreshes the ratio1 and ratio2 fields from the measured views, not just the map entry.
     */
    private void saveRatio(int templateNo) {
        ratio1 = getImageRatio(obliqueView1);
        if (templateNo > 80) {
            ratio2 = getImageRatio(obliqueView2);
            ratioMap.put(templateNo, ratio1 + "$" + ratio2);
        } else {
            ratioMap.put(templateNo, ratio1);
        }
    }

    /**
     * Returns null for a template not yet visited; the sizing methods then apply their defaults.
     */
    private String getSavedRatio(int templateNo) {
        if (ratioMap.containsKey(templateNo)) {
            return ratioMap.get(templateNo);
        } else {
            return null;
        }
    }

    /**
     * Discards changes: closes without setting a result.
     */
    public View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
            nfinish();
        }
    };

    /**
     * Saves: stores the current state as the result, then closes.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCustomDialog.dismiss();
            setResultOk();
            nfinish();
        }
    };

    private CustomDialog mCustomDialog;

    /**
     * Opens the gallery once image permission is granted, completing the flow started in
     * replaceImage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Utils.REQUEST_READ_MEDIA_IMAGES && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Utils.openGallery(this, 1);
            }
        }
    }

    /**
     * Any template number not listed, such as 83, uses template_1.
     */
    private int getResId(int templateNo) {
        switch (templateNo) {
            case 3:
                return R.layout.template_3;
            case 7:
                return R.layout.template_7;
            case 8:
                return R.layout.template_8;
            case 41:
                return R.layout.template_41;
            case 42:
                return R.layout.template_42;
            case 43:
                return R.layout.template_43;
            case 82:
                return R.layout.template_82;
            case 84:
                return R.layout.template_84;
            default:
                return R.layout.template_1;
        }
    }
}
