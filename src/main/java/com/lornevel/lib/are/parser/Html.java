/*
 * Converts between HTML strings and Android styled text, one direction at a time. fromHtml scans
 * the source once by hand. Text runs go into a builder, each opening tag pushes an Open record
 * holding its start offset and spans, and a closing tag pops records and sets their spans over the
 * text written since. A shared pending-break flag holds back the newline after a block until more
 * text comes. toHtml walks the styled text run by run between span changes and reopens each run's
 * tags, so its output is always properly nested.
 */
package com.lornevel.lib.are.parser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the editor's HTML to styled text and back.
 * <p>
 * fromHtml reads b/strong, i/em, u, s/strike/del, a href, br, p/div/h1-h6/li (each on its own
 * line), sup, sub, big, small, font color and span style (color, background-color, font-size in
 * px, text-decoration); other tags are dropped and their text kept. Entities (named basics and
 * numeric) are decoded; a raw line break in the source counts as a space, or as nothing at the
 * start or end of a text run.
 * <p>
 * toHtml writes bold, italic, underline, strikethrough, colour, absolute size (px) and links;
 * line breaks become br. Besides &amp;, &lt; and &gt; it writes the separators of the stored
 * note format (U+2015, U+3014, U+3015) as numeric entities, so text that contains them cannot
 * split a stored entry.
 */
public class Html {

    /** Set by HtmlUtils.fromHtml before each parse. */
    public static Context sContext;

    /**
     * Anchored to the start or a semicolon, so the color inside background-color is not read as
     * the text colour. The value runs up to the next semicolon.
     */
    private static final Pattern STYLE_COLOR = Pattern.compile("(?:^|;)\\s*color\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches both background and background-color. Only the first match counts, and parseColor
     * turns values that are not a plain colour into no span.
     */
    private static final Pattern STYLE_BG = Pattern.compile("background(?:-color)?\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * Any unit is accepted and only the number is kept. addStyleSpans rounds it and uses it as dp,
     * so font-size:14.6px gives a 15 dp span.
     */
    private static final Pattern STYLE_SIZE = Pattern.compile("font-size\\s*:\\s*([0-9.]+)\\s*(px|dp|sp|pt)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern STYLE_DECO = Pattern.compile("text-decoration\\s*:\\s*([^;]+)", Pattern.CASE_INSENSITIVE);
    /**
     * An attribute name, then an optional value that is double-quoted, single-quoted or bare. A
     * name without a value is matched but passed over by attr.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z_:][-a-zA-Z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");
    /**
     * Decimal components only; parseColor needs the whole trimmed value to match.
     */
    private static final Pattern RGB = Pattern.compile("rgb\\s*\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);

    private Html() {
    }

    // ------------------------------------------------------------------ HTML -> Spanned

    private static class Open {
        final String name;
        /**
         * Output length when the tag opened; on close, the spans cover from here to the current
         * length.
         */
        final int start;
        /**
         * Spans are chosen when the tag opens but set only when it closes.
         */
        final List<Object> spans = new ArrayList<>();
        /**
         * A closed block asks for a newline before the next text.
         */
        final boolean block;

        Open(String name, int start, boolean block) {
            this.name = name;
            this.start = start;
            this.block = block;
        }
    }

    /**
     * A null source gives an empty result. Otherwise i always points at the next unread character.
     */
    public static Spanned fromHtml(String source) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (source == null) return out;

        List<Open> stack = new ArrayList<>();
        // A one-element array so startTag, endTag and appendText share one flag. For <p>a</p>b,
        // closing p sets it and the text b emits the newline, giving "a\nb"; <p>a</p> alone gives
        // just "a".
        boolean[] pendingBreak = {false};
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (c == '<') {
                if (source.startsWith("<!--", i)) {
                    int close = source.indexOf("-->", i + 4);
                    // An unclosed comment swallows the rest of the source.
                    i = close < 0 ? n : close + 3;
                    continue;
                }
                int close = source.indexOf('>', i + 1);
                // A < that is not followed by a letter, /, ! or ?, or that has no later >, is
                // literal text, so "a < b" keeps its bracket.
                if (close < 0 || !isTagStart(source, i + 1)) {
                    appendText(out, pendingBreak, "<");
                    i++;
                    continue;
                }
                String tag = source.substring(i + 1, close).trim();
                i = close + 1;
                if (tag.startsWith("/")) {
                    endTag(out, stack, pendingBreak, tagName(tag.substring(1)));
                } else if (!tag.startsWith("!") && !tag.startsWith("?")) {
                    // Tags starting with ! or ? are dropped without a record.
                    String name = tagName(tag);
                    if (name.equals("style") || name.equals("script") || name.equals("title")) {
                        // Skips the element's content by jumping to its closing tag, which is then
                        // read as an end tag with nothing to close. With no closing tag, the rest
                        // of the source is dropped.
                        int end = source.toLowerCase(Locale.ROOT).indexOf("</" + name, i);
                        i = end < 0 ? n : end;
                        continue;
                    }
                    // The attribute text is the tag after its name. A trailing slash makes the tag
                    // self-closing, and startTag then ignores it.
                    startTag(out, stack, pendingBreak, name, tag.substring(Math.min(name.length(), tag.length())),
                            tag.endsWith("/"));
                }
            } else {
                // A text run lasts until the next < or the end of the source.
                int next = source.indexOf('<', i);
                if (next < 0) next = n;
                String raw = source.substring(i, next);
                i = next;
                // A source line break beside a tag is layout of the source, not text.
                raw = raw.replaceAll("^[ \\t]*\\r?\\n\\s*", "").replaceAll("\\s*\\r?\\n[ \\t]*$", "");
                // Remaining breaks and tabs become spaces before entities are decoded, so "a\nb"
                // gives "a b" while an encoded &#10; still yields a real newline.
                appendText(out, pendingBreak, decodeEntities(raw.replace("\r", "").replace('\n', ' ').replace('\t', ' ')));
            }
        }
        // Tags still open at the end are applied innermost first, over the text up to the end.
        while (!stack.isEmpty()) {
            apply(out, stack.remove(stack.size() - 1));
        }
        return out;
    }

    /**
     * Checks the character right after <; past the end of the string it answers false.
     */
    private static boolean isTagStart(String s, int i) {
        if (i >= s.length()) return false;
        char c = s.charAt(i);
        return Character.isLetter(c) || c == '/' || c == '!' || c == '?';
    }

    /**
     * Reads letters, digits and hyphens from the start and lowercases them, so "FONT color=red"
     * gives "font". A tag starting with any other character gives an empty name.
     */
    private static String tagName(String tag) {
        int e = 0;
        while (e < tag.length() && (Character.isLetterOrDigit(tag.charAt(e)) || tag.charAt(e) == '-')) e++;
        return tag.substring(0, e).toLowerCase(Locale.ROOT);
    }

    /**
     * Blocks start on a new line in startTag and ask for one after them in endTag. ul, ol and
     * blockquote count as blocks but add no span.
     */
    private static boolean isBlock(String name) {
        switch (name) {
            case "p": case "div": case "li": case "ul": case "ol": case "blockquote":
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                return true;
            default:
                return false;
        }
    }

    /**
     * Empty text does nothing, so a pending break waits until real text arrives.
     */
    private static void appendText(SpannableStringBuilder out, boolean[] pendingBreak, String text) {
        if (text.isEmpty()) return;
        if (pendingBreak[0]) {
            out.append('\n');
            pendingBreak[0] = false;
        }
        out.append(text);
    }

    private static void startTag(SpannableStringBuilder out, List<Open> stack, boolean[] pendingBreak,
                                 String name, String attrText, boolean selfClosing) {
        // Writes any pending block break first. <p>a</p><br>b gives "a\n\nb", a blank line between
        // a and b.
        if (name.equals("br")) {
            if (pendingBreak[0]) {
                out.append('\n');
                pendingBreak[0] = false;
            }
            out.append('\n');
            return;
        }
        // These push no record, so any end tag for them matches nothing.
        if (name.equals("img") || name.equals("hr") || name.equals("meta") || name.equals("link") || selfClosing) {
            return;
        }
        boolean block = isBlock(name);
        if (block) {
            // Starts the block on a fresh line unless the output is empty or already ends in one.
            // The pending flag is cleared because this newline takes its place.
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            pendingBreak[0] = false;
        }
        Open open = new Open(name, out.length(), block);
        // A style attribute is read on every element, not just span.
        String style = attr(attrText, "style");
        switch (name) {
            case "b": case "strong":
                open.spans.add(new StyleSpan(Typeface.BOLD));
                break;
            case "i": case "em": case "cite": case "dfn":
                open.spans.add(new StyleSpan(Typeface.ITALIC));
                break;
            case "u": case "ins":
                open.spans.add(new UnderlineSpan());
                break;
            case "s": case "strike": case "del":
                open.spans.add(new StrikethroughSpan());
                break;
            case "sup":
                open.spans.add(new SuperscriptSpan());
                break;
            case "sub":
                open.spans.add(new SubscriptSpan());
                break;
            case "big":
                open.spans.add(new RelativeSizeSpan(1.25f));
                break;
            case "small":
                open.spans.add(new RelativeSizeSpan(0.8f));
                break;
            // Headings get bold only, with no size change.
            case "h1": case "h2": case "h3": case "h4": case "h5": case "h6":
                open.spans.add(new StyleSpan(Typeface.BOLD));
                break;
            case "a":
                String href = attr(attrText, "href");
                // An a without href still pushes a record, but one with no spans.
                if (href != null) open.spans.add(new URLSpan(href));
                break;
            case "font":
                Integer fontColor = parseColor(attr(attrText, "color"));
                if (fontColor != null) open.spans.add(new ForegroundColorSpan(fontColor));
                break;
        }
        // Style spans come after the tag's own, so <b style="color:red"> gets both bold and
        // colour.
        if (style != null) addStyleSpans(open.spans, style);
        stack.add(open);
    }

    /**
     * Each property is matched at most once; the first occurrence in the style text wins.
     */
    private static void addStyleSpans(List<Object> spans, String style) {
        Matcher m = STYLE_COLOR.matcher(style);
        if (m.find()) {
            Integer color = parseColor(m.group(1));
            if (color != null) spans.add(new ForegroundColorSpan(color));
        }
        m = STYLE_BG.matcher(style);
        if (m.find()) {
            Integer color = parseColor(m.group(1));
            if (color != null) spans.add(new BackgroundColorSpan(color));
        }
        m = STYLE_SIZE.matcher(style);
        if (m.find()) {
            try {
                int size = Math.round(Float.parseFloat(m.group(1)));
                // true means the size is in dp. A size that rounds to 0, such as 0.4, adds
                // nothing, and a number like 1.2.3 is dropped through the caught exception.
                if (size > 0) spans.add(new AbsoluteSizeSpan(size, true));
            } catch (NumberFormatException ignored) {
            }
        }
        m = STYLE_DECO.matcher(style);
        if (m.find()) {
            // A value naming both decorations adds both spans.
            String deco = m.group(1).toLowerCase(Locale.ROOT);
            if (deco.contains("line-through")) spans.add(new StrikethroughSpan());
            if (deco.contains("underline")) spans.add(new UnderlineSpan());
        }
    }

    /**
     * Finds the nearest open record with this name, starting from the top; a close with no match
     * is ignored. Records above it close too, so <b><i>x</b> ends both.
     */
    private static void endTag(SpannableStringBuilder out, List<Open> stack, boolean[] pendingBreak, String name) {
        for (int k = stack.size() - 1; k >= 0; k--) {
            if (stack.get(k).name.equals(name)) {
                while (stack.size() > k) {
                    Open open = stack.remove(stack.size() - 1);
                    apply(out, open);
                    // Only a block that leaves output not ending in a newline sets the flag.
                    if (open.block && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                        pendingBreak[0] = true;
                    }
                }
                return;
            }
        }
    }

    /**
     * A record that encloses no text sets no spans. Each span covers [start, end) and does not
     * grow with text appended later.
     */
    private static void apply(SpannableStringBuilder out, Open open) {
        int end = out.length();
        if (end <= open.start) return;
        for (Object span : open.spans) {
            out.setSpan(span, open.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The first attribute with that name (any case) and a value wins. Quotes are stripped and
     * entities decoded, so href="a?x=1&amp;y=2" gives a?x=1&y=2.
     */
    private static String attr(String attrText, String key) {
        Matcher m = ATTR.matcher(attrText);
        while (m.find()) {
            if (m.group(1).equalsIgnoreCase(key) && m.group(2) != null) {
                String v = m.group(2);
                if (v.startsWith("\"") || v.startsWith("'")) v = v.substring(1, v.length() - 1);
                return decodeEntities(v);
            }
        }
        return null;
    }

    /**
     * Returns null for null or unreadable values, so callers add no span. "#f00" is widened to
     * "#ff0000", and other forms go to Color.parseColor, whose IllegalArgumentException becomes
     * null.
     */
    private static Integer parseColor(String value) {
        if (value == null) return null;
        String v = value.trim();
        try {
            Matcher rgb = RGB.matcher(v);
            if (rgb.matches()) {
                return Color.rgb(Integer.parseInt(rgb.group(1)), Integer.parseInt(rgb.group(2)), Integer.parseInt(rgb.group(3)));
            }
            if (v.length() == 4 && v.charAt(0) == '#') {
                v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
            }
            return Color.parseColor(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the input itself when it has no ampersand.
     */
    static String decodeEntities(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // An entity needs a non-empty name and a semicolon within ten characters of the
            // ampersand. Otherwise, or when the name is unknown, the ampersand is copied as is and
            // scanning goes on. In &#x1F600; the semicolon is 8 characters on, so it fits.
            if (semi > i + 1 && semi - i <= 10) {
                String ent = s.substring(i + 1, semi);
                String rep = entity(ent);
                if (rep != null) {
                    sb.append(rep);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Numeric forms are decimal or hex; toChars gives a surrogate pair above U+FFFF. Bad digits
     * and invalid code points both throw IllegalArgumentException, which returns null.
     */
    private static String entity(String ent) {
        switch (ent) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return "\u00A0";
        }
        try {
            if (ent.startsWith("#x") || ent.startsWith("#X")) {
                return new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
            } else if (ent.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(ent.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return null;
    }

    // ------------------------------------------------------------------ Spanned -> HTML

    public static String toHtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        if (text == null) return "";
        int len = text.length();
        int next;
        for (int i = 0; i < len; i = next) {
            // Each pass covers one run in which the set of character styles stays the same.
            next = text.nextSpanTransition(i, len, CharacterStyle.class);
            CharacterStyle[] styles = text.getSpans(i, next, CharacterStyle.class);
            List<String> closes = new ArrayList<>();
            for (CharacterStyle style : styles) {
                // A span that only touches this run from outside does not cover it.
                if (text.getSpanStart(style) > i || text.getSpanEnd(style) < next
                        || text.getSpanStart(style) == text.getSpanEnd(style)) continue;
                // Tags open in span order and closing tags are prepended, so they close in reverse
                // and each run is nested on its own. Bold over "ab" with italic over "b" gives
                // <b>a</b><b><i>b</i></b>.
                String open = openTag(style);
                if (open != null) {
                    out.append(open);
                    closes.add(0, closeTag(style));
                }
            }
            // The run's text is written even when none of its styles produced a tag.
            escape(out, text, i, next);
            for (String close : closes) out.append(close);
        }
        return out.toString();
    }

    /**
     * Returns null for styles it does not write, such as relative sizes, background colours and
     * sub- or superscript. URLSpan here also matches subclasses such as AreUrlSpan.
     */
    private static String openTag(CharacterStyle style) {
        if (style instanceof StyleSpan) {
            int s = ((StyleSpan) style).getStyle();
            if (s == Typeface.BOLD) return "<b>";
            if (s == Typeface.ITALIC) return "<i>";
            if (s == Typeface.BOLD_ITALIC) return "<b><i>";
            return null;
        }
        if (style instanceof UnderlineSpan) return "<u>";
        if (style instanceof StrikethroughSpan) return "<del>";
        if (style instanceof URLSpan) return "<a href=\"" + escapeAttr(((URLSpan) style).getURL()) + "\">";
        if (style instanceof ForegroundColorSpan) {
            // Alpha is masked off, so 0xFF333333 is written as color:#333333.
            return String.format(Locale.US, "<span style=\"color:#%06X;\">",
                    0xFFFFFF & ((ForegroundColorSpan) style).getForegroundColor());
        }
        if (style instanceof AbsoluteSizeSpan) {
            AbsoluteSizeSpan a = (AbsoluteSizeSpan) style;
            // A pixel size is turned into dp with the system density; 48 px at density 3 gives 16.
            // Both kinds are written with the px unit, which fromHtml reads back as dp.
            int size = a.getDip() ? a.getSize()
                    : Math.round(a.getSize() / Resources.getSystem().getDisplayMetrics().density);
            return "<span style=\"font-size:" + size + "px;\">";
        }
        return null;
    }

    /**
     * Called only for styles openTag wrote, so anything not matched above closes a span.
     */
    private static String closeTag(CharacterStyle style) {
        if (style instanceof StyleSpan) {
            return ((StyleSpan) style).getStyle() == Typeface.BOLD_ITALIC ? "</i></b>"
                    : ((StyleSpan) style).getStyle() == Typeface.BOLD ? "</b>" : "</i>";
        }
        if (style instanceof UnderlineSpan) return "</u>";
        if (style instanceof StrikethroughSpan) return "</del>";
        if (style instanceof URLSpan) return "</a>";
        return "</span>";
    }

    /**
     * A null URL is written as an empty href.
     */
    private static String escapeAttr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * \r is dropped and \n becomes <br>. The three separators become decimal entities, for example
     * U+3014 as &#12308;, which decodeEntities turns back.
     */
    private static void escape(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '\n': out.append("<br>"); break;
                case '\r': break;
                case '\u2015': case '\u3014': case '\u3015':
                    out.append("&#").append((int) c).append(';');
                    break;
                default:
                    out.append(c);
            }
        }
    }
}
