/*
 * Static helpers that read a memo body stored as segments joined by "〔∵〕", where each segment
 * starts with a five-character prefix such as "〔img〕", "〔vid〕", "〔txt〕" or "〔tim〕", followed by
 * fields separated by "―". Image segments may hold two names split by "〔%〕" and a note after
 * "〔＄〕". The methods pull photo names, paths and notes out of these segments, checking files under
 * PathUtils.DIRECTORY_PHOTO. They also build styled text, in which text segments go through the
 * custom Html parser and time segments become tag spans. The list-row helpers then fill a card,
 * thumbnail, counter and note view, loading the thumbnail through Glide.
 */
package com.lornevel.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.lornevel.lib.are.parser.Html;
import com.lornevel.lib.textspan.CenteredImageSpan;
import com.lornevel.lib.textspan.TextDecorator;
import com.lornevel.lib.textspan.TextTagSpan;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.vivibook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	/**
	 * Builds a one-block preview from plain HTML: image tags are dropped, line breaks become
	 * spaces, all remaining tags are stripped and only entities are left for Html.fromHtml to
	 * decode. A leading h1 is kept as its bare text, enlarged by 1.25 and coloured black.
	 */
	public static SpannableString htmlAsSpannableString(Context context, String html) {
		// The img pattern is case-insensitive and non-greedy, so each tag is removed up to its own
		// closing bracket; br, /br and br/ in any case each turn into one space.
		String noImgTagHtml = Pattern.compile("<img .*?>", Pattern.CASE_INSENSITIVE).matcher(html)
				.replaceAll("").replaceAll("<(/)?[bB][rR](\\s)*(/)?>", " ");
		String headerTitle = "";
		String headhtml = "";
		Pattern htmlP = Pattern.compile("<h1>(.+?)</h1>");
		Matcher htmlM = htmlP.matcher(noImgTagHtml);
		// A header is only taken when the raw input begins with <h1>. Its text is stripped of tags
		// and &nbsp;, and it is then put back followed by a space.
		if (htmlM.find() && html.startsWith("<h1>")) {
			headerTitle =
					htmlM.group().replaceAll("<[^>]*>", "").replaceAll("&nbsp;", "").trim();
			headhtml = noImgTagHtml.replace(htmlM.group(), headerTitle + " ");
		}
		String spHtml = !Utils.isEmpty(headhtml) ? headhtml : noImgTagHtml;
		// Tags are removed before parsing, so the parser never sees markup and the result only
		// carries the header spans added below.
		Spanned spanned = Html.fromHtml(spHtml.replaceAll("<[^>]*>", ""));
		if (!Utils.isEmpty(spanned)) {
			SpannableString result = new SpannableString(spanned);
			// Example: with the h1 "Trip" the text starts "Trip ", so both spans cover characters
			// 0 to 4.
			if (headerTitle.length() > 0 && result.toString().startsWith(headerTitle)) {
				result.setSpan(new RelativeSizeSpan(1.25f), 0, headerTitle.length(), 0);
				result.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.black)),
						0, headerTitle.length(), 0);
			}
			return result;
		} else {
			// Returns null, not an empty string, when nothing is left after stripping, so callers
			// must check for null.
			return null;
		}
	}
	
	/**
	 * Returns whole image and video segments, prefix included. Image segments are kept only when
	 * their file exists, and video segments are always kept.
	 */
	public static ArrayList<String> getMediaNameFromHtml(String html) {
		ArrayList<String> mediaNames = new ArrayList<>();
		if (!Utils.isEmpty(html)) {
			for (String share : html.split("〔∵〕")) {
				if (share.startsWith("〔img〕")) {
					// The path uses everything after the prefix, including any "―" fields, so only
					// a segment holding a bare file name matches a file.
					String fileName = PathUtils.DIRECTORY_PHOTO + share.substring(5);
					File file = new File(fileName);
					if (file.exists()) {
						mediaNames.add(share);
					}
				} else if (share.startsWith("〔vid〕")) {
					mediaNames.add(share);
				}
			}
		}
		return mediaNames;
	}
	
	/**
	 * Returns whole image segments, prefix included, whose first "―" field names an existing file
	 * under the photo folder.
	 */
	public static ArrayList<String> getPhotoSegmentsFromHtml(String html) {
		ArrayList<String> photoMimeTypeList = new ArrayList<>();
		if (!Utils.isEmpty(html)) {
			for (String share : html.split("〔∵〕")) {
				if (share.startsWith("〔img〕")) {
					String fileName = PathUtils.DIRECTORY_PHOTO + share.substring(5).split("―")[0];
					File file = new File(fileName);
					if (file.exists()) {
						photoMimeTypeList.add(share);
					}
				}
			}
		}
		return photoMimeTypeList;
	}
	
	/**
	 * Collects full paths of existing photo files in segment order, with both halves of a "〔%〕"
	 * pair checked on their own. If no path is found, it returns the colour field of each text
	 * segment instead.
	 */
	public static ArrayList<String> getPhotoPathFromHtml(String html, boolean isFetchAll) {
		ArrayList<String> photoPathList = new ArrayList<>();
		if (!Utils.isEmpty(html)) {
			int pathCount = 0;
			String[] shares = html.split("〔∵〕");
			for (String share : shares) {
				if (share.startsWith("〔img〕")) {
					if (share.contains("〔＄〕")) {
						// Example: "〔img〕a.jpg―x〔%〕b.jpg―y〔＄〕note" becomes "a.jpg―x〔%〕b.jpg―y"
						// before the note, which gives the names a.jpg and b.jpg.
						String[] stuff = share.substring(5).split("〔＄〕");
						if (stuff[0].contains("〔%〕")) {
							String[] mergeImg = stuff[0].split("〔%〕");
							String[] mergeImg1 = mergeImg[0].split("―");
							String pathName1 = PathUtils.DIRECTORY_PHOTO + mergeImg1[0];
							if (PathUtils.fileExists(pathName1)) {
								photoPathList.add(pathName1);
								pathCount++;
							}
							String[] mergeImg2 = mergeImg[1].split("―");
							String pathName2 = PathUtils.DIRECTORY_PHOTO + mergeImg2[0];
							if (PathUtils.fileExists(pathName2)) {
								photoPathList.add(pathName2);
								pathCount++;
							}
						} else {
							String[] src = stuff[0].split("―");
							String pathName2 = PathUtils.DIRECTORY_PHOTO + src[0];
							if (PathUtils.fileExists(pathName2)) {
								photoPathList.add(pathName2);
								pathCount++;
							}
						}
					} else if (share.contains("〔%〕")) {
						String[] stuff = share.substring(5).split("〔%〕");
						String[] mergeImg1 = stuff[0].split("―");
						String[] mergeImg2 = stuff[1].split("―");
						String pathName1 = PathUtils.DIRECTORY_PHOTO + mergeImg1[0];
						if (PathUtils.fileExists(pathName1)) {
							photoPathList.add(pathName1);
							pathCount++;
						}
						String pathName2 = PathUtils.DIRECTORY_PHOTO + mergeImg2[0];
						if (PathUtils.fileExists(pathName2)) {
							photoPathList.add(pathName2);
							pathCount++;
						}
					} else {
						String[] src = share.substring(5).split("―");
						String pathName = PathUtils.DIRECTORY_PHOTO + src[0];
						if (PathUtils.fileExists(pathName)) {
							photoPathList.add(pathName);
							pathCount++;
						}
					}
				}
				// The limit is checked after each whole segment, so a pair can take the count from
				// 3 to 5 and the list may hold five paths.
				if (!isFetchAll && pathCount >= 4) {
					break;
				}
			}
			// The fallback reads field 1 of each text segment, so such a segment needs at least
			// two "―" fields or indexing fails. A transparent colour is swapped for
			// Utils.HEX_REPLACE.
			if (photoPathList.isEmpty()) {
				for (String share : shares) {
					if (share.startsWith("〔txt〕")) {
						String[] textInfo = share.substring(5).split("―");
						String color = textInfo[1];
						if (Utils.HEX_TRANSPARENT.equals(color)) {
							photoPathList.add(Utils.HEX_REPLACE);
						} else {
							photoPathList.add(color);
						}
					}
				}
			}
		}
		return photoPathList;
	}
	
	/**
	 * Returns the full path of the first image segment whose file exists, or "" when none does.
	 */
	public static String getFirstPhotoPathFromHtml(String html) {
		if (!Utils.isEmpty(html)) {
			String[] shares = html.split("〔∵〕");
			for (String share : shares) {
				if (share.startsWith("〔img〕")) {
					String[] stuff = share.substring(5).split("〔＄〕");
					// Only the first name of a "〔%〕" pair is tried; when that file is missing, the
					// next segment is checked and the second name is never tried.
					String[] src =
							stuff[0].contains("〔%〕") ? stuff[0].split("〔%〕")[0].split("―") : stuff[0]
									.split("―");
					String pathName = PathUtils.DIRECTORY_PHOTO + src[0];
					File file = new File(pathName);
					if (file.exists()) {
						return pathName;
					}
				}
			}
		}
		return "";
	}
	
	/**
	 * Like getFirstPhotoPathFromHtml, but it collects the bare file name of every image segment
	 * whose first-named file exists.
	 */
	public static ArrayList<String> getPhotoNamesFromHtml(String html) {
		ArrayList<String> photoNameList = new ArrayList<>();
		if (!Utils.isEmpty(html)) {
			for (String share : html.split("〔∵〕")) {
				if (share.startsWith("〔img〕")) {
					String[] stuff = share.substring(5).split("〔＄〕");
					String[] src =
							stuff[0].contains("〔%〕") ? stuff[0].split("〔%〕")[0].split("―") : stuff[0]
									.split("―");
					File file = new File(PathUtils.DIRECTORY_PHOTO + src[0]);
					if (file.exists()) {
						photoNameList.add(src[0]);
					}
				}
			}
		}
		return photoNameList;
	}
	
	/**
	 * Unlike getPhotoNamesFromHtml, this does no existence check. It gives one name per image
	 * segment, and both names of a merged pair.
	 */
	public static ArrayList<String> getImageNameFromHtml(String html) {
		ArrayList<String> photoNameList = new ArrayList<>();
		if (!Utils.isEmpty(html)) {
			for (String share : html.split("〔∵〕")) {
				if (share.startsWith("〔img〕")) {
					if (share.contains("〔＄〕")) {
						String[] stuff = share.substring(5).split("〔＄〕");
						if (stuff[0].contains("〔%〕")) {
							String[] mergeImg = stuff[0].split("〔%〕");
							String[] mergeImg1 = mergeImg[0].split("―");
							photoNameList.add(mergeImg1[0]);
							photoNameList.add(mergeImg[1].split("―")[0]);
						} else {
							String[] src = stuff[0].split("―");
							photoNameList.add(src[0]);
						}
					} else if (share.contains("〔%〕")) {
						String[] stuff = share.substring(5).split("〔%〕");
						String[] mergeImg = stuff[0].split("―");
						photoNameList.add(mergeImg[0]);
						photoNameList.add(stuff[1].split("―")[0]);
					} else {
						String[] src = share.substring(5).split("―");
						photoNameList.add(src[0]);
					}
				}
			}
		}
		return photoNameList;
	}
	
	/**
	 * Returns the localized R.string.deco_011 text when "〔img〕" appears anywhere in the body,
	 * otherwise "".
	 */
	public static String emptyMediaText(Context context, String html) {
		StringBuilder sb = new StringBuilder();
		if (!Utils.isEmpty(html) && html.contains("〔img〕")) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(context.getString(R.string.deco_011));
		}
		return sb.toString();
	}
	
	public static SpannableStringBuilder getSpanFromHtml(Context context, String htmlText) {
		return getSpanFromHtml(context, htmlText, false);
	}
	
	/**
	 * Joins the parsed HTML of each non-blank text segment with single newlines, trimming
	 * non-breaking spaces from the ends of each one.
	 */
	public static SpannableStringBuilder getSpanFromHtml(Context context, String htmlText,
			boolean trimOk) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (!Utils.isEmpty(htmlText)) {
			String[] shares = htmlText.split("〔∵〕");
			int count = 0;
			for (String share : shares) {
				if (share.startsWith("〔txt〕")) {
					// The regex drops the first two "―" fields, so "a―b―<b>hi</b>" leaves
					// "<b>hi</b>" for the parser.
					String subStr = share.substring(5).replaceFirst("^[^―]*―[^―]*―", "");
					Spanned sp = fromHtml(context, subStr);
					if (!TextUtils.isEmpty(sp.toString().trim())) {
						if (count > 0) {
							sb.append("\n");
						}
						sb.append(HtmlUtils.trim(sp));
						count++;
					}
				}
			}
		}
		return sb;
	}
	
	/**
	 * Builds a timeline text in which each time segment becomes a styled tag drawn over its time
	 * text and each non-blank text segment becomes a line. A blank line separates a tag from
	 * content before it, and two spaces follow each tag.
	 */
	public static SpannableStringBuilder getTimeSpanFromHtml(Context context, String htmlText,
			boolean isNightMode, boolean trimOk, boolean isAppLock) {
		int textSize = 14;
		// With a base size of 14 sp, the tag's first size is 63 sp, its second is 17 sp and its
		// label is 11.5 sp, all turned to pixels by roundedSp2px.
		float tagTextSize = textSize * 4.5f;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (!Utils.isEmpty(htmlText)) {
			String[] shares = htmlText.split("〔∵〕");
			int count = 0;
			for (String share : shares) {
				if (share.startsWith("〔txt〕")) {
					String subStr = share.substring(5);
					Spanned sp = fromHtml(context, subStr);
					if (!TextUtils.isEmpty(sp.toString().trim())) {
						// count counts kept text segments, so a break is added before every kept
						// text after the first.
						if (count > 0) {
							try {
								// no line break right after a time tag ending in "am  " / "pm  "
								CharSequence lastChars =
										sb.subSequence(sb.length() - 4, sb.length());
								if (!lastChars.toString().equals("am  ") && !lastChars.toString().equals("pm  ")) {
									sb.append("\n");
								}
							} catch (IndexOutOfBoundsException e) {
								sb.append("\n");
							}
						}
						sb.append(trimOk ? HtmlUtils.trim(sp) : sp.toString().trim());
						count++;
					}
				} else if (share.startsWith("〔tim〕")) {
					// "\n\n" goes in only when something comes before, so a leading time tag
					// starts at offset 0.
					if (sb.length() > 0) {
						sb.append("\n\n");
					}
					int tagStart = sb.length();
					String subStr = share.substring(5);
					String[] timeStrings = subStr.split("―");
					String timeText = timeStrings[0];
					sb.append(timeText);
					int tagEnd = sb.length();
					// With app lock on, an outlined background is used and the label takes the
					// time colour; otherwise the label uses R.color.white_black.
					int bgId = isAppLock ? R.drawable.rounded_line_white : R.drawable.rounded_white;
					String timeColorHex = Utils.getTimeViewColor(context, timeStrings[1]);
					int timeColor = Color.parseColor(timeColorHex);
					PorterDuffColorFilter porterDuffColorFilter =
							new PorterDuffColorFilter(timeColor, PorterDuff.Mode.SRC_IN);
					Drawable drawable = ContextCompat.getDrawable(context, bgId);
					if (drawable != null) {
						// mutate() makes this drawable's state its own, so the colour filter does
						// not spread to other users of the same resource.
						drawable.mutate().setColorFilter(porterDuffColorFilter);
					}
					TextTagSpan textTagSpan =
							new TextTagSpan(context, roundedSp2px(tagTextSize), roundedSp2px(textSize + 3))
									.setTypeface(Typeface.SERIF);
					int labelColor =
							isAppLock ? timeColor : ContextCompat.getColor(context, R.color.white_black);
					sb.setSpan(textTagSpan.setTextColor(labelColor)
							.setTextSize(roundedSp2px(textSize - 2.5f)).setBackground(drawable), tagStart,
							tagEnd, 0);
					// These two spaces form the "am  " and "pm  " endings tested above.
					sb.append("  ");
				}
			}
		}
		return sb;
	}
	
	/**
	 * Converts sp to whole pixels using the app's font scale and the system scaled density.
	 * Example: 14 sp at scale 1.0 and density 3.0 gives 42 px.
	 */
	static public int roundedSp2px(float sp) {
		return Math.round(sp * Utils.getFontScale()
				* Resources.getSystem().getDisplayMetrics().scaledDensity);
	}
	
	/**
	 * Moves text vertically by 8.5% of the font ascent for both drawing and measuring, so the
	 * layout matches what is drawn.
	 */
	public static class SuperscriptSpanAdjuster extends MetricAffectingSpan {
		double ratio = 0.085;
		
		@Override
		public void updateDrawState(TextPaint tp) {
			// Ascent is negative, so the shift is upward. Example: an ascent of -40 gives
			// (int)(-3.4) = -3 px.
			tp.baselineShift += (int) (tp.ascent() * ratio);
		}
		
		@Override
		public void updateMeasureState(TextPaint tp) {
			tp.baselineShift += (int) (tp.ascent() * ratio);
		}
	}
	
	/**
	 * Covers every match of word with a centred image span and marks the same SpannableString it
	 * was given. Word is compiled as a regex, so its metacharacters act as regex syntax.
	 */
	public static SpannableString insertImage(Context context, SpannableString sp, String word,
			int color) {
		Pattern p = Pattern.compile(word);
		Matcher m = p.matcher(sp);
		while (m.find()) {
			sp.setSpan(new CenteredImageSpan(context, color), m.start(), m.end(), 0);
		}
		return sp;
	}
	
	/**
	 * Treats the body as empty only when it has no characters, or when its joined text is empty
	 * and the photo lookup returns nothing.
	 */
	public static boolean isEmptyData(Context context, String htmlText) {
		boolean isEmptyText = Utils.isEmpty(htmlText);
		if (isEmptyText) {
			return true;
		} else {
			isEmptyText = Utils.isEmpty(getSpanFromHtml(context, htmlText));
			// Because getPhotoPathFromHtml falls back to text colours, any text segment with a
			// colour field makes this list non-empty.
			boolean isEmptyPhoto = getPhotoPathFromHtml(htmlText, false).isEmpty();
			return isEmptyText && isEmptyPhoto ? true : false;
		}
	}
	
	/**
	 * Stores the context in the parser's static sContext field before parsing, so the parse that
	 * follows runs with the caller's context.
	 */
	public static Spanned fromHtml(Context context, String spanText) {
		Html.sContext = context;
		return Html.fromHtml(spanText);
	}
	
	public static void setHtmlTrim(TextView textView, String spanText) {
		textView.setText(trim(fromHtml(textView.getContext(), spanText)));
	}
	
	public static boolean isNbspChar(char c) {
		return c == '\u00A0';
	}
	
	/**
	 * Walks back from the end past every char at or below the space character (controls included)
	 * and past non-breaking spaces.
	 */
	public static Spanned rtrim(Spanned s) {
		int e = s.length();
		for (; e > 0 && (s.charAt(e - 1) <= ' ' || isNbspChar(s.charAt(e - 1))); e--) {}
		return (Spanned) s.subSequence(0, e);
	}
	
	/**
	 * Same test as rtrim, applied from the front.
	 */
	public static Spanned ltrim(Spanned s) {
		int s2 = 0;
		int e = s.length();
		while (s2 < e && (s.charAt(s2) <= ' ' || isNbspChar(s.charAt(s2)))) {
			s2++;
		}
		return (Spanned) s.subSequence(s2, e);
	}
	
	/**
	 * Strips only U+00A0 from both ends, keeping ordinary spaces. A null or empty input gives a
	 * new empty SpannableString.
	 */
	public static Spanned trim(Spanned s) {
		try {
			if (s == null || s.length() == 0) {
				return new SpannableString("");
			}
			int length = s.length();
			int s2 = 0;
			int e = length - 1;
			while (isNbspChar(s.charAt(s2)) && s2 < length) {
				s2++;
			}
			while (isNbspChar(s.charAt(e)) && e > 0) {
				e--;
			}
			if (e >= s2) {
				return (Spanned) s.subSequence(s2, e + 1);
			} else {
				return new SpannableString("");
			}
		} catch (Exception e) {
			return s;
		}
	}
	
	/**
	 * Uses no search highlight and hides the card when no image file is found.
	 */
	public static void setListImageView(Context context, String body, RequestManager glide,
			CardView noteImgCard, ImageView imgView, TextView countView, TextView noteView) {
		setListImageView(context, body, glide, noteImgCard, imgView, countView, noteView, "", false);
	}
	
	/**
	 * Fills one list row in up to three passes. The first pass looks for an existing image from a
	 * segment that carries a "〔＄〕" note and shows that note. The second takes any existing image
	 * and uses the first text note. When both fail, a colour swatch and a text count are shown if
	 * showEdit is set; otherwise the card is hidden.
	 */
	public static void setListImageView(Context context, String html, RequestManager glide,
			CardView noteImgCard, ImageView imgView, TextView countView, TextView noteView, String searchText, boolean showEdit) {
		if (!Utils.isEmpty(html)) {
			boolean setImage = false;
			String[] shareCon = html.split("〔∵〕");
			for (String shareBody : shareCon) {
				if (shareBody.startsWith("〔img〕")) {
					if (shareBody.contains("〔＄〕")) {
						// A limit of -1 keeps a trailing empty note, so stuff[1] exists even when
						// nothing follows "〔＄〕".
						String[] stuff = shareBody.substring(5).split("〔＄〕", -1);
						if (stuff[0].contains("〔%〕")) {
							String[] mergeImg = stuff[0].split("〔%〕");
							String[] imgFields1 = mergeImg[0].split("―");
							String path1 = PathUtils.DIRECTORY_PHOTO + imgFields1[0];
							if (PathUtils.fileExists(path1)) {
								setImage = true;
								noteImgCard.setVisibility(View.VISIBLE);
								countView.setText(imgCountStr(shareCon));
								setListGlide(glide, path1, imgView);
								spannableNote(
										noteView,
										HtmlUtils.noteSpannableText(context, stuff[1]),
										searchText);
								noteView.setVisibility(View.VISIBLE);
								break;
							}
							String[] imgFields2 = mergeImg[1].split("―");
							String path2 = PathUtils.DIRECTORY_PHOTO + imgFields2[0];
							if (PathUtils.fileExists(path2)) {
								setImage = true;
								noteImgCard.setVisibility(View.VISIBLE);
								countView.setText(imgCountStr(shareCon));
								setListGlide(glide, path2, imgView);
								spannableNote(
										noteView,
										HtmlUtils.noteSpannableText(context, stuff[1]),
										searchText);
								noteView.setVisibility(View.VISIBLE);
								break;
							}
						} else {
							String[] imgFields = stuff[0].split("―");
							String src = PathUtils.DIRECTORY_PHOTO + imgFields[0];
							if (PathUtils.fileExists(src)) {
								setImage = true;
								noteImgCard.setVisibility(View.VISIBLE);
								countView.setText(imgCountStr(shareCon));
								setListGlide(glide, src, imgView);
								spannableNote(
										noteView,
										HtmlUtils.noteSpannableText(context, stuff[1]),
										searchText);
								noteView.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}
			}
			// The second pass also covers the noted segments whose files were missing, trying both
			// names of a pair.
			if (!setImage) {
				for (String shareBody : shareCon) {
					if (shareBody.startsWith("〔img〕")) {
						if (shareBody.contains("〔%〕")) {
							String[] pairFields = shareBody.substring(5).split("〔%〕");
							String[] imgFields = pairFields[0].split("―");
							String path = PathUtils.DIRECTORY_PHOTO + imgFields[0];
							if (PathUtils.fileExists(path)) {
								setImage = true;
								noteImgCard.setVisibility(View.VISIBLE);
								countView.setText(imgCountStr(shareCon));
								setListGlide(glide, path, imgView);
								setNoteText(context, shareCon, noteView, searchText);
								break;
							}
							String[] imgFields2 = pairFields[1].split("―");
							String path2 = PathUtils.DIRECTORY_PHOTO + imgFields2[0];
							if (PathUtils.fileExists(path2)) {
								setImage = true;
								noteImgCard.setVisibility(View.VISIBLE);
								countView.setText(imgCountStr(shareCon));
								setListGlide(glide, path2, imgView);
								setNoteText(context, shareCon, noteView, searchText);
								break;
							}
						} else {
							String[] imgFields = shareBody.substring(5).split("―");
							String path = PathUtils.DIRECTORY_PHOTO + imgFields[0];
							if (PathUtils.fileExists(path)) {
								setImage = true;
								noteImgCard.setVisibility(View.VISIBLE);
								countView.setText(imgCountStr(shareCon));
								setListGlide(glide, path, imgView);
								setNoteText(context, shareCon, noteView, searchText);
								break;
							}
						}
					}
				}
			}
			// Reached only when no image file exists at all; the note text comes from text
			// segments in both cases.
			if (!setImage) {
				if (showEdit) {
					noteImgCard.setVisibility(View.VISIBLE);
					countView.setText(editCountStr(shareCon));
					setEditText(context, shareCon, imgView, noteView, searchText);
				} else {
					noteImgCard.setVisibility(View.GONE);
					setNoteText(context, shareCon, noteView, searchText);
				}
			}
		}
	}
	
	/**
	 * Shows the first text segment that has a note, and hides noteView when none has one.
	 */
	public static void setEditText(Context context, String[] shareCon,
			ImageView colorView, TextView noteView, String searchText) {
		boolean setNote = false;
		for (String shareBody : shareCon) {
			if (shareBody.startsWith("〔txt〕")) {
				String[] txtFields = shareBody.substring(5).split("―");
				// Each text segment visited paints the background, so the last one before the
				// break sets the colour. Color.parseColor throws IllegalArgumentException on a
				// malformed colour.
				colorView.setBackgroundColor(Color.parseColor(txtFields[1]));
				if (txtFields.length > 2) {
					setNote = true;
					spannableNote(noteView, noteSpannableText(context, txtFields[2]), searchText);
					noteView.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		if (!setNote) {
			noteView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same search as setEditText, without the colour swatch.
	 */
	public static void setNoteText(Context context, String[] shareCon, TextView noteView, String searchText) {
		boolean setNote = false;
		for (String shareBody : shareCon) {
			if (shareBody.startsWith("〔txt〕")) {
				String[] txtFields = shareBody.substring(5).split("―");
				if (txtFields.length > 2) {
					setNote = true;
					spannableNote(noteView, noteSpannableText(context, txtFields[2]), searchText);
					noteView.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		if (!setNote) {
			noteView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Loads the file as a center-cropped bitmap with a fade-in, a transparent placeholder and a
	 * grey error image.
	 */
	public static void setListGlide(RequestManager glideManager, String path, ImageView imageView) {
		glideManager.asBitmap()
				.load(path)
				.apply(new RequestOptions()
						.centerCrop()
						.placeholder(R.drawable.rectangle_trans)
						.error(R.drawable.rectangle_grey))
				.transition(GenericTransitionOptions.with(R.anim.photo_fade_in))
				.into(imageView);
	}
	
	/**
	 * Counts segments containing "〔img〕" and adds one more for each containing "〔%〕", so a pair
	 * counts twice. Example: "〔img〕a", "〔img〕b〔%〕c" and "〔txt〕…" give "3".
	 */
	public static String imgCountStr(String[] array) {
		int imgCount = 0;
		for (String shareBody : array) {
			if (shareBody.contains("〔img〕")) {
				imgCount++;
			}
			if (shareBody.contains("〔%〕")) {
				imgCount++;
			}
		}
		return String.valueOf(imgCount);
	}
	
	/**
	 * Counts segments containing "〔txt〕" and returns the count as a string.
	 */
	public static String editCountStr(String[] array) {
		int imgCount = 0;
		for (String shareBody : array) {
			if (shareBody.contains("〔txt〕")) {
				imgCount++;
			}
		}
		return String.valueOf(imgCount);
	}
	
	/**
	 * Appends every image note and every text note (the third "―" field) in order, with no
	 * separator between them.
	 */
	public static SpannableStringBuilder getListHtmlNote(Context context, String body) {
		SpannableStringBuilder sb = new SpannableStringBuilder();
		if (!Utils.isEmpty(body)) {
			for (String shareCon : body.split("〔∵〕")) {
				if (shareCon.startsWith("〔img〕")) {
					if (shareCon.contains("〔＄〕")) {
						// The -1 limit keeps an empty trailing note, so stuff[1] can always be
						// read.
						String[] stuff = shareCon.substring(5).split("〔＄〕", -1);
						sb.append(HtmlUtils.noteSpannableText(context, stuff[1]));
					}
				} else if (shareCon.startsWith("〔txt〕")) {
					String[] txtFields = shareCon.substring(5).split("―");
					if (txtFields.length > 2) {
						sb.append(HtmlUtils.noteSpannableText(context, txtFields[2]));
					}
				}
			}
		}
		return sb;
	}
	
	/**
	 * Prefers the memo's own title, then the first non-empty note of an image segment, and
	 * otherwise returns an empty SpannableString.
	 */
	public static Spanned getListTitle(Context context, Memo memo) {
		if (!TextUtils.isEmpty(memo.getTitle())) {
			return HtmlUtils.noteSpannableText(context, memo.getTitle());
		} else {
			String html = memo.getHtml();
			if (!Utils.isEmpty(html)) {
				for (String shareCon : html.split("〔∵〕")) {
					if (shareCon.startsWith("〔img〕") && shareCon.contains("〔＄〕")) {
						String[] stuff = shareCon.substring(5).split("〔＄〕", -1);
						String body = stuff[1];
						if (!TextUtils.isEmpty(body)) {
							return HtmlUtils.noteSpannableText(context, body);
						}
					}
				}
			}
		}
		return new SpannableString("");
	}
	
	public static Spanned noteSpannableText(Context context, String body) {
		return HtmlUtils.trim(HtmlUtils.fromHtml(context, body));
	}
	
	/**
	 * searchText must be non-null, since its length is read; an empty string sets the text without
	 * any decoration.
	 */
	public static void spannableNote(TextView textView, Spanned body, String searchText) {
		if (searchText.length() > 0) {
			// When searchText is non-empty, body is copied into a SpannableStringBuilder.
			setDecoText(textView, new SpannableStringBuilder(body), searchText);
		} else {
			textView.setText(body);
		}
	}
	
	/**
	 * Passes R.color.deep_orange, the search text and 1.35f to TextDecorator's search span, then
	 * applies the result to the view with build().
	 */
	public static void setDecoText(TextView tv, SpannableStringBuilder document, String searchText) {
		TextDecorator.decorate(tv, SpannableString.valueOf(document))
				.setSearchTextSpan(R.color.deep_orange, searchText, 1.35f)
				.build();
	}
}
