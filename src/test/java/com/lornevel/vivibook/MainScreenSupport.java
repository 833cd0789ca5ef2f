package com.lornevel.vivibook;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornevel.lib.residemenu.ResideMenu;
import com.lornevel.sqlite.table.Folder;
import com.lornevel.sqlite.table.Memo;
import com.lornevel.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the main-screen and calendar tests: data, the launcher start and menu taps. */
public final class MainScreenSupport {

    private MainScreenSupport() {
    }

    public static int folder(String name, String color) {
        Folder folder = new Folder();
        folder.setName(name);
        folder.setColor(color);
        folder.setImage("album_01");
        folder.setPosition(Utils.db.getAllFolderCount());
        return (int) Utils.db.CreateFolder(folder);
    }

    /** A live entry dated "yyyy-MM-dd HH:mm" in the folder; html may hold photo segments. */
    public static int memo(String title, String date, int folderId, String html, String image) {
        Memo memo = new Memo();
        memo.setTitle(title);
        memo.setCreated(date);
        memo.setEdited(date);
        memo.setHtml(html);
        memo.setNote(title);
        memo.setImage(image);
        memo.setTag("");
        memo.setColor("#FFFFFF");
        memo.setFont("");
        return (int) Utils.db.CreateMemo(memo, folderId);
    }

    /** Starts the main screen the way the launcher does. */
    public static ActivityController<ViviBookActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), ViviBookActivity.class);
        ActivityController<ViviBookActivity> controller = Robolectric.buildActivity(ViviBookActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** A small JPEG file; returns its path. */
    public static String picture(String path) throws java.io.IOException {
        java.io.File file = new java.io.File(path);
        file.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Utils.clickInterval keeps the last click time in a static field that outlives a test
        org.robolectric.util.ReflectionHelpers.setStaticField(Utils.class, "lastClickTime", 0L);
    }

    /** The side menu attached to the activity's window. */
    public static ResideMenu resideMenu(ViviBookActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return (ResideMenu) decor.getChildAt(0);
    }

    /** Taps the left-menu item with this title and returns the screen it starts. */
    public static Intent tapMenuItem(ViviBookActivity activity, int titleRes) {
        View item = findByText(resideMenu(activity).getLeftMenuView(), activity.getString(titleRes));
        ((View) item.getParent()).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    public static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
