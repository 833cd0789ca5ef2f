/*
 * Static helpers and shared globals for the app: theme and dark-mode colours, preference and
 * database singletons, unit conversion, hex colour strings, toasts, activity launching with
 * transitions, the app-lock check and small view animations. Call initPreferences first, because
 * pref and edit are set there and most helpers read pref directly. getLanguage must run before
 * isKoJaLanguage, setReplaceText or resizeNote, since they read language. The lockState2 flag is
 * shared: the activity-launch helpers and goAppsPage clear it, and onResumeLockState reads it to
 * decide whether a resume shows the lock screen. darkThemeTagColor rewrites the
 * underscore-prefixed colour fields, so any code reading them sees whichever theme was last
 * applied.
 */
package com.lornevel.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lornevel.lib.louvre.Louvre;
import com.lornevel.lib.springylib.SpringAnimationType;
import com.lornevel.lib.springylib.SpringyAnimator;
import com.lornevel.sqlite.helper.ViviDBHelper;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.vivibook.LoginActivity;
import com.lornevel.vivibook.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class Utils {

    /**
     * Current theme colour codes as hex text without a leading "#"; darkThemeTagColor swaps each
     * of them between its light and dark constant.
     */
    public static String _BLACK = Utils.BLACK;
    public static String _BD_SELECTED = Utils.LIGHT;
    public static String _SELECTED = Utils.SELECTED_DARK;
    public static String _WHITE = Utils.LIGHT;
    public static String _LIGHT = Utils.LIGHT;
    public static String _PRIMARY = Utils.PRIMARY;
    public static String _BG_ALPHA = Utils.BG_ALPHA;
    public static String _BG_ALPHA_60 = Utils.BG_ALPHA_60;

    public static boolean subtitle;     // AppBar SubTitle On/Off
    public static boolean lockState;    // App Lock State
    public static boolean lockState2;   // App Lock State2
    public static int BLACK_COLOR;
    public static String language;

    public static SpringyAnimator springHelper;

    // Save Date Format
    public static int dateFormat;

    /**
     * Reads pref, so initPreferences must have run. The key text is the same as REMOVE_ADS, and a
     * missing key counts as not purchased.
     */
    public static boolean isPremium() {
        boolean isPurchase = pref.getBoolean("remove_ads_2023_05", false);
        return isPurchase;
    }

    public static void log(String msg) {
        Log.e("VIVI", msg);
    }

    /**
     * Reads the night bit from the context's current configuration, so call it again after the
     * night mode changes or the fields keep the old theme's colours.
     */
    public static void darkThemeTagColor(Context context) {
        boolean mode = isDarkTheme(context);

        Utils._BLACK = mode ? Utils.BLACK_DARK : Utils.BLACK;
        Utils._BG_ALPHA = mode ? Utils.BG_ALPHA_DARK : Utils.BG_ALPHA;
        Utils._BG_ALPHA_60 = !mode ? Utils.BG_ALPHA_60 : Utils.BG_ALPHA_DARK;

        Utils._WHITE = mode ? Utils.WHITE_DARK : Utils.WHITE;
        Utils._PRIMARY = mode ? Utils.PRIMARY_DARK : Utils.PRIMARY;
        Utils._LIGHT = mode ? Utils.LIGHT_DARK : Utils.LIGHT;
        Utils._SELECTED = mode ? Utils.SELECTED_DARK : Utils.SELECTED;
        Utils._BD_SELECTED = mode ? Utils.BD_SELECTED_DARK : Utils.SELECTED;
    }

    /**
     * Following the system theme is honoured only on API 28 and up with THEME_SYSTEM set, which is
     * the default. Otherwise THEME_DARK, default false, forces night mode on or off.
     */
    public static void applyTheme() {
        boolean isSystemMode = pref.getBoolean("THEME_SYSTEM", true);
        boolean isDarkMode = pref.getBoolean("THEME_DARK", false);

        if(Build.VERSION.SDK_INT >= 28 && isSystemMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            if(isDarkMode) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
    }

    /**
     * Masks uiMode with UI_MODE_NIGHT_MASK, so only an explicit night-yes counts as dark; night-no
     * and undefined both give false.
     */
    public static boolean isDarkTheme(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Only changes the bar in dark mode; in light mode the window keeps whatever navigation bar
     * colour it already has.
     */
    public static void darkThemeNavigationBarColor(Activity dm) {
        if(isDarkTheme(dm)) dm.getWindow().setNavigationBarColor(ContextCompat.getColor(dm, R.color.navBar_background));
    }

    public static void darkThemeNavigationBarColor(Dialog dm) {
        if(isDarkTheme(dm.getContext())) dm.getWindow().setNavigationBarColor(ContextCompat.getColor(dm.getContext(), R.color.navBar_background));
    }

    /**
     * Light mode always gives true; dark mode gives true only when THEME_BGCOLOR is stored as
     * true.
     */
    public static boolean isBgColor(Context context) {
        boolean isDark = isDarkTheme(context);
        boolean isBgColor = pref.getBoolean("THEME_BGCOLOR", false);

        return !isDark || isBgColor;
    }

    /**
     * Matching is exact and case-sensitive, so "#e47df9" or a code not listed comes back
     * unchanged, as does every code in light mode.
     */
    public static String getTimeViewColor(Context context, String code) {
        if(isDarkTheme(context)) {
            switch (code) {
                case "#E47DF9": code = "#EC9AFB"; break;
                case "#768AFC": code = "#9BA4FC"; break;
                case "#35C0FD": code = "#70CDFD"; break;
                case "#55BC90": code = "#7FCBA9"; break;
                case "#FF807A": code = "#FD9D9B"; break;
                case "#616477": code = "#E2E2E2"; break;
                case "#93766C": code = "#E5B080"; break;
            }
        }

        return code;
    }

    /**
     * Creates the helper once; later calls keep the first instance whatever context they pass.
     */
    public static void initDbInstance(Context mContext) {
        if(db == null) db = ViviDBHelper.getInstance(mContext);
    }

    /**
     * Sets pref and the single shared edit once; the savePrefs overloads write through that same
     * editor.
     */
    public static void initPreferences(Context mContext) {
        if(pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            edit = pref.edit();
        }
    }

    /**
     * Stores the locale's language code, for example "ko"; isKoJaLanguage and setReplaceText throw
     * NullPointerException if this has not run.
     */
    public static void getLanguage(Context mContext) {
        Locale locale = mContext.getResources().getConfiguration().locale;
        language = locale.getLanguage();
    }

    public static boolean isKoJaLanguage() {
        return language.equals("ko") || language.equals("ja");
    }

    /**
     * Falls back to 4 when "date_format" was never saved.
     */
    public static void initDateTimeFormat() {
        dateFormat = pref.getInt("date_format", 4);
    }

    /**
     * With opt true the status bar gets a darkened form of the resource colour; color is a colour
     * resource id, not a colour value.
     */
    public static void customStatusBarColor(Activity dm, int color, boolean opt) {
        if(opt) {
            dm.getWindow().setStatusBarColor(darkenColor(ContextCompat.getColor(dm, color)));
            return;
        }
        dm.getWindow().setStatusBarColor(ContextCompat.getColor(dm, color));
    }

    public static void customStatusBarColor(Dialog dm, int color, boolean opt) {
        if(opt) {
            dm.getWindow().setStatusBarColor(darkenColor(ContextCompat.getColor(dm.getContext(), color)));
            return ;
        }
        dm.getWindow().setStatusBarColor(ContextCompat.getColor(dm.getContext(), color));
    }

    /**
     * Scales the HSV value channel by 0.8 and keeps hue and saturation, so a value of 1.0 becomes
     * 0.8; alpha is dropped by colorToHSV and HSVToColor rebuilds the colour fully opaque.
     */
    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    // for Light and Dark Text
    public boolean isColorDark(int color) {
        // Weighted luminance gives darkness from 0 to 1: white gives 0, black gives 1, and grey
        // 128,128,128 gives about 0.498, so it counts as light.
        double darkness = 1- (0.299*Color.red(color) + 0.587*Color.green(color) + 0.114*Color.blue(color))/255;
        return darkness >= 0.5;
    }

    public static void customActivityBackgroundColor(Activity dm, int color) {
        dm.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(dm, color));
    }

    /**
     * Tints each non-null compound drawable; colorId is a colour resource id, and 0 removes the
     * tint instead.
     */
    public static void setTextViewDrawableColor(Context context, TextView textView, int colorId) {
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                if(colorId == 0) {
                    drawable.clearColorFilter();
                } else {
                    // mutate() gives this drawable its own state, so the tint does not spread to
                    // other views sharing the same resource drawable.
                    drawable.mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN));
                }
            }
        }
    }

    /**
     * Caches display size in the static fields; OBLIQUE_WIDTH is the width less 28dp, so 1080px at
     * density 2.0 gives 1080 - 56 = 1024.
     */
    public static void getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        SCREEN_WIDTH = metrics.widthPixels;
        SCREEN_HEIGHT = metrics.heightPixels;
        OBLIQUE_WIDTH = SCREEN_WIDTH - dp2px(28);
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks the framework dimension up by name; if the platform has none, resourceId is 0 and
        // the height is reported as 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int getActionBarHeight(Context context) {
        // 56dp is the fallback when the theme does not resolve actionBarSize.
        int actionBarHeight = dp2px(56);

        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    // Shrinks the card only when the stored font scale is below 1
    public static void setListCardViewSize(CardView cardView, int width, int height) {
        // width and height are dp; with a stored fontScale of 0.9 a 100dp width becomes dp2px(90).
        // At 1.0 or above the layout params are left as they are.
        float fontScale = pref.getFloat("fontScale", 1.0f);
        if (fontScale < 1.0f) {
            cardView.getLayoutParams().width = dp2px(width * fontScale);
            cardView.getLayoutParams().height = dp2px(height * fontScale);
            cardView.requestLayout();
        }
    }

    public static Typeface appTypeface = Typeface.DEFAULT;
    /**
     * Blank or "Default" gives appTypeface. A name with a file under the font directory is loaded
     * from it, and a load error falls back to appTypeface. A name with no such file gives
     * Typeface.DEFAULT, not appTypeface.
     */
    public static Typeface getStringTypeface(String typeface) {
        Typeface typeface1 = Typeface.DEFAULT;
        if(TextUtils.isEmpty(typeface) || typeface.equals(DEFAULT_STRING)) typeface1 = appTypeface;
        else if(new File(PathUtils.DIRECTORY_FONT + typeface).exists()) {
            try {
                typeface1 = Typeface.createFromFile(PathUtils.DIRECTORY_FONT + typeface);
            } catch (Exception e) {
                typeface1 = appTypeface;
            }
        }
        return typeface1;
    }

    /**
     * Sets the typeface on each direct TextView child of the tab's view; deeper descendants are
     * not visited.
     */
    public static void setTabTypeface(TabLayout.Tab tab, Typeface typeface) {
        for (int i = 0; i < tab.view.getChildCount(); i++) {
            View child = tab.view.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(typeface);
            }
        }
    }

    /**
     * Selection and unselection both reapply appTypeface to the tab whose state changed;
     * reselection does nothing.
     */
    public static void tabSelectedListener(TabLayout tabLayout) {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Utils.setTabTypeface(tab, Utils.appTypeface);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Utils.setTabTypeface(tab, Utils.appTypeface);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public static float fontSize = Utils.DEFAULT_FONT_SIZE;
    /**
     * currentView holds one of the view indices below; playLayoutAnimation compares its index
     * against ALBUMS.
     */
    public static int currentView = 0;
    public static final int STORIES = 3;
    public static final int PHOTOS = 2;
    public static final int TIMELINE = 1;
    public static final int ALBUMS = 0;
    public static final int CALENDAR = 4;

    /**
     * For Korean, spaces become no-break spaces (U+00A0), so the TextView does not break lines at
     * them; other languages get the text unchanged.
     */
    public static void setReplaceText(TextView mTextView, String text) {
        mTextView.setText(Utils.language.equals("ko") ? text.replace(" ", "\u00A0") : text);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 14sp at scaledDensity 3.0 gives
     * 42.5, which truncates to 42.
     */
    public static int sp2px(float spValue) {
        final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * Divides out the configuration fontScale before multiplying by scaledDensity, e.g. 10sp at
     * fontScale 1.3 and scaledDensity 3.9 gives 7.69 × 3.9 ≈ 30px, so the user's font scale
     * largely cancels.
     */
    public static int roundedSp2px(float spValue) {
        final float fontScale = Resources.getSystem().getConfiguration().fontScale;
        final float dpValue = spValue / fontScale;

        final float fontScale2 = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return Math.round(dpValue * fontScale2);
    }

    /***** Date & Time Format *****/
    public static String doubleString(int num) {
        // Zero-pads one digit: 7 gives "07" and 12 gives "12".
        return (num < 10) ? "0"+num : String.valueOf(num);
    }

    /**
     * Parses first, so non-numeric text throws NumberFormatException; the padding is added to the
     * original text, so "5" gives "05".
     */
    public static String doubleString(String num) {
        int int_num = Integer.parseInt(num);
        return (int_num < 10) ? "0"+num : num;
    }

    /**
     * Strips trailing whitespace only; all-whitespace or empty text gives "".
     */
    public static String rtrim(String text) {
        int end = text.length() - 1;
        while (end >= 0 && Character.isWhitespace(text.charAt(end))) {
            end--;
        }
        return text.substring(0, end + 1);
    }

    /**
     * Strips leading whitespace only; all-whitespace text gives "".
     */
    public static String ltrim(String text) {
        int start = 0;
        while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        return text.substring(start);
    }

    public static final int DEFAULT_FONT_SIZE = 15;

    public static final String REMOVE_ADS = "remove_ads_2023_05";

    public static void setFontSize() {
        Utils.fontSize = pref.getInt("note_font", DEFAULT_FONT_SIZE);
    }

    /**
     * Overwrites the shared fontSize that getFontSize returns: size 2 gives 15 - 0.5 - 2 = 12.5,
     * and Korean or Japanese takes a further 0.5, giving 12.0.
     */
    public static float resizeNote(float size) {
        Utils.fontSize = DEFAULT_FONT_SIZE - 0.5f - size;

        if(Utils.isKoJaLanguage()) {
            Utils.fontSize = Utils.fontSize - 0.5f;
        }
        return Utils.fontSize;
    }

    public static float getFontSize() { return fontSize; }

    /**
     * enable_fontScale defaults to true, so the stored scale applies unless the user turned it
     * off; when off the scale is 1.
     */
    public static float getFontScale() {
        if(pref.getBoolean("enable_fontScale", true)) {
            return pref.getFloat("fontScale", 1.0f);
        }
        return 1f;
    }

    /**
     * Uses system display density, so results do not depend on any context: 28dp at density 2.0
     * gives 56.5, which truncates to 56.
     */
    public static int dp2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Inverse of dp2px with the same rounding: 57px at density 2.0 gives 28.5 + 0.5, which
     * truncates to 29.
     */
    public static int px2dp(float pxValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /*
     * Selected Color Lists
     */
    public static final String YELLOW = "FDD835";
    public static final String WHITE = "FFFFFF";
    public static final String BLACK = "616161";
    public static final String GREY = "9E9E9E";
    public static final String LIGHT = "E6F2F4";
    public static final String PINK = "EC3B77";
    public static final String PURPLE = "A841BA";
    public static final String INDIGO = "5262BC";
    public static final String BLUE = "2196F3";
    public static final String LIGHT_BLUE = "03A9F4";
    public static final String CYAN = "00BCD4";
    public static final String TEAL = "19A094";
    public static final String LIME = "C0CA33";
    public static final String AMBER = "FFC107";
    public static final String ORANGE = "FF9800";
    public static final String RED = "F54D40";
    public static final String BROWN = "86665A";
    public static final String LIGHT_GREEN = "8BC34A";
    public static final String SELECTED = "FF9100";

    public static final String PRIMARY = "55A8B7";

    private static final String PRIMARY_DARK = "212121";
    private static final String SELECTED_DARK = "121212";
    private static final String BG_ALPHA_DARK = "4D";
    private static final String BLACK_DARK = "E7E7E7";
    private static final String LIGHT_DARK = "DDDDDD";
    private static final String WHITE_DARK = "CCE5EA";
    public static final String BD_ALPHA = "CC";

    private static final String BD_SELECTED_DARK = "E6F2F4";

    public static final String BG_ALPHA = "33";
    public static final String BG_ALPHA_60 = "99";

    public static String HEX_TRANSPARENT = "#00FFFFFF";
    public static String HEX_WHITE = "#FFFFFF";
    public static String HEX_ORANGE200 = "#FED7AA";
    public static String HEX_REPLACE = "#D1D5DB";
    public static String HEX_BLACK_01 = "#333333";
    public static String HEX_DARK_BLACK_01 = "#E2E2E2";

    /**
     * From API 24 a content URI comes from FileProvider under the fixed authority, which needs a
     * matching provider declaration and a file inside its configured paths, or getUriForFile
     * throws IllegalArgumentException. Older versions get a plain file URI.
     */
    public static Uri getFileUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            return FileProvider.getUriForFile(context, "com.lornevel.vivibook.fileprovider", file);
        }
        return Uri.fromFile(file);
    }

    /**
     * Masks off alpha and pads to six digits: 0xFF0000FF gives "#0000FF".
     */
    public static String getHex(int intColor) {
        String hexColor = String.format("%06X", (0xFFFFFF & intColor));
        return "#"+hexColor;
    }

    /**
     * Puts the two-digit alpha from opacityToHexString in front of the six RGB digits, giving
     * "#AARRGGBB".
     */
    public static String getAlphaHex(int intColor, double opacity) {
        String hexColor = String.format("%06X", (0xFFFFFF & intColor));
        hexColor = opacityToHexString(opacity)+hexColor;
        return "#"+hexColor;
    }

    /**
     * Like getHex but with BG_ALPHA_60 inserted as the alpha byte, so 0xFF2196F3 gives
     * "#992196F3".
     */
    public static String getAlbumHex(int intColor) {
        String hexColor = String.format("%06X", (0xFFFFFF & intColor));
        return "#"+ BG_ALPHA_60+hexColor;
    }

    /**
     * Expects "#RRGGBB". Each "#" gets BG_ALPHA_60 inserted after it, so a colour that already has
     * alpha would become ten digits, which Color.parseColor rejects.
     */
    public static String getAlbumHex(String hexColor) {
        return hexColor.replace("#", "#"+ BG_ALPHA_60);
    }

    public static int getAlbumColor(String hexColor) {
        return Color.parseColor(getAlbumHex(hexColor));
    }

    public static int getAlbumColor(int intColor) {
        String hexColor = String.format("%06X", (0xFFFFFF & intColor));
        return Color.parseColor("#"+ BG_ALPHA_60+hexColor);
    }

    public static String opacityToHexString(double opacity) {
        // Rounds opacity to two decimals before scaling to 0-255: 0.6 gives 153, hex "99"; 0.05
        // gives 12.75, which rounds to 13, hex "D", padded to "0D".
        int alphaInt = (int) Math.round(Math.round(opacity * 100.0) / 100.0 * 255);
        String hex = Integer.toHexString(alphaInt).toUpperCase();
        return hex.length() == 1 ? "0" + hex : hex;
    }

    /**
     * Locale.US keeps ASCII digits, so the 14-character stamp is stable whatever the device
     * language; createDate uses the default locale instead.
     */
    public static String getTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    public static String createDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
    }

    public static final String DEFAULT_TAG_HEX_COLOR = "#D2D2D2";
    public static final String DEFAULT_FOLDER_HEX_COLOR = "#02B3E4";
    public static final String DEFAULT_FOLDER_IMAGE = "album_01";
    public static final String DEFAULT_STRING = "Default";

    // Folder Name
    public static final String FOLDER_FONT = "font";
    public static final String FOLDER_COVER = "cover";
    public static final String FOLDER_BACKUP = "backup";
    public static final String FOLDER_PHOTO = "photo";
    public static final String FOLDER_PARENT = "ViviBook";

    public static String COLOR_00C = "color_00c";
    public static String COLOR_00CX = "color_00cx";
    public static String PATTERN_00C = "pattern_00c";

    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";

    public static int OBLIQUE_WIDTH;
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    /**
     * Computed once when the class loads, from system density.
     */
    public static final int RADIUS = dp2px(32);
    public static final int SCROLL_TO_SHOW = dp2px(100);

    public static final String EXPORT_NAME = "vivi_";

    /***** SharedPreference Object *****/
    public static SharedPreferences pref;
    public static SharedPreferences.Editor edit;

    /***** SQLiteHelper Object *****/
    public static ViviDBHelper db;

    /**
     * A static list shared by whatever code holds Utils; nothing here fills or clears it.
     */
    public static ArrayList<Memo> mMemoArray = new ArrayList<>();

    public static boolean isBlackText = false;
    public static final int BLACK_COLOR_POSITION = 19;

    public static final int RECENT_COLOR_POSITION = 20;
    public static final int CUSTOM_COLOR_POSITION = 21;

    // App LoginActivity /////
    public static int PASSCODE_LENGTH = 4;
    //////////////////////////

    public static final int REQUEST_PERMISSION = 1001;
    public static final int REQUEST_EXPORT = 1002;

    public static final int REQUEST_AUTHORIZATION_SYNC = 92;
    public static final int REQUEST_SERVICE_ACCOUNT_PICKER = 91;

    public static final int REQUEST_SETTING = 4002;
    public static final int REQUEST_MENU_PRINT = 7002;
    public static final int REQUEST_PICK_COLLAGE = 30002;

    public static final int DOWNLOAD_VIDEO = 9993;
    public static final int DOWNLOAD_AUDIO = 9992;

    public static final int REQUEST_SAF_FILE = 8001;
    public static final int REQUEST_SAF_DIR = 8002;

    public static final int REQUEST_ACCESS_MEDIA_LOCATION = 9205;

    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 9200;
    public static final int REQUEST_EDITTEXT_IMAGE = 4001;

    public static final int RESULT_PUZZLE = 112;
    public static final int RESULT_STORY = 111;
    public static final int RESULT_CALENDAR_YEAR = 110;
    public static final int RESULT_CALENDAR = 109;
    public static final int RESULT_SETTINGS = 108;
    public static final int RESULT_TRASH = 107;
    public static final int RESULT_SEARCH = 106;
    public static final int RESULT_TAG = 105;
    public static final int RESULT_FOLDER_LIST = 104;
    public static final int RESULT_FOLDER = 102; // 이름 좀 제대로 바꿀 필요가 있음 RESULT V.S ACTIVITY_REQUEST_CODE
    public static final int RESULT_MEMO = 101; // 이름 좀 제대로 바꿀 필요가 있음 RESULT V.S ACTIVITY_REQUEST_CODE
    public static final int RESULT_UPDATE_GDRIVE = 9001; // 이름 좀 제대로 바꿀 필요가 있음 RESULT V.S ACTIVITY_REQUEST_CODE
    public static final int RESULT_NONE = 100; // 이름 좀 제대로 바꿀 필요가 있음 RESULT V.S ACTIVITY_REQUEST_CODE

    public static final int RESULT_BILLING = 10000;

    // Item LAYOUT RESULT
    public static final int RESULT_LAYOUT = 5001;
    public static final int LAYOUTINDEX = 1;

    public static final int REQUEST_GET_ACCOUNT = 9207;
    public static final int REQUEST_READ_MEDIA_IMAGES = 9105;
    public static final int REQUEST_PICK_BACKGROUND = 4000; // 배경 색상 변경 요청코드
    public static final int REQUEST_CAPTURE_IMAGE = 3003; // 현재 사진 촬영시 REQUEST_CODE
    public static final int REQUEST_PICK_IMAGE = 3002;

    public static final String PAYLOAD_TRANSITION = "transition";
    public static final String PAYLOAD_BGCOLOR = "bgColor";
    public static final String PAYLOAD_SELECTION = "selection";
    public static final String PAYLOAD_UNSELECTION = "unSelection";
    public static final String PAYLOAD_COUNT = "count";
    public static final String PAYLOAD_DARKPHOTO = "darkPhoto";
    public static final String PAYLOAD_TAG = "tag";
    public static final String PAYLOAD_FOLDER = "folder";
    public static final String PAYLOAD_EDITMODE = "editMode";

    public static int PHOTOCOUNT = 10;
    public static final String EXTRA_SELECTION = "extra.SELECTION";
    public static final int TAG_MAX_LENGTH = 23;
    public static final int DRIVE_DB_SIZE = 15;

    /**
     * Global across all callers: clickInterval compares every click against the last accepted one,
     * whatever button it came from.
     */
    private static long lastClickTime = 0;
    private static final long CLICK_INTERVAL = 300; // milliseconds

    /**
     * Treats any stored ACCOUNT_NAME as signed in; isRunningDownload depends on this.
     */
    public static boolean isSyncGoogleDrive() {
        return pref.getString("ACCOUNT_NAME", null) != null;
    }

    // Holidays
    public static ArrayList<String> koholidaysName = new ArrayList<>();
    public static ArrayList<String> koholidaysDate = new ArrayList<>();

    public static ArrayList<String> holidaysName = new ArrayList<>();
    public static ArrayList<String> holidaysDate = new ArrayList<>();

    public static ArrayList<String> downloadList = new ArrayList<>();

    /**
     * Skips memos with blank HTML; otherwise each image name HtmlUtils pulls from the HTML is
     * deleted from the photo directory.
     */
    public static void deleteMemoFiles(Memo memo) {
        final String mHtml = memo.getHtml();
        if (Utils.isEmpty(mHtml)) return;

        // name .jpg
        final ArrayList<String> delFileName = HtmlUtils.getImageNameFromHtml(mHtml);
        if(!delFileName.isEmpty()) {
            for(String item : delFileName) {
                PathUtils.DeleteFile(PathUtils.DIRECTORY_PHOTO + item);
            }
        }
    }

    /*
     * About Util Method
     */
    public static String getVersionName(Context mContext) {
        // Gives "" if the package lookup fails; versionName itself can be null when none is
        // declared.
        String versionName = "";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return versionName;
    }

    /**
     * Builds a body with locale, OS release plus versionCode, device brand and model, and screen
     * height by width. If the package lookup throws, the extra text stays null.
     */
    public static void sendEmail(Activity mActivity) {
        String versionName = null,
                deviceName = "\n Device : "+Build.BRAND+" / "+Build.MODEL,
                os_app = "\n OS / App : android "+Build.VERSION.RELEASE+" / ";
        String locale = "Locale : "+mActivity.getResources().getConfiguration().locale.toString();
        String sc_size = "\n Screen : "+mActivity.getResources().getDisplayMetrics().heightPixels + " x " + mActivity.getResources().getDisplayMetrics().widthPixels;
        String emailMsg = null;
        try {
            PackageInfo version = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            versionName = version.versionName;
            emailMsg = versionName;
            PackageInfo info = mActivity.getApplication().getPackageManager().getPackageInfo(mActivity.getApplication().getPackageName(), 0);
            os_app +=info.versionCode;
            emailMsg = locale+os_app+deviceName+sc_size+"\n\n\n";
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.info_04));
        intent.putExtra(Intent.EXTRA_TEXT, emailMsg);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.settings_033)));
    }

    public static void goAppsPage(Activity dm) {
        String packageName = dm.getPackageName();
        try {
            // The market: scheme opens a store app; if none is installed,
            // ActivityNotFoundException leads to the web page for the same package.
            dm.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ packageName)));
        } catch (ActivityNotFoundException anfe) {
            dm.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+ packageName)));
        }
        // Clearing lockState2 keeps onResumeLockState from showing the lock screen when the user
        // comes back from the store.
        Utils.lockState2 = false;
    }

    /**
     * null, whitespace-only strings, and empty List, Map or Object[] count as empty. Every other
     * type, such as a Set or an int[], gives false.
     */
    public static boolean isEmpty(Object obj) {
        if( obj == null )
            return true;

        if( obj instanceof  String && ((String)obj).trim().length() == 0 )
            return true;

        if( obj instanceof List )
            return  ((List)obj).isEmpty();

        if( obj instanceof Map )
            return  ((Map)obj).isEmpty();

        if( obj instanceof Object[])
            return ((Object[])obj).length == 0;

        return false;
    }

    /**
     * Tries to find an Activity behind the context so the custom toast layout can be inflated;
     * otherwise falls back to a plain system toast.
     */
    public static void ShowToast(Context mContext, String msg) {
        Activity act = scanForActivity(mContext);
        if (act != null) {
            // act has static type Activity, so this calls the Activity overload rather than
            // recursing into this method.
            ShowToast(act, msg);
        } else {
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Follows getBaseContext through nested ContextWrapper layers until an Activity turns up; an
     * application context or null ends with null.
     */
    public static Activity scanForActivity(Context context) {
        if (context == null) return null;
        else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    public static void ShowToast(Activity dm, String msg) {
        LayoutInflater inflater = dm.getLayoutInflater();
        // Inflates the custom toast layout, passing the activity's toast_layout view as the root
        // when one is found.
        View layout = inflater.inflate(R.layout.toast_layout, dm.findViewById(R.id.toast_layout));

        TextView mTextView = layout.findViewById(R.id.toast_msg);
        mTextView.setText(msg);

        Toast toast = new Toast(dm);
        // Shown centred at the bottom, 32dp above the edge.
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, Utils.dp2px(32));
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public static void SnackBarStyle(Context context, Snackbar snackbar) {
        snackbar.setTextColor(ContextCompat.getColor(context, R.color.white))
                .setActionTextColor(ContextCompat.getColor(context, R.color.neon_lime))
                .setBackgroundTint(ContextCompat.getColor(context, R.color.toast_bg));

    }

    /**
     * Uses REQUEST_PICK_IMAGE, so results come back to onActivityResult under that code; limit
     * caps how many items can be picked.
     */
    public static void openGallery(Activity mActivity, int limit) {
        openGallery(mActivity, limit, REQUEST_PICK_IMAGE);
    }

    public static void openGallery(Activity mActivity, int limit, int requestCode) {
        Louvre.init(mActivity)
                .setRequestCode(requestCode)
                .setMaxSelection(limit)
                .open();
    }

    /**
     * Default transition: fade in over a held exit animation.
     */
    public static void callActivityForResult(Activity mActivity, Intent mIntent, int requestCode) {
        int enterAnim = R.anim.n_fade_in;
        int exitAnim = R.anim.hold;

        callActivityForResult(mActivity, mIntent, requestCode, enterAnim, exitAnim);
    }

    public static void animActivityForResult(Activity mActivity, Intent mIntent, int requestCode) {
        int enterAnim = R.anim.slide_in_right;
        int exitAnim = R.anim.slide_out_left;
        // The Handler is bound to the calling thread's Looper, so this must be called from a
        // thread with one; the launch runs 50ms later.
        final Handler handler = new Handler();
        handler.postDelayed(() -> callActivityForResult(mActivity, mIntent, requestCode, enterAnim, exitAnim), 50);
    }

    @SuppressWarnings("deprecation")
    public static void callActivityForResult(Activity mActivity, Intent mIntent, int requestCode, int enterAnim) {
        int exitAnim = R.anim.hold;
        callActivityForResult(mActivity, mIntent, requestCode, enterAnim, exitAnim);
    }

    @SuppressWarnings("deprecation")
    public static void callActivityForResult(Activity mActivity, Intent mIntent, int requestCode, int enterAnim, int exitAnim) {
        // Clears lockState2 before launching, so returning from the started activity does not
        // trigger the lock screen in onResumeLockState.
        Utils.lockState2 = false;
        mActivity.startActivityForResult(mIntent, requestCode);
        mActivity.overridePendingTransition(enterAnim, exitAnim);
    }

    // Add view Animation
    public static void callActivityForResult(Activity mActivity, Intent mIntent, int requestCode, View sharedView,
                                             String transitionName) {
        // Shared-element variant; sharedView and the target's view must use the same
        // transitionName for the scene transition to pair them.
        Utils.lockState2 = false;
        ActivityOptionsCompat transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity,
                sharedView, transitionName);
        mActivity.startActivityForResult(mIntent, requestCode, transitionOptions.toBundle());
    }

    public static void onResumeLockState(Activity mActivity) {
        // ** Return App LoginActivity Page ** //
        // check App Lock Option => password or pattern or fingerprint
        String oldPattern = pref.getString("LOGIN_PATTERN", "");
        String oldPw = pref.getString("LOGIN_PASSWORD", "");
        boolean oldFingerprint = pref.getBoolean("LOGIN_FINGERPRINT", false);
        boolean oldCheckOne = pref.getBoolean("LOGIN_CHECK_ONE", false);

        // Locking is on when the pattern has at least PASSCODE_LENGTH characters, the password has
        // exactly PASSCODE_LENGTH, or fingerprint is set, and LOGIN_CHECK_ONE is false.
        if(((oldPattern.length() >= PASSCODE_LENGTH) || (oldPw.length() == PASSCODE_LENGTH) || oldFingerprint) && !oldCheckOne) {
            // lockState2 true means the app was left without going through a helper that clears
            // it, so the lock screen is shown with the stored credentials and login_mode 10.
            if(lockState2) {
                Intent intent = new Intent(mActivity, LoginActivity.class);
                intent.putExtra("pattern", oldPattern);
                intent.putExtra("password", oldPw);
                intent.putExtra("fingerprint", oldFingerprint);
                intent.putExtra("login_mode", 10);
                mActivity.startActivityForResult(intent, RESULT_NONE);
                mActivity.overridePendingTransition(R.anim.slide_up_pager, R.anim.hold);
            } else {
                // When the flag was cleared by a launch helper, this resume is let through and the
                // flag is set again, so the next resume is checked.
                lockState2 = true;
            }
        }
    }

    /**
     * Taps within 300ms of the last accepted one return false and do not move lastClickTime:
     * accepted at t, a tap at t+200 is refused, and one at t+350 is accepted.
     */
    public static boolean clickInterval(){
        if(SystemClock.elapsedRealtime() - lastClickTime < CLICK_INTERVAL){
            return false;
        } else {
            lastClickTime = SystemClock.elapsedRealtime();
            return true;
        }
    }

    /**
     * Builds a new scale spring only while no shared instance exists; playAnimateButton stores the
     * result, so later calls reuse it.
     */
    public static SpringyAnimator ButtonSpringyAnimator() {
        if (Utils.springHelper == null) {
            return new SpringyAnimator(SpringAnimationType.SCALEXY, 100f, 10f, 0.9f, 1.0f);
        }
        return Utils.springHelper;
    }

    public static void playAnimateButton(View v) {
        Utils.springHelper = ButtonSpringyAnimator();
        Utils.springHelper.startSpring(v);
    }

    public static void playLayoutAnimation(Context context, ViewGroup layout, int index) {
        // The ALBUMS index gets the fall-down animation; every other index gets the from-bottom
        // one.
        int layoutAnimation = (index == ALBUMS) ? R.anim.anim_layout_fall_down : R.anim.anim_layout_from_bottom;
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, layoutAnimation);
        // Only installs the controller; the animation plays on the group's next layout pass.
        layout.setLayoutAnimation(controller);
    }

    /**
     * 빨간색에서 녹색으로 Color를 동적으로 변경할 경우:
     * transitionAnimation(activity, Color.RED, Color.GREEN, 600);
     * @param mActivity Activity
     * @param startColor effect start color
     * @param endColor effect end color
     * @param duration effect maintenance time
     */

    public static void transitionAnimation(Activity mActivity, int startColor, int endColor, long duration) {
        // Effect 시작색부터 종료색으로의 Color 동적 변경
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
        valueAnimator.setDuration(duration);
        // ArgbEvaluator blends each ARGB channel between the two colours, and every frame writes
        // the result to the status bar.
        valueAnimator.addUpdateListener(animator -> mActivity.getWindow().setStatusBarColor((int) animator.getAnimatedValue()));

        valueAnimator.start();

    }

    public static void fadeInAnimation(View v, long duration) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0.0f);
        // Clearing the listener drops any GONE-on-end listener left by a previous fadeOutAnimation
        // on the same view, which would otherwise hide the view when this fade ends.
        v.animate().alpha(1.0f).setDuration(duration).setListener(null);
    }

    public static void fadeOutAnimation(View v, long duration) {
        v.setAlpha(1.0f);
        v.animate().alpha(0.0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs at the end of the fade, or when a later call on the same view cancels this
                // animation, since onAnimationEnd is called in both cases.
                v.setVisibility(View.GONE);
            }
        });
    }

    public static void crossFadeAnimation(View fadeInView, View fadeOutView, long duration) {
        fadeInAnimation(fadeInView, duration);
        fadeOutAnimation(fadeOutView, duration);
    }

    // index 0 fades in, any other value fades out
    public static void startAlphaAnimation (View v, long duration, int index) {
        final AlphaAnimation animObj;
        if (index == 0) {
            animObj = new AlphaAnimation(0, 1.0f);
        } else {
            animObj = new AlphaAnimation(1.0f, 0f);
        }
        animObj.setDuration(duration); // 애니메이션 동작 시간 설정
        animObj.setFillAfter(true); // 애니메이션이 끝난 위치에서 멈춤
        v.startAnimation(animObj); // Animation 시작
    }

    /**
     * commit writes synchronously on the calling thread through the shared edit, so
     * initPreferences must have run; its boolean result is ignored.
     */
    public static void savePrefs(String key, String value) {
        edit.putString(key, value);
        edit.commit();
    }

    public static void savePrefs(String key, int value) {
        edit.putInt(key, value);
        edit.commit();
    }

    public static void savePrefs(String key, float value) {
        edit.putFloat(key, value);
        edit.commit();
    }

    public static void savePrefs(String key, boolean value) {
        edit.putBoolean(key, value);
        edit.commit();
    }

    /**
     * date must be "yyyy-MM-dd". Empty or null text leaves the calendar at the current time, so
     * today's weekday decides the colour. Sunday and holidays give red, Saturday gives blue, and
     * other days give the title colour.
     */
    public static int getDayColor(Context context, String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        int day = 0; // stays unmatched when the date can't be parsed
        int color = R.color.deco_title;
        try {
            // With empty text parse is skipped, so day still comes from the calendar's current
            // date.
            if(!TextUtils.isEmpty(date)) {
                calendar.setTime(simpleDateFormat.parse(date));
            }
            day = calendar.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        switch (day) {
            case Calendar.SUNDAY:
                color = R.color.deco_date_red;
                break;
            case Calendar.SATURDAY:
                color = R.color.deco_date_blue;
                break;
            default:
                break;
        }

        // Holiday lists are compared as exact strings, so their entries need the same "yyyy-MM-dd"
        // text as date; a Saturday holiday turns from blue to red.
        if(color != R.color.deco_date_red && !Utils.koholidaysDate.isEmpty()) {
            if(Utils.koholidaysDate.contains(date)) {
                color = R.color.deco_date_red;
            }
        }

        if(color != R.color.deco_date_red && !Utils.holidaysDate.isEmpty()) {
            if(Utils.holidaysDate.contains(date)) {
                color = R.color.deco_date_red;
            }
        }

        return ContextCompat.getColor(context, color);
    }

    /**
     * Always false while no account is stored; otherwise the name must exactly match an entry in
     * downloadList.
     */
    public static boolean isRunningDownload(String fileName) {
        if(isSyncGoogleDrive()) {
            return downloadList.contains(fileName);
        } else {
            return false;
        }
    }

    /**
     * Returns a colour resource id from the widget library's R class, not a colour value; resolve
     * it with ContextCompat.getColor.
     */
    public static int getPrimaryColor() {
        return com.jaygoo.widget.R.color.colorPrimary;
    }
}
