/*
 * Shows a dialog that either starts a summary PDF run or only shows a message. In mode 0 with
 * memos, onCreate hides the positive button and passes the views to
 * SummaryPDFUtil.generateSummaryPdf, which drives the run. Otherwise the dialog shows a message,
 * hides the progress bar and the negative button, and switches mode to 1 so the positive button
 * only closes it. The negative button cancels the shared SummaryPDFUtil before closing, and the
 * positive button can list the entries that failed.
 */
package com.lornevel.print;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lornevel.lib.loadingview.CircularLoadingView;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.vivibook.R;

import java.util.ArrayList;

/**
 * The progress dialog of "save as PDF": it runs SummaryPDFUtil over the memos of the chosen range
 * and shows its progress, the result and, on request, the entries that failed. Mode 1 (a reversed
 * range) and an empty range only show their message.
 */
public class SummaryPDFDialog extends Dialog {

    private final Context context;
    private final ArrayList<Memo> memoArray;
    private final String summary;
    private final boolean isMerge, isBg, isStyle, isFont;
    private final String mergeName, mergePath;
    /**
     * Not final because onCreate sets it to 1 on the message-only path, which makes onPositive
     * always close the dialog.
     */
    private int mode;
    /**
     * Makes the failure list appear only once, so the next tap closes the dialog.
     */
    private boolean failuresShown;

    public SummaryPDFDialog(Context context, ArrayList<Memo> memoArray, String summary, boolean isMerge,
                            boolean isBg, boolean isStyle, boolean isFont, String mergeName, String mergePath, int mode) {
        super(context, R.style.Dialog);
        this.context = context;
        this.memoArray = memoArray;
        this.summary = summary;
        this.isMerge = isMerge;
        this.isBg = isBg;
        this.isStyle = isStyle;
        this.isFont = isFont;
        this.mergeName = mergeName;
        this.mergePath = mergePath;
        this.mode = mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary_pdf_dialog);
        // Back and taps outside do not close it, so a run can end only through the two buttons.
        setCancelable(false);

        TextView content = findViewById(R.id.pdf_content);
        TextView description = findViewById(R.id.pdf_description);
        ProgressBar progressBar = findViewById(R.id.pdf_progressbar);
        CircularLoadingView loading = findViewById(R.id.pdf_loading);
        TextView positive = findViewById(R.id.positive);
        TextView negative = findViewById(R.id.negative);

        // setting_122 is a format string with one argument, the summary text.
        description.setText(String.format(context.getString(R.string.setting_122), summary));
        positive.setOnClickListener(v -> onPositive(content, positive));
        negative.setOnClickListener(v -> {
            // cancel runs before dismiss so the shared util stops its work, not only the dialog.
            SummaryPDFUtil.getInstance().cancel();
            dismiss();
        });

        // A null or empty list drops to the message path even in mode 0, so generateSummaryPdf
        // never gets an empty range.
        if (mode == 0 && memoArray != null && !memoArray.isEmpty()) {
            positive.setVisibility(View.INVISIBLE);
            SummaryPDFUtil.getInstance().generateSummaryPdf(context, memoArray, isMerge, isBg, isStyle, isFont,
                    mergeName, mergePath, progressBar, loading, content, positive, negative);
        } else {
            // Mode 1 shows setting_121; the empty-range case shows setting_127.
            content.setText(context.getString(mode == 1 ? R.string.setting_121 : R.string.setting_127));
            mode = 1;
            progressBar.setVisibility(View.GONE);
            negative.setVisibility(View.GONE);
        }
    }

    /** After a run with failures the first tap lists them; any other tap closes the dialog. */
    private void onPositive(TextView content, TextView positive) {
        SummaryPDFUtil util = SummaryPDFUtil.getInstance();
        // Reads failureCount from the shared util at tap time, so it reflects the finished run.
        if (mode == 0 && !failuresShown && util.failureCount > 0) {
            failuresShown = true;
            content.setText(util.getFailureString());
            // The label changes so the user can see the next tap will close the dialog.
            positive.setText(context.getString(R.string.dialog_03));
        } else {
            dismiss();
        }
    }
}
