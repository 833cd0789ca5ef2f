/*
 * Renders one memo as a printable summary page for the Android print framework. onLayout converts
 * the chosen paper size to a page size. On a background task it then inflates a page view and
 * fills it from the top with a header, the memo's image blocks and its text, split into chunks by
 * line count. It stops once a view no longer fits the remaining height. onWrite later draws each
 * laid-out page view whose index is in the requested ranges onto a new PrintedPdfDocument and
 * streams it to the destination, and the two callbacks share page size, remaining height, line
 * height and the page list through fields.
 */
package com.lornevel.print;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lornevel.lib.CircleImageView;
import com.lornevel.lib.are.AREditText;
import com.lornevel.lib.bitmap.BitmapResizerFactory;
import com.lornevel.lib.bitmap.BitmapUtils;
import com.lornevel.lib.bubbles.BubbleLayout;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.AsyncTaskExecutorService;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The framework calls onLayout before onWrite, and onWrite depends on mPrintAttributes, the page
 * size fields and mPdfPageViews that the last completed layout set.
 */
public class SummaryPDFAdapter extends PrintDocumentAdapter {

    private Context context;
    /**
     * Source of the HTML body, title, tags, folder, colour and edited timestamp read throughout
     * the layout.
     */
    private Memo memo;
    /**
     * Header views, assigned by FindPdfHeader and filled by SetPdfHeader; they point into the most
     * recently inflated header.
     */
    private LinearLayout tagContainer;
    private TextView title, folder, day, date;
    private ImageView favorite;
    /**
     * isBg fills page backgrounds, isStyle keeps text spans, isFont picks the memo font. isTv
     * marks that the next addViewToPage uses a line-count height, isComplete stops the block loop,
     * and isJaZhLanguage turns off cutting text chunks back to a space.
     */
    private boolean isBg, isStyle, isFont, isTv, isComplete, isJaZhLanguage;
    /**
     * Obtained once in the constructor and used for every page, header, image and text view, all
     * inflated without a parent.
     */
    private LayoutInflater mInflater;
    //设置图片每阶段的大小
    private int OBLIQUE_WIDTH = Utils.SCREEN_WIDTH - Utils.dp2px(16), PADDING_LEFT_PX, PADDING_TOP_PX, PADDING_VIEW_LEFT_PX, PADDING_VIEW_TOP_PX, mRenderPageHeight;
    /**
     * PDF_PAGE_WIDTH and PDF_PAGE_HEIGHT are set by onLayout and serve both as the PDF page size
     * and as the exact measure size of views. TEXT_HEIGHT is the per-line height, set as a side
     * effect of getMaxLineCount and read by addViewToPage.
     */
    private double TEXT_HEIGHT, PDF_PAGE_HEIGHT, PDF_PAGE_WIDTH;
    /**
     * Angles in degrees for the tan helpers: 8 for stacked pairs through getTanWithBottomBase, and
     * 82 for upright layouts through getTanWithRightBase.
     */
    private static final int HORIZONTAL_ANGLE = 8, VERTICAL_ANGLE = 82;
    /**
     * Fixed paddings for text inside image templates and for the top-margin offset of stacked
     * oblique images.
     */
    private static final int PADDING_16 = Utils.dp2px(16), PADDING_10 = Utils.dp2px(10);
    //初始化PDF文档及布局
    private int textLine = 0;
    /**
     * Created anew by each onWrite, then closed and cleared by ClosePDFDocument in its finally
     * block.
     */
    private PrintedPdfDocument mPdfDocument;
    private PrintAttributes mPrintAttributes;
    /**
     * Page views in page order, where index i becomes PDF page i + 1. onLayout rebuilds the list
     * and adds only mPdfPageView, so a successful layout reports one page.
     */
    private List<View> mPdfPageViews = null;
    /**
     * Page currently being filled; addViewToPage appends views into its pdf_layout child.
     */
    private ViewGroup mPdfPageView;
    /**
     * Stays Typeface.DEFAULT unless isFont selected the memo's font in the constructor; it is
     * applied to header and body text.
     */
    private Typeface typeface = Typeface.DEFAULT;

    //设置不同阶段的layout 高度及页码
    private Map<String, String> mPages = new HashMap<>();
    /**
     * Per-chunk results of stringDisplayed. mPages maps the chunk index as a string to its start
     * and end offsets joined by the end-marker character, and mLines maps it to the chunk's
     * counted lines. Both maps are replaced on each stringDisplayed call and read by addNote.
     */
    private Map<String, Integer> mLines = new HashMap<>();

    /**
     * Margins come from preferences in dp (defaults 40 for left and right, 20 for top) and are
     * converted to pixels once, so later preference changes affect only adapters created
     * afterwards. Header and content padding come from dimension resources.
     */
    public SummaryPDFAdapter(Activity context, Memo memo, boolean isBg, boolean isStyle, boolean isFont) {
        this.context = context;
        this.memo = memo;
        this.isBg = isBg;
        this.isStyle = isStyle;
        this.isFont = isFont;
        //init padding
        PADDING_LEFT_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_LEFT_MARGIN", 40));
        PADDING_TOP_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_TOP_MARGIN", 20));

        PADDING_VIEW_LEFT_PX = context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        PADDING_VIEW_TOP_PX = context.getResources().getDimensionPixelSize(R.dimen.dimen_12);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Japanese and Chinese text is not cut back to the last space when stringDisplayed splits
        // it into chunks.
        String appLanguage = context.getResources().getConfiguration().locale.getLanguage();
        isJaZhLanguage = appLanguage.equals("ja") || appLanguage.equals("zh");

        if (isFont) {
            typeface = Utils.getStringTypeface(memo.getFont());
        }
    }

    @Override
    public void onLayout(PrintAttributes printAttributes, PrintAttributes newAttributes,
                         final CancellationSignal cancellationSignal, final LayoutResultCallback callback,
                         Bundle metadata) {

        // Media sizes are given in thousandths of an inch (mils).
        int width = newAttributes.getMediaSize().getWidthMils();
        int height = newAttributes.getMediaSize().getHeightMils();

        // zoom is 2.4 at 480 dpi and scales linearly with screen density. For portrait paper it is
        // also multiplied by A4 width over paper width, so every portrait size ends up as wide as
        // A4. Example: at 480 dpi on A4 portrait, zoom stays 2.4.
        double zoom = 2.4 * context.getResources().getDisplayMetrics().densityDpi / 480;
        if (newAttributes.getMediaSize().isPortrait()) {
            zoom = zoom * PrintAttributes.MediaSize.ISO_A4.getWidthMils() / width;
        }
        // Mils ÷ 1000 gives inches and × 72 gives points, both scaled by zoom; at zoom 2.4 this is
        // mils × 0.1728.
        PDF_PAGE_WIDTH = width * zoom / 1000 * 72;
        PDF_PAGE_HEIGHT = height * zoom / 1000 * 72;

        // Each write creates its document from the last layout's attributes and closes it at the end.
        mPrintAttributes = newAttributes;

        // A cancel that arrives before this point reports onLayoutCancelled and skips the layout
        // work.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        //放到异步任务中执行
        new AsyncTaskExecutorService<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void v) {
                // Any exception while inflating or parsing, such as a block with too few fields,
                // ends the layout as failed.
                try {
                    // Reset for each layout: a new page list and a new first page whose remaining
                    // height starts at page height minus twice the top margin. The header is
                    // offered first.
                    isComplete = false;
                    mPdfPageViews = new ArrayList<>();
                    mPdfPageView = getPdfPageView(0);
                    View headerView = getSummaryHeaderView();
                    addViewToPage(headerView);

                    // The HTML body is a series of blocks joined by a fixed separator. Each block
                    // starts with an image or a text marker, and blocks with neither are skipped.
                    String[] contents = memo.getHtml().split("\u3014\u2235\u3015");
                    for (String content : contents) {
                        if (content.startsWith("\u3014img\u3015")) {
                            // substring(5) drops the marker. The rest is image data, optionally
                            // followed by text after a second separator, and the image data holds
                            // the current image plus, after a third separator, a second image.
                            // Each image entry has the fields name, template number and ratio,
                            // where the literal "null" means no ratio.
                            content = content.substring(5);
                            String[] imgs = content.split("\u3014\uff04\u3015");
                            String[] imgCurrent = imgs[0].split("\u3014%\u3015");
                            String[] curImgs = imgCurrent[0].split("\u2015");
                            int template = Integer.parseInt(curImgs[1]);
                            String txt = imgs.length > 1 ? imgs[1] : "";
                            // A second image entry supplies only the right-hand image and its
                            // ratio; its template field is not read.
                            if (imgCurrent.length > 1) {
                                String[] preImgs = imgCurrent[1].split("\u2015");
                                getSummaryPhotoView(template, curImgs[0], !"null".equals(curImgs[2]) ? curImgs[2] : null, preImgs[0], !"null".equals(preImgs[2]) ? preImgs[2] : null, txt);
                            } else
                                getSummaryPhotoView(template, curImgs[0], !"null".equals(curImgs[2]) ? curImgs[2] : null, null, null, txt);
                        } else if (content.startsWith("\u3014txt\u3015")) {
                            // Text block fields are split the same way as image fields. The third
                            // field is the HTML, and a block with fewer fields yields an empty
                            // note.
                            content = content.substring(5);
                            String[] texts = content.split("\u2015");
                            getSummaryNoteView(texts.length > 2 ? texts[2] : "");
                        }
                        // Once any view has failed to fit, later blocks are skipped.
                        if (isComplete) break;
                    }

                    // The partly filled page is added last, so the list holds this single page.
                    mPdfPageViews.add(mPdfPageView);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // The document name joins a fixed prefix with getPdfName, and the layout is always
                // reported as changed.
                if (aBoolean) {
                    PrintDocumentInfo info = new PrintDocumentInfo.Builder("vivi_" + getPdfName(memo))
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(mPdfPageViews.size())
                            .build();
                    callback.onLayoutFinished(info, true);
                } else
                    callback.onLayoutFailed(null);
            }
        }.execute();
    }

    @Override
    public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, final WriteResultCallback callback) {

        // A cancel request reports cancellation at once. The background write still runs and
        // closes the document, and onWriteFinished is skipped if the signal is cancelled.
        cancellationSignal.setOnCancelListener(() -> {
            callback.onWriteCancelled();
        });

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                // A new document for each write, built from the attributes stored by the last
                // onLayout.
                mPdfDocument = new PrintedPdfDocument(context, mPrintAttributes);
                // All pages are drawn before anything is written to the descriptor.
                writePDFDocument(pageRanges, mPdfDocument);

                boolean success;
                try {
                    // Writes straight to the framework's descriptor; any failure reports
                    // onWriteFailed with the exception text.
                    mPdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                    success = true;
                } catch (Exception e) {
                    callback.onWriteFailed(e.toString());
                    success = false;
                } finally {
                    // The document is closed whether or not writing succeeded.
                    ClosePDFDocument();
                }
                // Finishing reports the same ranges that were requested.
                if (success && !cancellationSignal.isCanceled())
                    callback.onWriteFinished(pageRanges);
                return success;
            }
        }.execute();
    }

    /**
     * Draws each laid-out page whose zero-based index falls in the requested ranges. Views are
     * measured and laid out exactly at the canvas size, which matches the page size given in
     * PageInfo, then drawn straight onto the page canvas. Pages outside the ranges are never
     * started, so they are absent from the output.
     */
    private void writePDFDocument(final PageRange[] pageRanges, PrintedPdfDocument document) {
        for (int i = 0; i < mPdfPageViews.size(); i++) {
            if (pageRangesContainPage(i, pageRanges)) {
                final View view = mPdfPageViews.get(i);

                // PageInfo page numbers start at 1, while the list index starts at 0.
                final int pageNum = i + 1;
                final PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder((int) PDF_PAGE_WIDTH, (int) PDF_PAGE_HEIGHT, pageNum).create());
                final Canvas canvas = page.getCanvas();
                final int w = canvas.getWidth();
                final int h = canvas.getHeight();

                view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, w, h);
                view.draw(canvas);
                document.finishPage(page);
            }
        }
    }

    /**
     * PageRange bounds are zero-based and inclusive at both ends. PageRange.ALL_PAGES spans 0 to
     * Integer.MAX_VALUE and so contains every index.
     */
    private boolean pageRangesContainPage(int page, PageRange[] pageRanges) {
        for (PageRange range : pageRanges) {
            if (page >= range.getStart() && page <= range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null check makes a second call do nothing, and clearing the field keeps a closed
     * document from being reused.
     */
    private void ClosePDFDocument() {
        if (mPdfDocument != null) {
            mPdfDocument.close();
            mPdfDocument = null;
        }
    }

    /**
     * Inflates a new page shell and applies the paper margins to its content column; the bottom
     * padding is the smaller of the top margin and dimen_12. It optionally fills the background
     * and measures the shell exactly at page size. It also resets mRenderPageHeight, the height
     * left for content, to page height minus twice the top margin, and every later view is charged
     * against that budget.
     */
    private ViewGroup getPdfPageView(int pageIndex) {
        ViewGroup pageView = (ViewGroup) mInflater.inflate(R.layout.pdf_page, null);
        LinearLayout pageContent = pageView.findViewById(R.id.pdf_layout);
        ImageView pageBackgroundView = pageView.findViewById(R.id.pdf_background);
        pageContent.setPadding(PADDING_LEFT_PX, PADDING_TOP_PX, PADDING_LEFT_PX, Math.min(PADDING_TOP_PX, context.getResources().getDimensionPixelSize(R.dimen.dimen_12)));
        if (isBg)
            setActionBgData(pageBackgroundView);
        pageView.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_HEIGHT, View.MeasureSpec.EXACTLY));
        mRenderPageHeight = (int) PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2;
        return pageView;
    }

    /**
     * Appends a view to the current page only if it fits the remaining height, then subtracts its
     * height. A text chunk flagged by isTv uses a height computed from its line count instead of
     * its measured height, and the flag is cleared. The fit test allows one PADDING_VIEW_TOP_PX of
     * overhang: with 500 px left and 36 px padding, a 530 px view fits (500 > 494) and leaves −30.
     * A view that does not fit sets isComplete.
     */
    private void addViewToPage(View view) {
        int viewHeight;
        if (isTv) {
            viewHeight = (int) (textLine * TEXT_HEIGHT + 2 * PADDING_VIEW_TOP_PX);
            isTv = false;
        } else
            viewHeight = view.getMeasuredHeight();
        if (mRenderPageHeight > (viewHeight - PADDING_VIEW_TOP_PX)) {
            ((LinearLayout) mPdfPageView.findViewById(R.id.pdf_layout)).addView(view);
            mRenderPageHeight -= viewHeight;
        } else
            isComplete = true;
    }

    /**
     * Builds one image block. It computes the image width, inflates the numbered template into the
     * editor frame and sizes and loads one or two oblique images. It then either shows the block's
     * text inside the template or appends it as a separate note. Templates above 80 take two
     * images; the rest take one.
     */
    private void getSummaryPhotoView(int template, String imageLeft, String ratioLeft, String imageRight, String ratioRight, String string) {
        View layout = mInflater.inflate(R.layout.pdf_content_image, null);
        // Image width is the printable content width times PRINT_IMAGE_SCALE (default 0.6).
        // Example: page width 1428 with margins of 120 and view padding of 48 on each side gives
        // (1428 − 240 − 96) × 0.6 = 655. This overwrites the field's screen-based start value, and
        // the sizing helpers below read the new value.
        OBLIQUE_WIDTH = (int) ((PDF_PAGE_WIDTH - 2 * PADDING_LEFT_PX - 2 * PADDING_VIEW_LEFT_PX) * Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f));
        RelativeLayout editorFrame = layout.findViewById(R.id.editor_frame);
        View innerView = mInflater.inflate(getTemplateResource(template), editorFrame, true);
        ObliqueView obliqueView1 = innerView.findViewById(R.id.obliqueView1);
        ((RelativeLayout) obliqueView1.getParent()).setGravity(Gravity.CENTER_HORIZONTAL);
        // Template 84 also sets obliqueLayout to the image width before its two images are sized.
        if (template > 80) {
            if (template == 84) {
                ViewGroup obliqueLayout = innerView.findViewById(R.id.obliqueLayout);
                obliqueLayout.getLayoutParams().width = OBLIQUE_WIDTH;
            }
            ObliqueView obliqueView2 = innerView.findViewById(R.id.obliqueView2);
            displayObliqueView(obliqueView1, obliqueView2, template, imageLeft, ratioLeft, imageRight, ratioRight);
        } else
            displayObliqueView(obliqueView1, template, imageLeft, ratioLeft);

        // Only templates 5 to 79 place the text in the template's own edit text. Templates above
        // 40 also switch #333333 text to #FFFFFF, and em font sizes are replaced by an empty
        // colour style.
        if (!TextUtils.isEmpty(string) && template > 4 && template < 80) {
            AREditText arEditText = innerView.findViewById(R.id.arEditText);
            setupImageEditText(arEditText, innerView, template);
            if (template > 40)
                string = string.replaceAll("color:#333333;", "color:#FFFFFF;");
            arEditText.setText(HtmlUtils.fromHtml(context, string.replaceAll("<span style=\"font-size:(.*?)em;\"", "<span style=\"color:#;\"")));
        } else
            innerView.findViewById(R.id.arEditText).setVisibility(View.GONE);
        // A height spec of 0 is MeasureSpec.UNSPECIFIED, so the block takes its natural height,
        // which addViewToPage then reads.
        layout.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
        addViewToPage(layout);
        // For templates up to 4 and from 80, the text follows the image as a separate note.
        if (!TextUtils.isEmpty(string) && (template <= 4 || template >= 80))
            getSummaryNoteView(string);
    }

    /**
     * Prepares the in-template text: an empty hint and print font settings for all templates, and
     * for template 41 a coloured background with PADDING_16 on every side. Templates 42 to 79
     * split the image width between the cover and the text by a slant offset. Example at width
     * 655: 491.25 ÷ tan 82° ≈ 69.04, rounded up to 70, so the cover gets 327 + 35 = 362 and the
     * text 327 − 35 = 292.
     */
    private void setupImageEditText(AREditText arEditText, View innerView, int template) {
        arEditText.setHint("");
        initTextView(arEditText);
        if (template == 41) {
            arEditText.setBackgroundResource(R.drawable.template_color_40);
            arEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
        }
        if (template > 41 && template < 80) {
            int tan = getTanWithRightBase((float) OBLIQUE_WIDTH * 3 / 4, OBLIQUE_WIDTH, VERTICAL_ANGLE);
            ObliqueView obliqueViewCover = innerView.findViewById(R.id.obliqueView_cover);
            obliqueViewCover.getLayoutParams().width = OBLIQUE_WIDTH / 2 + tan / 2;
            arEditText.getLayoutParams().width = OBLIQUE_WIDTH / 2 - tan / 2;
            arEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
        }
    }

    /**
     * Looks up layout template_<number> by name at run time; getIdentifier returns 0 when no such
     * layout exists.
     */
    private int getTemplateResource(int template) {
        return context.getResources().getIdentifier("template_" + template, "layout", context.getPackageName());
    }

    /**
     * Sizes a single full-width image. With a ratio "a:b" only b is used, as height = b × image
     * width, so "1.00:0.75" at 655 gives 491. Without a ratio, the height comes from the file's
     * proportions scaled to the image width, and the derived ratio is written back with two
     * decimals. Locale.US keeps a period as the decimal mark, the form Double.parseDouble reads.
     */
    private void horizontalDefault(ObliqueView obliqueView, String fileName, String ratio) {

        int height;
        if (!TextUtils.isEmpty(ratio)) {
            String[] temp = ratio.split(":");
            height = (int) (Double.parseDouble(temp[1]) * OBLIQUE_WIDTH);
        } else {
            height = BitmapUtils.getBitmapHeight(fileName, OBLIQUE_WIDTH);
            obliqueView.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) height / OBLIQUE_WIDTH));
        }

        obliqueView.getLayoutParams().width = OBLIQUE_WIDTH;
        obliqueView.getLayoutParams().height = height;
        loadBitmap(obliqueView, fileName, OBLIQUE_WIDTH, height);
    }

    /**
     * Sizes a single upright image: width = a × image width and height = b × that width. Without a
     * ratio it uses half the image width and a 3:2 height, so 655 gives 327 × 490 and writes back
     * the ratio "0.50:1.50".
     */
    private void verticalDefault(ObliqueView obliqueView, String fileName, String ratio) {
        int height, width;
        if (!TextUtils.isEmpty(ratio)) {
            String[] temp = ratio.split(":");
            width = (int) (Double.parseDouble(temp[0]) * OBLIQUE_WIDTH);
            height = (int) (Double.parseDouble(temp[1]) * width);
        } else {
            width = OBLIQUE_WIDTH / 2;
            height = width * 3 / 2;
            obliqueView.setRatio(String.format(Locale.US, "%.2f", (double) width / OBLIQUE_WIDTH) + ":" + String.format(Locale.US, "%.2f", (double) height / width));
        }

        obliqueView.getLayoutParams().width = width;
        obliqueView.getLayoutParams().height = height;
        loadBitmap(obliqueView, fileName, width, height);
    }

    /**
     * Sizes two stacked full-width images; a missing ratio sets that image's height to half the
     * width. When oblique, the second image's top margin becomes −(width × tan 8°, rounded up) +
     * PADDING_10. Example: width 655 gives ≈ 92.05, which rounds up to 93.
     */
    private void horizontalDouble(ObliqueView obliqueView1, ObliqueView obliqueView2, String image1, String image2, String ratio1, String ratio2, boolean isOblique) {
        int height1, height2;
        if (!TextUtils.isEmpty(ratio1)) {
            String[] temp1 = ratio1.split(":");
            height1 = (int) (Double.parseDouble(temp1[1]) * OBLIQUE_WIDTH);
        } else {
            height1 = OBLIQUE_WIDTH / 2;
            obliqueView1.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) height1 / OBLIQUE_WIDTH));
        }
        if (!TextUtils.isEmpty(ratio2)) {
            String[] temp2 = ratio2.split(":");
            height2 = (int) (Double.parseDouble(temp2[1]) * OBLIQUE_WIDTH);
        } else {
            height2 = OBLIQUE_WIDTH / 2;
            obliqueView2.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) height2 / OBLIQUE_WIDTH));
        }
        obliqueView1.getLayoutParams().width = OBLIQUE_WIDTH;
        obliqueView1.getLayoutParams().height = height1;

        obliqueView2.getLayoutParams().width = OBLIQUE_WIDTH;
        obliqueView2.getLayoutParams().height = height2;

        if (isOblique) {
            int tan = getTanWithBottomBase(height1, OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) obliqueView2.getLayoutParams();
            layoutParams.topMargin = -tan + PADDING_10;
        }

        loadBitmap(obliqueView1, image1, OBLIQUE_WIDTH, height1);
        loadBitmap(obliqueView2, image2, OBLIQUE_WIDTH, height2);
    }

    /**
     * Sizes two images that share one height, taken from the first image as b × its width, or 3:2
     * of half the image width. The second ratio supplies only the second width, and its default
     * writes back a ratio using the shared height. Their parent is set to the full image width.
     * When oblique, the first image gets a right margin of half of height ÷ tan 82°, rounded up.
     */
    private void verticalDouble(ObliqueView obliqueView1, ObliqueView obliqueView2, String image1, String image2, String ratio1, String ratio2, boolean isOblique) {
        int height, width1, width2;
        if (!TextUtils.isEmpty(ratio1)) {
            String[] temp1 = ratio1.split(":");
            width1 = (int) (Double.parseDouble(temp1[0]) * OBLIQUE_WIDTH);
            height = (int) (Double.parseDouble(temp1[1]) * width1);
        } else {
            width1 = OBLIQUE_WIDTH / 2;
            height = width1 * 3 / 2;
            obliqueView1.setRatio(String.format(Locale.US, "%.2f", (double) width1 / OBLIQUE_WIDTH) + ":" + String.format(Locale.US, "%.2f", (double) height / width1));
        }
        if (!TextUtils.isEmpty(ratio2)) {
            String[] temp3 = ratio2.split(":");
            width2 = (int) (Double.parseDouble(temp3[0]) * OBLIQUE_WIDTH);
        } else {
            width2 = OBLIQUE_WIDTH / 2;
            obliqueView2.setRatio(String.format(Locale.US, "%.2f", (double) width2 / OBLIQUE_WIDTH) + ":" + String.format(Locale.US, "%.2f", (double) height / width2));
        }

        obliqueView1.getLayoutParams().width = width1;
        obliqueView1.getLayoutParams().height = height;
        obliqueView2.getLayoutParams().width = width2;
        obliqueView2.getLayoutParams().height = height;
        ((ViewGroup) obliqueView1.getParent()).getLayoutParams().width = OBLIQUE_WIDTH;
        if (isOblique) {
            int tan = getTanWithRightBase(height, width1, VERTICAL_ANGLE);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) obliqueView1.getLayoutParams();
            layoutParams.rightMargin = tan / 2;
        }

        loadBitmap(obliqueView1, image1, width1, height);
        loadBitmap(obliqueView2, image2, width2, height);
    }

    /**
     * Horizontal offset of a slanted edge over the given height: height ÷ tan(angle), rounded up,
     * with angles over 90 replaced by their supplement. Example: 300 at 82° gives 300 ÷ 7.115 ≈
     * 42.2, so 43.
     */
    private int getTanWithRightBase(float height, float width, float angle) {
        double rad;
        if (angle > 90)
            rad = Math.toRadians(180 - angle);
        else
            rad = Math.toRadians(angle);
        return (int) Math.ceil(height / Math.tan(rad));
    }

    /**
     * Vertical rise of a slanted edge across the given width: width × tan(angle), rounded up, with
     * angles over 90 folded the same way. Example: 655 at 8° gives ≈ 92.05, so 93.
     */
    private int getTanWithBottomBase(float height, float width, float angle) {
        double rad;
        if (angle > 90)
            rad = Math.toRadians(180 - angle);
        else
            rad = Math.toRadians(angle);
        return (int) Math.ceil(width * Math.tan(rad));
    }

    //显示倾斜单图
    private void displayObliqueView(ObliqueView obliqueView, int style, String imageName, String ratio) {
        // Image names are relative to the photo directory. If the file is missing, nothing is
        // sized or loaded and the view keeps its template sizes. Templates 5 to 8 use the upright
        // single layout and all others the full-width one.
        String fileName = PathUtils.DIRECTORY_PHOTO + imageName;
        if (new File(fileName).exists()) {
            if (style != 5 && style != 6 && style != 7 && style != 8) {
                horizontalDefault(obliqueView, fileName, ratio);
            } else {
                verticalDefault(obliqueView, fileName, ratio);
            }
        }
    }

    //显示倾斜双图
    private void displayObliqueView(ObliqueView obliqueView1, ObliqueView obliqueView2, int style, String image1, String ratio1, String image2, String ratio2) {
        // Only templates 82 and 84 are sized and loaded here; other two-image templates keep their
        // inflated sizes and get no images.
        image1 = PathUtils.DIRECTORY_PHOTO + image1;
        image2 = PathUtils.DIRECTORY_PHOTO + image2;
        switch (style) {
            case 82:
                horizontalDouble(obliqueView1, obliqueView2, image1, image2, ratio1, ratio2, true);
                break;
            case 84:
                verticalDouble(obliqueView1, obliqueView2, image1, image2, ratio1, ratio2, true);
                break;
        }
    }

    /**
     * Turns one HTML text block into page-sized text chunks. initTextView runs first because
     * getMaxLineCount reads the view's paint and line spacing. The first chunk is limited to the
     * lines that fit the current page's remaining height. stringDisplayed records the chunks, and
     * addNote builds one text view per chunk.
     */
    private void getSummaryNoteView(String string) {
        View layout = mInflater.inflate(R.layout.pdf_content_text, null);
        TextView textView = layout.findViewById(R.id.pdf_text);
        initTextView(textView);
        // Every span opening that sets an em font size is rewritten to one with an empty colour
        // style, dropping the size. Chunk offsets are then taken from the plain text of the parsed
        // result.
        String newFormat = string.replaceAll("<span style=\"font-size:(.*?)em;\"", "<span style=\"color:#;\"");
        Spanned contentString = HtmlUtils.fromHtml(context, newFormat);
        stringDisplayed(new ViewAndPaint(textView.getPaint(), getMaxLineCount(mRenderPageHeight, textView), contentString.toString()), textView);
        addNote(contentString);
    }

    /**
     * Line height is the font's top-to-bottom extent times the line spacing multiplier, stored in
     * TEXT_HEIGHT for addViewToPage. Example: top −30, bottom 8 and multiplier 1.2 give 45.6, so a
     * height of 1000 with 36 padding holds (1000 − 72) ÷ 45.6 ≈ 20.35, that is 20 lines. Heights
     * below twice the padding give zero or fewer lines.
     */
    private int getMaxLineCount(int pageHeight, TextView textView) {
        Paint.FontMetrics fm = textView.getPaint().getFontMetrics();
        TEXT_HEIGHT = Math.abs(fm.top - fm.bottom) * textView.getLineSpacingMultiplier();
        return (int) ((pageHeight - 2 * PADDING_VIEW_TOP_PX) / TEXT_HEIGHT);
    }

    /**
     * Holds the paint, the current line limit and the text still to split; stringDisplayed
     * consumes contentString and updates maxLineCount as it goes.
     */
    private class ViewAndPaint {
        private String contentString;
        private int maxLineCount;
        private TextPaint paint;

        private ViewAndPaint(TextPaint paint, int maxLineCount, String content) {
            this.paint = paint;
            this.maxLineCount = maxLineCount;
            this.contentString = content;
        }
    }

    /**
     * Splits the plain text into chunks that each fit a line budget, using the paint to find how
     * many characters of each wrapped line fit the content width. The first chunk uses the passed
     * limit, or a full page if that limit is zero or less, and later chunks use a full page. Each
     * chunk's offsets and line count go to addPage.
     */
    private void stringDisplayed(ViewAndPaint viewAndPaint, TextView textView) {
        mPages = new HashMap<>();
        mLines = new HashMap<>();
        int totalLen = 0;
        int pageNum = 0;
        int len;
        TextPaint textPaint = viewAndPaint.paint;
        if (viewAndPaint.maxLineCount <= 0) {
            viewAndPaint.maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - 2 * PADDING_TOP_PX), textView);
        }
        while (!TextUtils.isEmpty(viewAndPaint.contentString)) {
            //在最后拼接一个结束符，用来离开循环
            String[] lines = (viewAndPaint.contentString + "\n" + "\u220f").split("\n");
            // contentLength sums the characters consumed, j counts whole lines consumed and
            // newLineCount counts wrapped lines.
            int contentLength = 0, newLineCount = 0, j = 0;
            outer:
            for (String line : lines) {
                int start = 0;
                while (start < line.length()) {
                    if (newLineCount >= viewAndPaint.maxLineCount || line.equals("\u220f")) {
                        contentLength += start;
                        break outer;
                    }
                    // breakText returns how many characters of the rest of the line fit the
                    // content width, so each pass consumes one wrapped line.
                    start += textPaint.breakText(line.substring(start), true, (int) PDF_PAGE_WIDTH - 2 * PADDING_LEFT_PX - 2 * PADDING_VIEW_LEFT_PX, null);
                    newLineCount++;
                }
                contentLength += start;
                j++;
                // An empty line consumes no characters but counts as a line when something came
                // before it. Reaching the limit on an empty line stops the scan.
                if ("".equals(line)) {
                    if (newLineCount >= viewAndPaint.maxLineCount)
                        break;
                    if (newLineCount > 0)
                        newLineCount++;
                }
            }
            // Adds j − 1 for the newline characters between consumed lines. Example: "ab\ncd" with
            // room for all gives 2 + 2 characters and j = 2, so 5, the full length, recorded as 0
            // to 5 with 2 lines.
            int lenNow = contentLength + (j - 1);
            // Outside Japanese and Chinese, a cut that lands inside a word moves back to the last
            // space, unless that space is at index 0. When the cut is at the very end, sign stays
            // a space and nothing is trimmed.
            if (!isJaZhLanguage) {
                String newStr;
                char sign = ' ';
                newStr = viewAndPaint.contentString.substring(0, lenNow);
                if (lenNow < viewAndPaint.contentString.length()) {
                    sign = viewAndPaint.contentString.charAt(lenNow);//判断后面紧接一个字符
                }
                if (!Character.isWhitespace(sign)) {
                    int whiteSpace = newStr.lastIndexOf(" "); //最后一个空格的位置
                    if (whiteSpace > 0) {
                        newStr = newStr.substring(0, whiteSpace);
                    }
                }
                lenNow = newStr.length();
            }
            len = lenNow;
            // The consumed text is removed and the loop runs until nothing is left, while totalLen
            // keeps the offsets relative to the whole text.
            viewAndPaint.contentString = viewAndPaint.contentString.substring(len);
            addPage(pageNum, totalLen, totalLen + len, newLineCount);
            pageNum++;
            totalLen += len;
            viewAndPaint.maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - 2 * PADDING_TOP_PX), textView);
        }
    }

    /**
     * Records one chunk: its offsets as "start<marker>end" under the chunk index, with its line
     * count beside them.
     */
    private void addPage(int page, int startPos, int endPos, int lines) {
        String pageTag = String.valueOf(page);
        String pageRange = startPos + "\u220f" + endPos;
        mPages.put(pageTag, pageRange);
        mLines.put(pageTag, lines);
    }

    /**
     * Builds one text view per recorded chunk, in order. Setting isTv and textLine before
     * addViewToPage makes the chunk take textLine × TEXT_HEIGHT + 2 × PADDING_VIEW_TOP_PX of
     * height; 20 lines at 45.6 with 36 padding take 984.
     */
    private void addNote(Spanned contentString) {

        for (int i = 0; i < mPages.size(); i++) {
            isTv = true;
            textLine = mLines.get(String.valueOf(i)); //某一页所占行数

            View layout = mInflater.inflate(R.layout.pdf_content_text, null);
            TextView textView = layout.findViewById(R.id.pdf_text);
            initTextView(textView);
            CharSequence content = getContents(i, contentString);
            // Without isStyle the chunk is turned into a plain string, dropping its spans.
            if (!isStyle)
                content = content.toString();
            textView.setText(content);

            layout.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
            addViewToPage(layout);
        }
    }

    /**
     * Cuts one chunk from the styled text using the recorded offsets, which index the same
     * characters as its plain text. An unknown index gives an empty text.
     */
    private Spanned getContents(int pageTag, Spanned contentString) {
        String pageTagString = String.valueOf(pageTag);
        String pagePos = mPages.get(pageTagString);
        if (pagePos != null) {
            String[] poss = pagePos.split("\u220f");
            CharSequence sequence = contentString.subSequence(Integer.parseInt(poss[0]), Integer.parseInt(poss[1]));
            return (Spanned) sequence;
        } else
            return new SpannableString("");
    }

    /**
     * FindPdfHeader must run before SetPdfHeader because it assigns the view fields that
     * SetPdfHeader writes. The header is measured at its natural height for addViewToPage.
     */
    private View getSummaryHeaderView() {
        View layout = mInflater.inflate(R.layout.pdf_content_header, null);
        FindPdfHeader(layout);
        SetPdfHeader(memo);
        layout.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
        return layout;
    }

    private void FindPdfHeader(View layout) {
        title = layout.findViewById(R.id.memo_title);
        folder = layout.findViewById(R.id.memo_folder);
        day = layout.findViewById(R.id.memo_day);
        date = layout.findViewById(R.id.memo_date);
        favorite = layout.findViewById(R.id.memo_favorite);
        tagContainer = layout.findViewById(R.id.memo_tags);
    }

    /**
     * Fills the header with the folder name and colour, the title parsed as HTML and the tag
     * markers. It also adds the date part of the edited timestamp (the text before the first
     * whitespace), the header typeface and the favourite state.
     */
    private void SetPdfHeader(Memo item) {
        Folder folderItem = Utils.db.getMemoFolder(item.getId());
        folder.setText(folderItem.getName());
        folder.setTypeface(typeface);
        folder.setTextColor(Utils.getAlbumColor(folderItem.getColor()));
        title.setTypeface(typeface);
        title.setText(HtmlUtils.fromHtml(context, item.getTitle()));
        setTagList(addTagString(item.getTag()));
        initDate(item.getEdited().split("\\s+")[0]);
        setDateTypeface(typeface);
        initFavorite(item.getFavorite());
    }

    /**
     * Shows tags in one of three ways. If matching tags have cover images, up to four load as
     * bubbles, and a count shows the remaining tags. Otherwise up to five coloured dots are drawn
     * for matching tags, padded at the front with grey dots to at least three. With no tags, three
     * grey dots are drawn. If the database has no tags but the memo lists some, the container
     * stays empty.
     */
    private void setTagList(ArrayList<String> tagString) {

        ArrayList<Tag> allTagList = Utils.db.getAllTagPos();
        tagContainer.removeAllViews();
        if (!allTagList.isEmpty() && !tagString.isEmpty()) {
            int j = 0;
            final BubbleLayout bubbleLayout = new BubbleLayout(context);
            //是否叠加显示多个BubbleItemView
            bubbleLayout.setUseBubbleOffset(true);
            //设置BubbleItemView大小
            bubbleLayout.setBubbleSize(Utils.dp2px(30));
            //设置BubbleItemView之间的距离
            bubbleLayout.setBubblePeek(10);
            //设置BubbleLayout多个BubbleItemView叠加的位移偏移量 这样不至于太过贴近看起来拥挤
            bubbleLayout.setBubbleOffset(Utils.dp2px(6));
            //设置BubbleItemView边框宽度大小
            bubbleLayout.setBubbleBorderWidth(Utils.dp2px(1));
            //设置BubbleItemView边框颜色
            bubbleLayout.setBubbleBorderColorResource(R.color.grey_600);
            //设置BubbleItemView文本颜色
            bubbleLayout.setBubbleTextColorResource(com.jaygoo.widget.R.color.colorPrimary);
            for (Tag t : allTagList) {
                if (tagString.contains(t.getName())) {
                    String image = t.getImage();
                    // j counts image requests rather than finished loads; bubbles are added
                    // whenever Glide delivers a bitmap.
                    if (!TextUtils.isEmpty(image) && PathUtils.fileExists(PathUtils.DIRECTORY_COVER + image) && j < 4) {
                        Glide.with(context)
                                .asBitmap()
                                .load(PathUtils.DIRECTORY_COVER + t.getImage())
                                .apply(new RequestOptions().override(Utils.dp2px(32), Utils.dp2px(32)).centerCrop())
                                .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                                        bubbleLayout.addBubble(resource);
                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {

                                    }
                                });
                        j++;
                    }
                }
            }
            // Example: five tags, three of them with images, give three bubbles and a count of 2.
            if (j > 0) {
                int countLeft = tagString.size() - j;
                if (countLeft > 0)
                    bubbleLayout.addCountView(countLeft);
                tagContainer.addView(bubbleLayout);
            } else {
                int dp8 = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
                int dp4 = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);
                for (Tag t : allTagList) {
                    if (tagString.contains(t.getName()) && j < 5) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp8, dp8);
                        layoutParams.setMargins(dp4, 0, dp4, 0);
                        final CircleImageView circleImageView = new CircleImageView(context);
                        circleImageView.setLayoutParams(layoutParams);
                        circleImageView.setSolidColor("#CC" + t.getColor());
                        tagContainer.addView(circleImageView);
                        j++;
                    }
                }
                // Example: one matching tag gives one coloured dot, with two grey dots inserted at
                // index 0 in front of it.
                if (j < 3) {
                    for (int k = 0; k < 3 - j; k++) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp8, dp8);
                        layoutParams.setMargins(dp4, 0, dp4, 0);
                        final CircleImageView circleImageView = new CircleImageView(context);
                        circleImageView.setLayoutParams(layoutParams);
                        circleImageView.setSolidColor("#D2D2D2");
                        tagContainer.addView(circleImageView, 0);
                    }
                }
            }
        }
        emptyTagContainer(tagString);
    }

    private void emptyTagContainer(ArrayList<String> tagList) {
        if (tagList.isEmpty()) {
            initTagContainer();
        }
    }

    private void initTagContainer() {
        int dp8 = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
        int dp4 = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp8, dp8);
            layoutParams.setMargins(dp4, 0, dp4, 0);
            final CircleImageView circleImageView = new CircleImageView(context);
            circleImageView.setLayoutParams(layoutParams);
            circleImageView.setSolidColor("#D2D2D2");
            tagContainer.addView(circleImageView);
        }
    }

    /**
     * The part before the first separator is dropped: separator, a, separator, b yields a and b.
     * Empty input gives an empty list.
     */
    private ArrayList<String> addTagString(String tag) {
        ArrayList<String> strings = new ArrayList<>();
        if (!TextUtils.isEmpty(tag)) {
            String[] ss = tag.split("\u2015");
            strings.addAll(Arrays.asList(ss).subList(1, ss.length));
        }
        return strings;
    }

    /**
     * Day number, its colour and the month-day text all come from the same date string.
     */
    private void initDate(String memoDate) {
        day.setText(getMemoDay(memoDate));
        day.setTextColor(Utils.getDayColor(context, memoDate));
        date.setText(monthDayFormat(memoDate));
    }

    /**
     * The day is the third dash-separated part; an empty date falls back to today's day of month
     * as two digits.
     */
    private String getMemoDay(String edited) {
        if (!TextUtils.isEmpty(edited)) {
            return edited.split("-")[2];
        } else {
            return getCurrentDay();
        }
    }

    private String getCurrentDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
        return sdf.format(new Date());
    }

    private String monthDayFormat(String date) {
        return DateUtils.formatMonthDay(date, ".");
    }

    public void setDateTypeface(Typeface typeface) {
        day.setTypeface(typeface);
        date.setTypeface(typeface);
    }

    /**
     * Only the value 1 marks the memo as a favourite.
     */
    private void initFavorite(int favoriteValue) {
        favorite.setSelected(favoriteValue == 1);
    }

    /**
     * The memo colour selects the background. Names starting with "bg" are drawable resources
     * looked up by name. "#" values are colours, with Utils.HEX_TRANSPARENT replaced by the app
     * background colour. Anything else is a cover image file that Glide loads and centre-crops to
     * the page size.
     */
    public void setActionBgData(final ImageView background) {
        String color = memo.getColor();
        if (color.startsWith("bg")) {  //背景图片
            int drawableId = context.getResources().getIdentifier(color, "drawable", context.getPackageName());
            background.setImageDrawable(ContextCompat.getDrawable(context, drawableId));
        } else if (color.startsWith("#")) {  //背景色
            if (color.equals(Utils.HEX_TRANSPARENT))
                background.setImageDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.vivi_background)));
            else
                background.setImageDrawable(new ColorDrawable(Color.parseColor(color)));
        } else {  //相册背景
            Glide.with(context).asBitmap().load(PathUtils.DIRECTORY_COVER + color)
                    .apply(new RequestOptions().override((int) PDF_PAGE_WIDTH, (int) PDF_PAGE_HEIGHT).centerCrop())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                            background.setImageBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }

    }

    /**
     * Print font settings come from preferences: size in sp (default 13) and line spacing
     * multiplier (default 1.2), centred horizontally. getMaxLineCount reads the multiplier, so
     * this must run before it.
     */
    private void initTextView(TextView textView) {
        textView.setTypeface(typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.pref.getInt("PRINT_FONT_SIZE", 13));
        textView.setLineSpacing(0, Utils.pref.getFloat("PRINT_LINE_SPACING", 1.2f));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Decodes a downscaled RGB_565 bitmap for the target size; when decoding returns null the view
     * is left without an image.
     */
    private void loadBitmap(ObliqueView obliqueView, String fileName, int width, int height){
        Bitmap mBitmap = BitmapResizerFactory.scaleDownBitmap(fileName, width, height, Bitmap.Config.RGB_565, true, true);
        if (mBitmap != null)
            obliqueView.setImageBitmap(mBitmap);
    }

    /**
     * Builds the name from the edited timestamp: the three dash-separated date parts, the first
     * two colon-separated time parts, then the id padded to five digits, so id 42 ends in 00042.
     * The timestamp needs a time part after whitespace.
     */
    private String getPdfName(Memo item) {
        String date = item.getEdited();
        String[] times = date.split("\\s+");
        String mDate = times[0];
        String mTime = times[1];
        String[] dates = mDate.split("-");
        String[] times2 = mTime.split(":");
        return dates[0] + dates[1] + dates[2] + times2[0] + times2[1] + String.format(Locale.US, "%05d", item.getId());
    }

}
