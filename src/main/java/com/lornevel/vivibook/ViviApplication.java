package com.lornevel.vivibook;

import android.app.Application;

import com.lornevel.sqlite.helper.ViviDBHelper;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;

/**
 * The app's one-time start-up, run before any screen, receiver or service of a new process:
 * preferences, folders, database, screen size, language, date format, theme, note font size and
 * app font. A new launch also arms the lock (Utils.lockState), so the first screen that checks it
 * asks for the PIN, pattern or fingerprint when one is set.
 */
public class ViviApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        startUp(this);
    }

    static void startUp(Application app) {
        // A new process starts with these empty; clearing them keeps that true when the
        // application is created again in the same process.
        Utils.pref = null;
        Utils.edit = null;
        Utils.db = null;
        Utils.initPreferences(app);

        PathUtils.init(app);
        for (String dir : new String[]{PathUtils.DIRECTORY_PHOTO, PathUtils.DIRECTORY_COVER,
                PathUtils.DIRECTORY_FONT, PathUtils.DIRECTORY_BACKUP, PathUtils.DIRECTORY_DOWNLOAD,
                PathUtils.DIRECTORY_TEMP, PathUtils.DIRECTORY_DATABASE}) {
            PathUtils.createDirectory(dir);
        }

        ViviDBHelper.reInstance(app);
        Utils.initDbInstance(app);

        Utils.getScreenSize(app);
        Utils.getLanguage(app);
        Utils.initDateTimeFormat();
        Utils.applyTheme();
        Utils.setFontSize();
        // Settings restarts the app after the app font changes; the new font is read here.
        Utils.appTypeface = Utils.getStringTypeface(Utils.pref.getString("appFont", Utils.DEFAULT_STRING));

        Utils.lockState = true;
    }
}
