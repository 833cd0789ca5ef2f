package com.lornevel.lib.textspan;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import androidx.core.content.ContextCompat;


/**
 * Decorates the text of a TextView: setSearchTextSpan marks every occurrence of each word of
 * a search query (split at whitespace, matched literally and without regard to case) in the
 * given colour and size; build puts the text into the view.
 */
public class TextDecorator {

    private final TextView textView;
    private final SpannableString content;

    private TextDecorator(TextView textView, SpannableString content) {
        this.textView = textView;
        this.content = content;
    }

    public static TextDecorator decorate(TextView textView, SpannableString content) {
        return new TextDecorator(textView, content);
    }

    public TextDecorator setSearchTextSpan(int colorRes, String query, float scale) {
        if (query == null) return this;
        int color = ContextCompat.getColor(textView.getContext(), colorRes);
        String text = content.toString();
        for (String word : query.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            int index = indexOfIgnoreCase(text, word, 0);
            while (index >= 0) {
                int end = index + word.length();
                content.setSpan(new ForegroundColorSpan(color), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new RelativeSizeSpan(scale), index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index = indexOfIgnoreCase(text, word, end);
            }
        }
        return this;
    }

    private static int indexOfIgnoreCase(String text, String w, int from) {
        for (int i = from; i <= text.length() - w.length(); i++) {
            if (text.regionMatches(true, i, w, 0, w.length())) return i;
        }
        return -1;
    }

    public void build() {
        textView.setText(content);
    }
}
