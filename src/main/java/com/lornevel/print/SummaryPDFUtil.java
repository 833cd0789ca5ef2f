/*
 * Builds A4-sized pages of Android views from memos and hands them to PDFUtil for PDF output,
 * reporting progress in dialog views that the caller supplies. generateSummaryPdf stores the run's
 * settings in the single shared instance. It then starts one background task for all memos in
 * merge mode, or one task per memo otherwise. Each task splits a memo's HTML into photo and text
 * segments, inflates and measures a header and one view per segment, and packs them onto pages by
 * tracking the height left on the current page; long text is cut into page-sized chunks. On the
 * main thread the task names the file and passes its pages on, and the success and failure results
 * go through SummaryPdfListener, which updates the shared counters and the dialog.
 * generateSummaryPdf must run before getFailureString, which reads the context, language and
 * failure names set during a run.
 */
package com.lornevel.print;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.lib.oblique.ObliqueView;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.sqlite.table.Tag;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.HtmlUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings of the current run live in fields of the one shared instance and are read by every
 * task and by the listener. generateSummaryPdf must therefore set them before any task starts.
 */
public class SummaryPDFUtil extends ExecutorPDFUtil {
    /**
     * Padding applied on all four sides of template description text in setupImageEditText.
     */
    private static final int PADDING_16 = Utils.dp2px(16);
    /**
     * Added back to the negative top margin that pulls the second photo of template 82 up under
     * the first one in horizontalDouble.
     */
    private static final int PADDING_10 = Utils.dp2px(10);

    private Context context;
    private boolean isMerge;
    private boolean isBg;
    private boolean isStyle;
    private boolean isFont;
    private String fileName;
    private String folderPath;
    /**
     * Number of memos processed so far in this run. It is advanced by the merge loop in
     * doInBackground and by both listener callbacks, and it drives the percentage shown on the
     * progress bar.
     */
    private int count;
    /**
     * Number of memos in the run and the divisor of every progress percentage, so 100 is reached
     * once count equals it.
     */
    private int totalSize;
    /**
     * Page size in pixels, computed once per run from the A4 media size and the display density;
     * every page, measure spec and text width is derived from it.
     */
    private double PDF_PAGE_WIDTH;
    private double PDF_PAGE_HEIGHT;
    /**
     * Starts from a screen-based value, but getSummaryPhotoView overwrites it from the page width
     * before each photo is laid out, so all photo sizing uses that recomputed width.
     */
    private int OBLIQUE_WIDTH = Utils.SCREEN_WIDTH - Utils.dp2px(16);
    /**
     * Slant angles in degrees for the two-photo layouts: 8 for photos stacked vertically, 82 for
     * photos side by side.
     */
    private static final int HORIZONTAL_ANGLE = 8;
    private static final int VERTICAL_ANGLE = 82;
    private String language;
    /**
     * When true, page breaks in text may fall between any two characters; for other languages
     * stringDisplayed moves the break back to the last space.
     */
    private boolean isJaZhLanguage;

    private LayoutInflater mInflater;

    /**
     * Page margins from preferences (PADDING_LEFT_PX, PADDING_TOP_PX) and inner view paddings from
     * dimensions (the VIEW pair). All four enter the usable text width and the page height budget.
     */
    private int PADDING_LEFT_PX;
    private int PADDING_TOP_PX;
    private int PADDING_VIEW_LEFT_PX;
    private int PADDING_VIEW_TOP_PX;

    /**
     * Read only once, at the start of doInBackground, so a task that has already begun its layout
     * work is not stopped by it.
     */
    private boolean isCanceled;
    public int failureCount;
    /**
     * File names of failed PDFs. getFailureString reads the first twelve characters of each name
     * as year, month, day, hour and minute, which is the layout getPdfName produces.
     */
    public ArrayList<String> failureArray;

    /**
     * Typeface of the memo being laid out, set by initTypeface for each memo and applied to every
     * text view by initTextView.
     */
    private Typeface typeface = Typeface.DEFAULT;

    /**
     * Dialog widgets passed in by the caller; tasks and the listener update them on the main
     * thread.
     */
    private ProgressBar progressBar;
    private CircularLoadingView loading;
    private TextView content;
    private TextView positive;
    private TextView negative;

    private static SummaryPDFUtil sInstance;

    private SummaryPDFUtil() {

    }

    /**
     * Creates the instance on the first call and returns the same one after that, so runs share
     * all state held in its fields.
     */
    public static SummaryPDFUtil getInstance() {
        if (sInstance == null) {
            sInstance = new SummaryPDFUtil();
        }

        return sInstance;
    }

    /**
     * Starts a PDF run for the given memos, either one merged file or one file per memo, and
     * reports into the supplied dialog views. The call returns right after the tasks are queued,
     * and results arrive later through SummaryPdfListener.
     */
    public final void generateSummaryPdf(final Context context, final ArrayList<Memo> memoArray,
                                         final boolean isMerge, final boolean isBg, final boolean isStyle, final boolean isFont,
                                         final String fileName, final String folderPath,
                                         final ProgressBar progressBar, final CircularLoadingView loading,
                                         final TextView content, final TextView positive, final TextView negative) {
        this.context = context;
        this.isMerge = isMerge;
        this.isBg = isBg;
        this.isStyle = isStyle;
        this.isFont = isFont;
        this.fileName = fileName;
        this.folderPath = folderPath;

        this.progressBar = progressBar;
        this.loading = loading;
        this.content = content;
        this.positive = positive;
        this.negative = negative;

        // Must be set before any task runs, because progress is computed as count * 100 /
        // totalSize.
        totalSize = memoArray.size();

        final int pdfWidthMils = PrintAttributes.MediaSize.ISO_A4.getWidthMils();
        final int pdfHeightMils = PrintAttributes.MediaSize.ISO_A4.getHeightMils();
        // Scales the A4 size to this screen: at 480 dpi the density factor is 480 × 2.4 / 480 =
        // 2.4, so an A4 width of 8270 mils becomes 8270 × 2.4 / 1000 × 72 ≈ 1429 px, and a height
        // of 11690 mils becomes about 2020 px.
        double density = (context.getResources().getDisplayMetrics().densityDpi * 2.4) / 480;
        PDF_PAGE_WIDTH = ((pdfWidthMils * density) / 1000) * 72;
        PDF_PAGE_HEIGHT = ((pdfHeightMils * density) / 1000) * 72;

        // Margins are stored in preferences as dp values, with defaults of 40 for left and right
        // and 20 for top.
        PADDING_LEFT_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_LEFT_MARGIN", 40));
        PADDING_TOP_PX = Utils.dp2px(Utils.pref.getInt("PRINT_PAPER_TOP_MARGIN", 20));
        PADDING_VIEW_LEFT_PX = this.context.getResources().getDimensionPixelSize(R.dimen.dimen_16);
        PADDING_VIEW_TOP_PX = this.context.getResources().getDimensionPixelSize(R.dimen.dimen_12);

        this.mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Language code of the current locale. It chooses both the text-breaking rule here and the
        // date layout in getFailureString.
        language = this.context.getResources().getConfiguration().locale.getLanguage();
        isJaZhLanguage = language.equals("ja") || language.equals("zh");

        // A fresh listener for each run; all tasks of the run report through it.
        mListener = new SummaryPdfListener();

        // Counters are reset before any task is queued, since every task of the run adds to the
        // same count and failure list.
        isCanceled = false;
        count = 0;
        failureCount = 0;
        failureArray = new ArrayList<>();
        content.setText(this.context.getString(R.string.setting_128));

        // Merge mode lays out every memo in one task so their pages end up in a single PDF.
        // Otherwise each memo gets its own task and its own file.
        if (isMerge) {
            new GenerateSummaryPdfViewAsync(memoArray).executeOnExecutor(sExecutor);
        } else {
            for (Memo memo : memoArray) {
                new GenerateSummaryPdfViewAsync(memo).executeOnExecutor(sExecutor);
            }
        }
    }

    /**
     * Background task that turns one memo, or a whole list in merge mode, into page views. It lays
     * them out in doInBackground, passes them to PDFUtil in onPostExecute, and as the PDFUtil
     * listener forwards the outcome to mListener.
     */
    private class GenerateSummaryPdfViewAsync extends AsyncTask<Void, Integer, Boolean> implements PDFUtil.PDFUtilListener {
        /**
         * Only one of these is set by the constructor used; in merge mode memo is then pointed at
         * each list entry in turn.
         */
        private ArrayList<Memo> memoArray;
        private Memo memo;

        private GenerateSummaryPdfViewAsync(Memo memo) {
            this.memo = memo;
        }

        private GenerateSummaryPdfViewAsync(ArrayList<Memo> memoArray) {
            this.memoArray = memoArray;
        }

        /**
         * Header views, rebound by FindPdfHeader for each memo's freshly inflated header and
         * filled in by SetPdfHeader.
         */
        private ImageView favorite;
        private TextView title;
        private TextView folder;
        private TextView day;
        private TextView date;
        private LinearLayout tagContainer;

        /**
         * Handoff from addNote to addViewToPage: when isTv is set, the next view's height is
         * estimated as textLine lines of TEXT_HEIGHT rather than read from measurement, and
         * addViewToPage clears the flag after that one use.
         */
        private boolean isTv;
        private double TEXT_HEIGHT;
        private int textLine = 0;
        /**
         * Pixels still free on the current page. getPdfPageView resets it and addViewToPage
         * subtracts from it; it can go negative after an oversized view, which sends the next view
         * to a new page.
         */
        private int mRenderPageHeight;
        private LinearLayout mPdfLayout;
        private ViewGroup mPdfPageView;
        /**
         * Filled by stringDisplayed and read by addNote and getContents. Keys are chunk indexes as
         * strings starting at "0"; mPages holds the start and end character offsets joined by a
         * marker, and mLines holds the chunk's line count.
         */
        private Map<String, String> mPages = new HashMap<>();
        private Map<String, Integer> mLines = new HashMap<>();
        /**
         * Finished pages in output order. A page is appended when it overflows and once more at
         * the end of each memo.
         */
        private List<View> mPdfPageViews = null;

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A canceled task returns false, so onPostExecute still runs and reports it as a
            // failure.
            if (isCanceled) return false;

            mPdfPageViews = new ArrayList<>();

            try {
                // In merge mode progress is published after each memo: with 3 memos the bar moves
                // to 33, 66 and then 100.
                if (isMerge) {
                    for (Memo memo : memoArray) {
                        this.memo = memo;
                        addPdfPageViews();
                        count++;
                        publishProgress(count * 100 / totalSize);
                    }
                } else {
                    addPdfPageViews();
                }
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        /**
         * Lays out one memo, starting it on a fresh page so that memos never share a page, even in
         * merged output. The header comes first, then one view group per content segment in order.
         */
        private void addPdfPageViews() {
            // Must run before any text view is created, because initTextView applies the typeface
            // it sets.
            initTypeface();
            mPdfPageView = getPdfPageView(0);

            View pdf_header = getSummaryHeaderView(memo);
            addViewToPage(pdf_header);
            // The memo HTML is a sequence of segments joined by a fixed separator. Segments
            // starting with the image marker become photos, those starting with the text marker
            // become notes, and all others are skipped.
            String[] htmlCut = memo.getHtml().split("\u3014\u2235\u3015");
            for (String content : htmlCut) {
                if (content.startsWith("\u3014img\u3015")) {
                    // substring(5) drops the five-character marker. The rest holds the photo data
                    // and an optional description, the photo data holds one or two photos, and
                    // each photo's fields are path, template number and a ratio, with the literal
                    // "null" standing for no ratio.
                    String[] ContentCut = content.substring(5).split("\u3014\uff04\u3015");
                    String[] PathCut = ContentCut[0].split("\u3014%\u3015");
                    String[] photoInfo = PathCut[0].split("\u2015");
                    // A template field that is not a number throws here, and doInBackground then
                    // fails the task.
                    int template = Integer.parseInt(photoInfo[1]);

                    String strDesc = "";
                    if (ContentCut.length > 1) {
                        strDesc = ContentCut[1];
                    }

                    // A second path entry means a two-photo template; otherwise the second photo's
                    // path and ratio are passed as null.
                    if (PathCut.length > 1) {
                        String[] photoInfo2 = PathCut[1].split("\u2015");
                        getSummaryPhotoView(template, photoInfo[0],
                                "null".equals(photoInfo[2]) ? null : photoInfo[2], photoInfo2[0],
                                "null".equals(photoInfo2[2]) ? null : photoInfo2[2], strDesc);
                    } else {
                        String photoPath = photoInfo[0];
                        String infoRatio = "null".equals(photoInfo[2]) ? null : photoInfo[2];
                        String photoPath2 = null;
                        String infoRatio2 = null;
                        getSummaryPhotoView(template, photoPath, infoRatio,
                                photoPath2, infoRatio2, strDesc);
                    }
                } else if (content.startsWith("\u3014txt\u3015")) {
                    // The note HTML is the third field of a text segment. When it is missing, the
                    // empty string makes getSummaryNoteView add nothing.
                    String[] ContentCut = content.substring(5).split("\u2015");
                    String htmlNote = ContentCut.length > 2 ? ContentCut[2] : "";
                    getSummaryNoteView(htmlNote);
                }
            }

            // Keeps the last, possibly partly filled page, which addViewToPage never appends
            // itself.
            mPdfPageViews.add(mPdfPageView);
        }

        /**
         * Runs on the main thread. It fixes the file name, then either hands the pages to PDFUtil
         * with this task as listener or reports a failure right away.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (isMerge) {
                // With no name given, a merged file is named from the first and last memos' edit
                // dates: the part before the first space is split on dashes and its first three
                // pieces are joined, giving names of the form YYYYMMDD_YYYYMMDD.
                if (TextUtils.isEmpty(fileName)) {
                    Memo first = memoArray.get(0);
                    Memo last = memoArray.get(memoArray.size() - 1);
                    String[] firstCut = first.getEdited().split("\\s+")[0].split("-");
                    String[] lastCut = last.getEdited().split("\\s+")[0].split("-");
                    fileName = firstCut[0] + firstCut[1] + firstCut[2] + "_" + lastCut[0] + lastCut[1] + lastCut[2];
                }
            } else {
                // Per-memo files always take their name from getPdfName, replacing whatever
                // fileName held.
                fileName = getPdfName(memo);
            }

            if (success) {
                PDFUtil.getInstance().generatePDF(context, mPdfPageViews, this, PDF_PAGE_WIDTH, PDF_PAGE_HEIGHT,
                                                  isMerge, fileName, folderPath, content, progressBar, loading);
            } else {
                mListener.generateSummaryPdfFailure(fileName);
            }
        }

        /**
         * Reached only in merge mode, the one place doInBackground publishes progress. The bar is
         * animated to the new percentage over 100 ms.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", values[0]);
            animator.setDuration(100);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();

            // At 100 the dialog switches to its finished state: a success message with totalSize
            // when nothing failed, another message otherwise, the positive button shown and the
            // negative one hidden.
            if (values[0] >= 100) {
                if (failureCount == 0) {
                    content.setText(String.format(context.getString(R.string.setting_130), totalSize));
                } else {
                    content.setText(context.getString(R.string.setting_187));
                }
                positive.setText(context.getString(R.string.dialog_03));
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.INVISIBLE);
            } else {
                // Shows the shared count as read when the update runs, not the published
                // percentage.
                content.setText(String.format(context.getString(R.string.setting_129), count));
            }
        }

        /**
         * Inflates an empty page and measures it at exactly the page size. It also resets the
         * height budget, so calling it always means starting a new current page.
         */
        private ViewGroup getPdfPageView(int pageNumber) {
            ViewGroup pdfPageView = (ViewGroup) mInflater.inflate(R.layout.pdf_page, null);
            LinearLayout pdfLayout = pdfPageView.findViewById(R.id.pdf_layout);
            ImageView pdfBackground = pdfPageView.findViewById(R.id.pdf_background);
            // Left and right margins are equal. The bottom padding is the smaller of the top
            // margin and the dimen_12 dimension.
            pdfLayout.setPadding(PADDING_LEFT_PX, PADDING_TOP_PX, PADDING_LEFT_PX, Math.min(PADDING_TOP_PX, context.getResources().getDimensionPixelSize(R.dimen.dimen_12)));

            // The memo's background is only drawn when the caller asked for backgrounds.
            if (isBg) {
                setActionBgData(pdfBackground);
            }

            pdfPageView.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_HEIGHT, View.MeasureSpec.EXACTLY));
            // Usable height is the page height minus the top margin counted twice: a 2020 px page
            // with a 60 px margin leaves 1900 px.
            mRenderPageHeight = (int) PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2;
            return pdfPageView;
        }

        /**
         * Places a view on the current page if it fits, or closes the page and places it on a new
         * one. On a new page it is added even if it is taller than the page.
         */
        private void addViewToPage(View view) {
            int pdfViewHeight;

            // Text chunks are sized from their line count and the line height of the last
            // getMaxLineCount call, plus the top and bottom view padding.
            if (isTv) {
                pdfViewHeight = (int) (textLine * TEXT_HEIGHT + PADDING_VIEW_TOP_PX * 2);
                isTv = false;
            } else {
                pdfViewHeight = view.getMeasuredHeight();
            }

            // One view padding of overflow is tolerated. With 300 px left, a 320 px view and 36 px
            // padding, 300 > 284 holds, so the view is added and the budget drops to −20; the next
            // view then opens a new page.
            if (mRenderPageHeight > pdfViewHeight - PADDING_VIEW_TOP_PX) {
                LinearLayout pdfLayout = mPdfPageView.findViewById(R.id.pdf_layout);
                pdfLayout.addView(view);
                mRenderPageHeight -= pdfViewHeight;
            } else {
                // The full page is stored before the new one replaces it, keeping pages in order.
                mPdfPageViews.add(mPdfPageView);
                mPdfPageView = getPdfPageView(1);

                LinearLayout pdfLayout = mPdfPageView.findViewById(R.id.pdf_layout);
                pdfLayout.addView(view);
                mRenderPageHeight -= pdfViewHeight;
            }
        }

        /**
         * Builds one photo block from a numbered template layout and adds it to the page.
         * Templates 81 and up hold two photos, 5 to 8 a single portrait photo, and the rest a
         * single landscape photo.
         */
        private void getSummaryPhotoView(int template,
                                         String photoPath, String ratio, String photoPath2, String ratio2,
                                         String strDesc) {
            View summary_photo = mInflater.inflate(R.layout.pdf_content_image, null);
            // Photo width is the text area width times the PRINT_IMAGE_SCALE preference, which
            // defaults to 0.6: (1429 − 2 × 120 − 2 × 48) × 0.6 ≈ 655 px.
            OBLIQUE_WIDTH = (int) ((PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2) * Utils.pref.getFloat("PRINT_IMAGE_SCALE", 0.6f));

            RelativeLayout editorFrame = summary_photo.findViewById(R.id.editor_frame);
            // getIdentifier returns 0 when no template_N layout exists, and inflating resource 0
            // throws, which fails the task.
            View templateView = mInflater.inflate(getTemplateResource(template), editorFrame, true);
            ObliqueView obliqueView1 = templateView.findViewById(R.id.obliqueView1);
            ((RelativeLayout) obliqueView1.getParent()).setGravity(Gravity.CENTER_HORIZONTAL);

            if (template > 80) {
                if (template == 84) {
                    ViewGroup obliqueLayout = templateView.findViewById(R.id.obliqueLayout);
                    obliqueLayout.getLayoutParams().width = OBLIQUE_WIDTH;
                }

                ObliqueView obliqueView2 = templateView.findViewById(R.id.obliqueView2);
                displayObliqueView(obliqueView1, obliqueView2, template, photoPath, ratio, photoPath2, ratio2);
            } else {
                displayObliqueView(obliqueView1, template, photoPath, ratio);
            }

            String strDescHtml = strDesc;
            // Only templates 5 through 79 show the description inside the template; for other
            // templates it is added below the photo as a note.
            if (!TextUtils.isEmpty(strDesc) && (template > 4 && template < 80)) {
                AREditText arEditText = templateView.findViewById(R.id.arEditText);

                setupImageEditText(arEditText, templateView, template);

                if (template > 40) {
                    // Templates above 40 get white description text in place of the #333333
                    // colour.
                    strDescHtml = strDesc.replaceAll("color:#333333;", "color:#FFFFFF;");
                }

                // Removes em font-size declarations from span tags before parsing, replacing them
                // with a fixed style string.
                arEditText.setText(HtmlUtils.fromHtml(context, strDescHtml.replaceAll("<span style=\"font-size:(.*?)em;\"", "<span style=\"color:#;\"")));
            } else {
                templateView.findViewById(R.id.arEditText).setVisibility(View.GONE);
            }

            // A measure spec of 0 is UNSPECIFIED, so the block takes its natural height at full
            // page width, and addViewToPage then reads that height.
            summary_photo.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);

            addViewToPage(summary_photo);

            // Descriptions not drawn on the template are added as a separate note
            if (!TextUtils.isEmpty(strDesc) && (template <= 4 || template >= 80)) {
                getSummaryNoteView(strDesc);
            }
        }

        /**
         * Applies the print text style to the template's description field and sizes it for
         * templates 41 to 79.
         */
        private void setupImageEditText(AREditText arEditText, View templateView, int template) {
            arEditText.setHint("");
            initTextView(arEditText);

            if (template == 41) {
                arEditText.setBackgroundResource(R.drawable.template_color_40);
                arEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
            }
            // For templates 42 to 79 the cover and the text share the photo width around a slanted
            // edge. With a width of 655, the edge offset is ceil(491.25 / tan 82°) = 70, so the
            // cover gets 327 + 35 = 362 px and the text 327 − 35 = 292 px.
            if (template > 41 && template < 80) {
                int tan = getTanWithRightBase(OBLIQUE_WIDTH * 3 / 4f, OBLIQUE_WIDTH, VERTICAL_ANGLE);

                ObliqueView obliqueCover = templateView.findViewById(R.id.obliqueView_cover);
                obliqueCover.getLayoutParams().width = OBLIQUE_WIDTH / 2 + tan / 2;
                arEditText.getLayoutParams().width = OBLIQUE_WIDTH / 2 - tan / 2;
                arEditText.setPadding(PADDING_16, PADDING_16, PADDING_16, PADDING_16);
            }
        }

        /**
         * Maps a template number to the layout named template_ plus that number, so adding a
         * template needs a layout of that name.
         */
        private int getTemplateResource(int position) {
            return context.getResources().getIdentifier("template_" + position, "layout", context.getPackageName());
        }

        /**
         * Sizes a full-width landscape photo. The ratio string is "w:h", and only its second value
         * is used here, as height per unit of width: "1.00:0.75" at 655 px gives a height of 491.
         */
        private void horizontalDefault(ObliqueView obliqueView, String photoPath, String photoRatio) {
            int height;
            if (!TextUtils.isEmpty(photoRatio)) {
                double ratio = Double.parseDouble(photoRatio.split(":")[1]);
                height = (int) (OBLIQUE_WIDTH * ratio);
            } else {
                // Without a stored ratio the height is read from the image file for this width,
                // and the resulting ratio is written back to the view. Locale.US keeps a dot as
                // the decimal separator, so Double.parseDouble can read it back.
                height = BitmapUtils.getBitmapHeight(photoPath, OBLIQUE_WIDTH);
                obliqueView.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) height / OBLIQUE_WIDTH));
            }
            obliqueView.getLayoutParams().width = OBLIQUE_WIDTH;
            obliqueView.getLayoutParams().height = height;
            loadBitmap(obliqueView, photoPath, OBLIQUE_WIDTH, height);
        }

        /**
         * Sizes a portrait photo. The first ratio value is the fraction of the photo width and the
         * second is height per width: "0.50:1.50" at 655 gives 327 × 490.
         */
        private void verticalDefault(ObliqueView obliqueView, String photoPath, String photoRatio) {
            int width;
            int height;
            if (!TextUtils.isEmpty(photoRatio)) {
                String[] wh = photoRatio.split(":");
                double ratio1 = Double.parseDouble(wh[0]);
                width = (int) (OBLIQUE_WIDTH * ratio1);
                double ratio2 = Double.parseDouble(wh[1]);
                height = (int) (width * ratio2);
            } else {
                // Without a ratio it falls back to half the width at a 2:3 shape, and records that
                // ratio on the view.
                width = OBLIQUE_WIDTH / 2;
                height = width * 3 / 2;
                obliqueView.setRatio(String.format(Locale.US, "%.2f", (double) width / OBLIQUE_WIDTH) + ":"
                        + String.format(Locale.US, "%.2f", (double) height / width));
            }
            obliqueView.getLayoutParams().width = width;
            obliqueView.getLayoutParams().height = height;

            loadBitmap(obliqueView, photoPath, width, height);
        }

        /**
         * Stacks two full-width photos; each height comes from its own ratio or defaults to half
         * the width.
         */
        private void horizontalDouble(ObliqueView obliqueView1, ObliqueView obliqueView2, String photoPath1, String photoPath2,
                                      String photoRatio1, String photoRatio2, boolean belowTopMargin) {
            int height1;
            if (!TextUtils.isEmpty(photoRatio1)) {
                double ratio = Double.parseDouble(photoRatio1.split(":")[1]);
                height1 = (int) (OBLIQUE_WIDTH * ratio);
            } else {
                height1 = OBLIQUE_WIDTH / 2;
                obliqueView1.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) height1 / OBLIQUE_WIDTH));
            }

            int height2;
            if (!TextUtils.isEmpty(photoRatio2)) {
                double ratio2 = Double.parseDouble(photoRatio2.split(":")[1]);
                height2 = (int) (OBLIQUE_WIDTH * ratio2);
            } else {
                height2 = OBLIQUE_WIDTH / 2;
                obliqueView2.setRatio("1.00:" + String.format(Locale.US, "%.2f", (double) height2 / OBLIQUE_WIDTH));
            }

            obliqueView1.getLayoutParams().width = OBLIQUE_WIDTH;
            obliqueView1.getLayoutParams().height = height1;

            obliqueView2.getLayoutParams().width = OBLIQUE_WIDTH;
            obliqueView2.getLayoutParams().height = height2;

            // Pulls the second photo up by the slant of the first one's edge: ceil(655 × tan 8°) =
            // 93, so its top margin becomes PADDING_10 − 93.
            if (belowTopMargin) {
                int tan = getTanWithBottomBase(height1, OBLIQUE_WIDTH, HORIZONTAL_ANGLE);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) obliqueView2.getLayoutParams();
                layoutParams.topMargin = -tan + PADDING_10;
            }

            loadBitmap(obliqueView1, photoPath1, OBLIQUE_WIDTH, height1);
            loadBitmap(obliqueView2, photoPath2, OBLIQUE_WIDTH, height2);
        }

        /**
         * Places two photos side by side at the first photo's height; the second ratio supplies
         * only a width fraction. The parent is widened to the full photo width to hold both.
         */
        private void verticalDouble(ObliqueView obliqueView1, ObliqueView obliqueView2,  String photoPath1, String photoPath2,
                                    String photoRatio1, String photoRatio2, boolean displayMarginRight) {
            int width1;
            int height1;
            if (!TextUtils.isEmpty(photoRatio1)) {
                String[] wh1 = photoRatio1.split(":");
                double ratioLeft = Double.parseDouble(wh1[0]);
                width1 = (int) (OBLIQUE_WIDTH * ratioLeft);
                double ratioBottom = Double.parseDouble(wh1[1]);
                height1 = (int) (width1 * ratioBottom);
            } else {
                width1 = OBLIQUE_WIDTH / 2;
                height1 = width1 * 3 / 2;
                obliqueView1.setRatio(String.format(Locale.US, "%.2f", (double) width1 / OBLIQUE_WIDTH) + ":"
                        + String.format(Locale.US, "%.2f", (double) height1 / width1));
            }

            int width2;
            if (!TextUtils.isEmpty(photoRatio2)) {
                double ratioLeft = Double.parseDouble(photoRatio2.split(":")[0]);
                width2 = (int) (OBLIQUE_WIDTH * ratioLeft);
            } else {
                width2 = OBLIQUE_WIDTH / 2;
                obliqueView2.setRatio(String.format(Locale.US, "%.2f", (double) width2 / OBLIQUE_WIDTH) + ":"
                        + String.format(Locale.US, "%.2f", (double) height1 / width2));
            }

            obliqueView1.getLayoutParams().width = width1;
            obliqueView1.getLayoutParams().height = height1;

            obliqueView2.getLayoutParams().width = width2;
            obliqueView2.getLayoutParams().height = height1;

            ViewGroup viewGroup = (ViewGroup) obliqueView1.getParent();
            viewGroup.getLayoutParams().width = OBLIQUE_WIDTH;

            // A right margin of half the slant offset separates the two photos: height 490 gives
            // ceil(490 / tan 82°) = 69, so the margin is 34.
            if (displayMarginRight) {
                int tan = getTanWithRightBase(height1, width1, VERTICAL_ANGLE);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) obliqueView1.getLayoutParams();
                layoutParams.rightMargin = tan / 2;
            }

            loadBitmap(obliqueView1, photoPath1, width1, height1);
            loadBitmap(obliqueView2, photoPath2, width2, height1);
        }

        /**
         * Horizontal run of a slanted edge over the given height, rounded up; angles above 90 are
         * folded to their supplement, and width plays no part.
         */
        private int getTanWithRightBase(float height, float width, float angle) {
            double radians = Math.toRadians(angle > 90 ? 180 - angle : angle);
            return (int) Math.ceil(height / Math.tan(radians));
        }

        /**
         * Vertical rise of a slanted edge across the given width, rounded up; height plays no
         * part.
         */
        private int getTanWithBottomBase(float height, float width, float angle) {
            double radians = Math.toRadians(angle > 90 ? 180 - angle : angle);
            return (int) Math.ceil(width * Math.tan(radians));
        }

        /**
         * Photo names are relative to the photo directory. When the file does not exist, the view
         * keeps its layout size and gets no image.
         */
        private void displayObliqueView(ObliqueView obliqueView1, int template, String photoPath1, String photoRatio1) {
            final String path1 = PathUtils.DIRECTORY_PHOTO + photoPath1;

            if (new File(path1).exists()) {
                if (template == 5 || template == 6
                    || template == 7 || template == 8) {
                    verticalDefault(obliqueView1, path1, photoRatio1);
                } else {
                    horizontalDefault(obliqueView1, path1, photoRatio1);
                }
            }
        }

        /**
         * Only templates 82 and 84 size and fill the two photo views here.
         */
        private void displayObliqueView(ObliqueView obliqueView1, ObliqueView obliqueView2,  int template,
                                        String photoPath1, String photoRatio1, String photoPath2, String photoRatio2) {
            final String path1 = PathUtils.DIRECTORY_PHOTO + photoPath1;
            final String path2 = PathUtils.DIRECTORY_PHOTO + photoPath2;

            switch (template) {
                case 84:
                    verticalDouble(obliqueView1, obliqueView2, path1, path2, photoRatio1, photoRatio2, true);
                    break;

                case 82:
                    horizontalDouble(obliqueView1, obliqueView2, path1, path2, photoRatio1, photoRatio2, true);
                    break;
            }
        }

        /**
         * Turns note HTML into one or more text blocks. The plain text of the parsed HTML is split
         * into page-sized chunks, and the same character ranges are then cut from the styled text,
         * so the ranges line up.
         */
        private void getSummaryNoteView(String htmlNote) {
            View summary_note = mInflater.inflate(R.layout.pdf_content_text, null);
            TextView pdfText = summary_note.findViewById(R.id.pdf_text);
            initTextView(pdfText);

            htmlNote = htmlNote.replaceAll("<span style=\"font-size:(.*?)em;\"", "<span style=\"color:#;\"");
            Spanned spanned = HtmlUtils.fromHtml(context, htmlNote);
            String content = spanned.toString();
            // The first chunk's line budget comes from the height left on the current page, so a
            // note continues on the page where the previous block ended.
            ViewAndPaint viewAndPaint = new ViewAndPaint(pdfText.getPaint(), getMaxLineCount(mRenderPageHeight, pdfText), content);

            stringDisplayed(viewAndPaint, pdfText);
            addNote(spanned);
        }

        /**
         * Sets TEXT_HEIGHT, the font's top-to-bottom extent times the line spacing multiplier, and
         * returns how many lines fit in the given height less two view paddings. With a 50 px
         * extent, 1.2 spacing, 1900 px and 36 px padding: (1900 − 72) / 60 = 30 lines.
         */
        private int getMaxLineCount(int contentHeight, TextView pdfText) {
            Paint.FontMetrics fontMetrics = pdfText.getPaint().getFontMetrics();
            TEXT_HEIGHT = Math.abs(fontMetrics.top - fontMetrics.bottom) * pdfText.getLineSpacingMultiplier();
            return (int) ((contentHeight - PADDING_VIEW_TOP_PX * 2) / TEXT_HEIGHT);
        }

        // Splits the text into page-sized ranges stored in mPages and mLines
        private void stringDisplayed(ViewAndPaint viewAndPaint, TextView pdfText) {
            // Fresh maps for each note, so chunk indexes restart at 0 and addNote sees only this
            // note's chunks.
            mPages = new HashMap<>();
            mLines = new HashMap<>();

            TextPaint paint = viewAndPaint.paint;
            // When the current page has no room for even one line, the first chunk is sized for a
            // whole new page.
            if (viewAndPaint.maxLineCount <= 0) {
                viewAndPaint.maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2), pdfText);
            }
            int index = 0;
            int indexPage = 0;

            // Each pass cuts one page's worth from the front of the remaining text.
            while (!TextUtils.isEmpty(viewAndPaint.contentString)) {
                // A marker paragraph is appended after the last real one; reaching it ends the
                // scan with everything before it counted.
                String content = viewAndPaint.contentString + "\n\u220F";

                String[] paragraphStringArray = content.split("\n");
                int paragraphLength = 0;
                int line = 0;
                int lineCharCount;
                int breakLineCount = 0;

                paragraphLoop:
                for (String s : paragraphStringArray) {

                    lineCharCount = 0;
                    // Each breakText call measures how many characters fit in the text width, page
                    // width minus both margins and view paddings, and counts as one line.
                    while (lineCharCount < s.length()) {
                        // Stops at the line budget or at the marker. The characters of a partly
                        // used paragraph are counted before leaving.
                        if (line >= viewAndPaint.maxLineCount || s.equals("\u220F")) {
                            paragraphLength += lineCharCount;
                            break paragraphLoop;
                        } else {
                            lineCharCount += paint.breakText(s.substring(lineCharCount), true, (int) PDF_PAGE_WIDTH - PADDING_LEFT_PX * 2 - PADDING_VIEW_LEFT_PX * 2, null);
                            line += 1;
                        }
                    }
                    // A completed paragraph adds its characters and one separator to the counts.
                    paragraphLength += lineCharCount;
                    breakLineCount += 1;

                    // An empty paragraph uses no breakText call. It counts as one line unless it
                    // comes first, and it ends the scan once the budget is used up.
                    if (TextUtils.isEmpty(s)) {
                        if (line >= viewAndPaint.maxLineCount) {
                            break;
                        }
                        if (line > 0) {
                            line += 1;
                        }
                    }
                }
                // Adds the newlines between completed paragraphs: "ab" and "cd" give 2 + 2
                // characters plus 1 newline, which is 5, the length of "ab\ncd".
                paragraphLength += breakLineCount - 1;

                // Outside Japanese and Chinese, a cut inside a word moves back to the last space.
                // In "hello world" cut after "hello wo", the next character 'r' is not whitespace,
                // so the chunk becomes "hello". At the end of the text the next character counts
                // as a space, so no move happens.
                if (!isJaZhLanguage) {
                    String str = viewAndPaint.contentString.substring(0, paragraphLength);

                    String character = "";
                    if (paragraphLength < viewAndPaint.contentString.length()) {
                        character = viewAndPaint.contentString.charAt(paragraphLength) + "";
                    } else {
                        character = " ";
                    }
                    int strPosition = str.lastIndexOf(" ");
                    String subStr = "";
                    if (!Character.isWhitespace(character.charAt(0)) && strPosition > 0) {
                        subStr = str.substring(0, strPosition);
                    } else {
                        subStr = str;
                    }
                    paragraphLength = subStr.length();
                }

                // Records the chunk in offsets of the whole note, then advances past it.
                viewAndPaint.contentString = viewAndPaint.contentString.substring(paragraphLength);
                addPage(indexPage, index, index + paragraphLength, line);
                index += paragraphLength;
                indexPage += 1;

                // Every chunk after the first is budgeted for a whole fresh page.
                viewAndPaint.maxLineCount = getMaxLineCount((int) (PDF_PAGE_HEIGHT - PADDING_TOP_PX * 2), pdfText);
            }
        }

        /**
         * Mutable state passed through stringDisplayed: the text still to place shrinks each pass
         * and the line budget is reset after the first chunk.
         */
        private class ViewAndPaint {
            private TextPaint paint;
            private int maxLineCount;
            private String contentString;

            private ViewAndPaint(TextPaint paint, int maxLineCount, String contentString) {
                this.paint = paint;
                this.maxLineCount = maxLineCount;
                this.contentString = contentString;
            }
        }

        /**
         * Stores a chunk under its index, as start and end offsets joined by a marker, together
         * with its line count.
         */
        private void addPage(int index, int start, int end, int lines) {
            String position = String.valueOf(index);
            String startEnd = start + "\u220F" + end;
            mPages.put(position, startEnd);
            mLines.put(position, lines);
        }

        /**
         * Adds one text view per chunk in index order. isTv and textLine are set before
         * addViewToPage, which reads them to size the view by line count and then clears the flag.
         */
        private void addNote(Spanned spannedString) {
            for (int i = 0; i < mPages.size(); i++) {
                isTv = true;
                textLine = mLines.get(String.valueOf(i));

                View summary_note = mInflater.inflate(R.layout.pdf_content_text, null);
                TextView pdfText = summary_note.findViewById(R.id.pdf_text);
                initTextView(pdfText);

                CharSequence contents = getContents(i, spannedString);

                // With styles off, the chunk is reduced to plain text and its spans are dropped.
                if (!isStyle) {
                    contents = contents.toString();
                }

                pdfText.setText(contents);

                summary_note.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
                addViewToPage(summary_note);
            }
        }

        /**
         * Returns the chunk's range from the styled text, or empty text when the index has no
         * entry.
         */
        private Spanned getContents(int position, Spanned spannedString) {
            String startEnd = mPages.get(String.valueOf(position));
            if (startEnd != null) {
                String[] split = startEnd.split("\u220F");
                int start = Integer.parseInt(split[0]);
                int end = Integer.parseInt(split[1]);
                CharSequence contents = spannedString.subSequence(start, end);
                return (Spanned) contents;
            }
            return new SpannableString("");
        }

        // Create PDF Header
        private View getSummaryHeaderView(Memo item) {
            View summary_header = mInflater.inflate(R.layout.pdf_content_header, null);
            // FindPdfHeader must run first, because it binds the fields that SetPdfHeader writes
            // into.
            FindPdfHeader(summary_header);
            SetPdfHeader(item);
            // Measured at page width with unspecified height, so addViewToPage can read the
            // header's natural height.
            summary_header.measure(View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY), 0);
            return summary_header;
        }

        private void FindPdfHeader(View view) {
            title = view.findViewById(R.id.memo_title);
            folder = view.findViewById(R.id.memo_folder);
            day = view.findViewById(R.id.memo_day);
            date = view.findViewById(R.id.memo_date);
            favorite = view.findViewById(R.id.memo_favorite);
            tagContainer = view.findViewById(R.id.memo_tags);
        }

        /**
         * Fills the header from the memo. The header always uses the memo's own font, whether or
         * not isFont is set.
         */
        private void SetPdfHeader(Memo item) {
            Typeface typeface = Utils.getStringTypeface(item.getFont());

            // Looks up the memo's folder by memo id and shows its name in the folder's album
            // colour.
            Folder memoFolder = Utils.db.getMemoFolder(item.getId());
            folder.setText(memoFolder.getName());
            folder.setTypeface(typeface);
            folder.setTextColor(Utils.getAlbumColor(memoFolder.getColor()));

            title.setTypeface(typeface);
            title.setText(HtmlUtils.fromHtml(context, item.getTitle()));

            setTagList(addTagString(item.getTag()));

            // Only the date part, before the first whitespace, of the edited value is used.
            initDate(item.getEdited().split("\\s+")[0]);
            setDateTypeface(typeface);

            initFavorite(item.getFavorite());
        }

        /**
         * Shows the memo's tags against the list of all tags. Up to 4 tags with cover images
         * appear as image bubbles, plus a count of the remaining tag names. Failing that, up to 5
         * tags appear as coloured dots, padded with grey dots to at least 3.
         */
        private void setTagList(ArrayList<String> tagNames) {
            final ArrayList<Tag> allTag = Utils.db.getAllTagPos();

            tagContainer.removeAllViews();

            if (!allTag.isEmpty()) {
                if (!tagNames.isEmpty()) {
                    int tagSize = 0;

                    final BubbleLayout bubbleLayout = new BubbleLayout(context);
                    bubbleLayout.setUseBubbleOffset(true);
                    bubbleLayout.setBubbleSize(Utils.dp2px(30));
                    bubbleLayout.setBubblePeek(10);
                    bubbleLayout.setBubbleOffset(Utils.dp2px(6));
                    bubbleLayout.setBubbleBorderWidth(Utils.dp2px(1));
                    bubbleLayout.setBubbleBorderColorResource(R.color.grey_600);
                    bubbleLayout.setBubbleTextColorResource(com.jaygoo.widget.R.color.colorPrimary);

                    for (Tag tag : allTag) {
                        if (tagNames.contains(tag.getName())) {
                            if (!TextUtils.isEmpty(tag.getImage()) && PathUtils.fileExists(PathUtils.DIRECTORY_COVER + tag.getImage())) {

                                // Bubbles are added as each image finishes loading. With 6 tag
                                // names and 4 image tags, 4 bubbles are requested and the count
                                // view shows 2.
                                if (tagSize < 4) {
                                    Glide.with(context)
                                         .asBitmap()
                                         .load(PathUtils.DIRECTORY_COVER + tag.getImage())
                                         .apply(new RequestOptions().override(Utils.dp2px(32), Utils.dp2px(32)).centerCrop())
                                         .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                                         .into(new CustomTarget<Bitmap>() {
                                             @Override
                                             public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                 bubbleLayout.addBubble(resource);
                                             }

                                             @Override
                                             public void onLoadCleared(Drawable placeholder) {}
                                         });
                                    tagSize += 1;
                                }

                            }
                        }
                    }

                    if (tagSize > 0) {
                        final int summaryCnt = tagNames.size() - tagSize;

                        if (summaryCnt > 0) {
                            bubbleLayout.addCountView(summaryCnt);
                        }

                        tagContainer.addView(bubbleLayout);
                    } else {
                        int size = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
                        int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);

                        for (Tag tag : allTag) {
                            if (tagNames.contains(tag.getName())) {
                                if (tagSize < 5) {
                                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                                    layoutParams.setMargins(padding, 0, padding, 0);
                                    CircleImageView circleImageView = new CircleImageView(context);
                                    circleImageView.setLayoutParams(layoutParams);
                                    // The tag's colour is prefixed with an alpha byte to form an
                                    // ARGB string.
                                    circleImageView.setSolidColor("#CC" + tag.getColor());
                                    tagContainer.addView(circleImageView);
                                    tagSize += 1;
                                }
                            }
                        }

                        // Grey fillers are inserted at index 0, so with one coloured dot the row
                        // reads grey, grey, coloured.
                        if (tagSize < 3) {
                            for (int i = 0; i < 3 - tagSize; i++) {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                                layoutParams.setMargins(padding, 0, padding, 0);
                                CircleImageView circleImageView = new CircleImageView(context);
                                circleImageView.setLayoutParams(layoutParams);
                                circleImageView.setSolidColor("#D2D2D2");
                                tagContainer.addView(circleImageView, 0);
                            }
                        }
                    }
                }
            }

            // With no tag names, three grey dots are shown. With names but no tags in the
            // database, the container stays empty.
            emptyTagContainer(tagNames);
        }

        private void emptyTagContainer(ArrayList<String> tagNames) {
            if (tagNames.isEmpty()) {
                initTagContainer();
            }
        }

        private void initTagContainer() {
            int size = context.getResources().getDimensionPixelSize(R.dimen.dimen_8);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.dimen_4);

            for (int i = 0; i < 3; i++) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
                layoutParams.setMargins(padding, 0, padding, 0);
                CircleImageView circleImageView = new CircleImageView(context);
                circleImageView.setLayoutParams(layoutParams);
                circleImageView.setSolidColor("#D2D2D2");
                tagContainer.addView(circleImageView);
            }
        }

        /**
         * Splits the stored tag string on its separator and drops the first piece. A value that
         * starts with the separator therefore yields just the names after it; an empty or null
         * value yields an empty list.
         */
        private ArrayList<String> addTagString(String tagStr) {
            ArrayList<String> arrayList = new ArrayList<>();
            if (!TextUtils.isEmpty(tagStr)) {
                String[] strArray = tagStr.split("\u2015");
                arrayList.addAll(Arrays.asList(strArray).subList(1, strArray.length));
            }
            return arrayList;
        }

        private void initDate(String edited) {
            day.setText(getMemoDay(edited));
            day.setTextColor(Utils.getDayColor(context, edited));
            date.setText(monthDayFormat(edited));
        }

        /**
         * Day of the month is the third dash-separated piece of the date. An empty date falls back
         * to today's two-digit day.
         */
        private String getMemoDay(String edited) {
            if (!TextUtils.isEmpty(edited)) {
                String[] split = edited.split("-");
                return split[2];
            }
            return getCurrentDay();
        }

        private String getCurrentDay() {
            final Date date = new Date();
            final SimpleDateFormat mDate = new SimpleDateFormat("dd", Locale.US);
            return mDate.format(date);
        }

        private String monthDayFormat(String edited) {
            return DateUtils.formatMonthDay(edited, ".");
        }

        public void setDateTypeface(Typeface tf) {
            day.setTypeface(tf);
            date.setTypeface(tf);
        }

        /**
         * Only the stored value 1 marks the header's favorite icon as selected.
         */
        private void initFavorite(int mFavorite) {
            boolean isFavorite = mFavorite == 1;
            favorite.setSelected(isFavorite);
        }

        /**
         * Uses the memo's own font only when the caller enabled fonts; otherwise the default
         * typeface.
         */
        private void initTypeface() {
            typeface = isFont ? Utils.getStringTypeface(memo.getFont()) : Typeface.DEFAULT;
        }

        /**
         * The background value selects its source by prefix: "bg" names a drawable resource, "#"
         * is a colour (with the transparent value mapped to the app background colour), and
         * anything else is a cover image file loaded at page size.
         */
        public void setActionBgData(ImageView pdfBackground) {
            final String color = memo.getColor();

            if (color.startsWith("bg")) {
                final int resId = context.getResources().getIdentifier(color, "drawable", context.getPackageName());
                pdfBackground.setImageDrawable(ContextCompat.getDrawable(context, resId));
            } else if (color.startsWith("#")) {
                if (color.equals(Utils.HEX_TRANSPARENT)) {
                    pdfBackground.setImageDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.vivi_background)));
                } else {
                    pdfBackground.setImageDrawable(new ColorDrawable(Color.parseColor(color)));
                }
            } else {
                // The cover image is loaded asynchronously and set on the page background when it
                // arrives.
                Glide.with(context)
                     .asBitmap()
                     .load(PathUtils.DIRECTORY_COVER + color)
                     .apply(new RequestOptions()
                                    .override((int) PDF_PAGE_WIDTH, (int) PDF_PAGE_HEIGHT)
                                    .centerCrop())
                     .into(new CustomTarget<Bitmap>() {
                         @Override
                         public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                             pdfBackground.setImageBitmap(resource);
                         }

                         @Override
                         public void onLoadCleared(Drawable placeholder) {}
                     });
            }
        }

        /**
         * Applies the print font size (default 13 sp) and line spacing multiplier (default 1.2)
         * from preferences. These must be set before getMaxLineCount, which reads the multiplier
         * to compute TEXT_HEIGHT.
         */
        private void initTextView(TextView textView) {
            textView.setTypeface(typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.pref.getInt("PRINT_FONT_SIZE", 13));
            textView.setLineSpacing(0.0f, Utils.pref.getFloat("PRINT_LINE_SPACING", 1.2f));
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        /**
         * Decodes the photo scaled down to the target size, synchronously and in RGB_565. A null
         * result leaves the view without an image.
         */
        private void loadBitmap(ObliqueView imgContent, String path, int width, int height) {
            Bitmap bitmap = BitmapResizerFactory.scaleDownBitmap(path, width, height, Bitmap.Config.RGB_565, true, true);
            if (bitmap != null) {
                imgContent.setImageBitmap(bitmap);
            }
        }

        private void loadBitmap(final View summaryPhotoView, final ImageView imgContent, String path, int width, int height, final boolean addSummaryPhoto) {
            Glide.with(context)
                 .asBitmap()
                 .load(path)
                 .apply(new RequestOptions().override(width, height).centerCrop())
                 .transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
                 .into(new CustomTarget<Bitmap>() {
                     @Override
                     public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                         imgContent.setImageBitmap(resource);

                         if (addSummaryPhoto) {
                             int pdfWidth = View.MeasureSpec.makeMeasureSpec((int) PDF_PAGE_WIDTH, View.MeasureSpec.EXACTLY);
                             summaryPhotoView.measure(pdfWidth, 0);
                             addViewToPage(summaryPhotoView);
                         }
                     }

                     @Override
                     public void onLoadCleared(Drawable placeholder) {}
                 });
        }

        /**
         * Names a file from the edited value "date time": the date pieces, then hour and minute,
         * then the memo id padded to five digits, so id 42 ends in "00042"; larger ids print in
         * full.
         */
        private String getPdfName(Memo memo) {
            String[] editCut = memo.getEdited().split("\\s+");
            String[] dayCut = editCut[0].split("-");
            String[] timeCut = editCut[1].split(":");
            return dayCut[0] + dayCut[1] + dayCut[2] + timeCut[0] + timeCut[1] + String.format(Locale.US, "%05d", memo.getId());
        }

        /**
         * Called with the PDFUtil result for this task's pages; both callbacks pass it on to the
         * run's listener.
         */
        @Override
        public void pdfGenerationSuccess() {
            mListener.generateSummaryPdfSuccess();
        }

        @Override
        public void pdfGenerationFailure(String fileName) {
            mListener.generateSummaryPdfFailure(fileName);
        }

    }

    /**
     * Created anew by each generateSummaryPdf call; tasks reach it from onPostExecute and from the
     * PDFUtil callbacks.
     */
    private SummaryPdfListener mListener;
    private class SummaryPdfListener {

        /**
         * A merged run has a single file, so its success ends the run: the loading view stops and
         * the dialog shows the finished state. Per-memo runs advance progress instead; with 4
         * memos it goes 25, 50, 75, 100.
         */
        void generateSummaryPdfSuccess() {
            if (isMerge) {
                content.setText(String.format(context.getString(R.string.setting_130), totalSize));
                loading.setVisibility(View.GONE);
                loading.stopAnim();
                positive.setText(context.getString(R.string.dialog_03));
                positive.setVisibility(View.VISIBLE);
                negative.setVisibility(View.INVISIBLE);
            } else {
                count++;
                onProgressChanged(count * 100 / totalSize);
            }
        }

        /**
         * Every failure is counted and its file name kept for getFailureString. In merge mode no
         * progress update follows, so the dialog keeps the failure message.
         */
        void generateSummaryPdfFailure(String fileName) {
            content.setText(context.getString(R.string.setting_124));

            count++;
            failureCount++;
            failureArray.add(fileName);
            if (!isMerge) {
                onProgressChanged(count * 100 / totalSize);
            }
        }

    }

    /**
     * Per-memo progress. At 100 it shows either all-succeeded or a total-and-succeeded message: 5
     * memos with 2 failures are shown as 5 and 3, with a different positive label.
     */
    private void onProgressChanged(int progressValue) {
        ObjectAnimator animator = ObjectAnimator.ofInt(progressBar, "progress", progressValue);
        animator.setDuration(100);
        animator.setInterpolator(new LinearInterpolator());
        animator.start();

        if (progressValue >= 100) {
            if (failureCount == 0) {
                content.setText(String.format(context.getString(R.string.setting_130), totalSize));
                positive.setText(context.getString(R.string.dialog_03));
            } else {
                content.setText(String.format(context.getString(R.string.setting_131), totalSize, totalSize - failureCount));
                positive.setText(context.getString(R.string.setting_132));
            }
            positive.setVisibility(View.VISIBLE);
            negative.setVisibility(View.INVISIBLE);
        } else {
            // While in progress it shows the total number of memos, where merge mode's
            // onProgressUpdate shows the running count.
            content.setText(String.format(context.getString(R.string.setting_129), totalSize));
        }
    }

    /**
     * Affects only tasks that have not yet started doInBackground; tasks already laying out pages
     * run to the end.
     */
    public void cancel() {
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Lists failed files as dates and times, year first for Korean and Japanese and month first
     * otherwise. Each name must have at least twelve characters, or substring throws.
     */
    public String getFailureString() {
        StringBuilder dates = new StringBuilder(context.getString(R.string.setting_134));
        dates.append("\n\n");

        for (String failure : failureArray) {
            String year = failure.substring(0, 4);
            String month = failure.substring(4, 6);
            String day = failure.substring(6, 8);

            String hour = failure.substring(8, 10);
            String min = failure.substring(10, 12);

            String date;
            if (language.equals("ko") || language.equals("ja")) {
                date = year + "/" + month + "/" + day + "  " + ConvertTo12hour(hour + ":" + min);
            } else {
                date = month + "/" + day + "/" + year + "  " + ConvertTo12hour(hour + ":" + min);
            }

            dates.append(date).append("\n");
        }

        return dates.toString();
    }

    /**
     * Turns "HH:mm" into the 12-hour form of the current language: "14:05" becomes "02:05 PM" by
     * default. Korean puts the marker first with a space, Japanese without one. Unparseable input
     * yields an empty string.
     */
    private String ConvertTo12hour(String time) {
        final SimpleDateFormat fullDateTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        final SimpleDateFormat fullDateTimeEFormat = new SimpleDateFormat("aa hh:mm", Locale.KOREA);
        final SimpleDateFormat fullDateTimeJFormat = new SimpleDateFormat("aahh:mm", Locale.JAPAN);

        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);

        try {
            final Date parseTime = fullDateTimeFormat.parse(time);

            switch (language) {
                case "ko":
                    return fullDateTimeEFormat.format(parseTime);
                case "ja":
                    return fullDateTimeJFormat.format(parseTime);
                default:
                    return dateTimeFormat.format(parseTime);
            }

        } catch (ParseException exception) {
            exception.printStackTrace();
        }
        return "";
    }

}
