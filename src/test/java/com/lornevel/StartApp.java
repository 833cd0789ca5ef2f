package com.lornevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start command (not a test; Surefire skips it unless named):
 *   mvn -B -q test -Dtest=StartApp [-Dactivity=<class>] [-Dextras=key=value,...] [-Dclicks=id,back,...]
 * With no -Dactivity it asks the package manager for the launch intent of the manifest's
 * MAIN/LAUNCHER filter, as a phone's launcher does; -Dactivity starts that manifest activity
 * (full or simple class name) with the -Dextras, as another app would (values: int, long or
 * true/false are typed, s:text forces a string). -Dclicks clicks views by id name in the top
 * window (a shown dialog, else the activity) one after another; "back" presses Back. Activities
 * the clicks start are started in turn and their results go back to their callers. At the end it
 * prints the top window's view tree (class, id name, text) and writes it to target/screen.png.
 * A click "id:n" taps item n of that list (tab n of a tab row), "id=text" types text into that
 * field, "~id" long-presses it, a name that is no id taps the view with that tag, "home" leaves
 * the app and brings it back. -Daction and -Dtype set the intent's action and
 * MIME type; an extra "uri:..." is a Uri, "uris:a;b" a list of them (a share from another app).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class StartApp {

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Screen> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The device: storage mounted, and every permission the manifest asks for granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grantRequestedPermissions(app, pm);
        googleDevice(app);
        Robolectric.setupContentProvider(DeviceGallery.class, "media");

        Intent intent;
        String activity = System.getProperty("activity", "").trim();
        if (activity.isEmpty()) {
            intent = pm.getLaunchIntentForPackage(app.getPackageName());
            if (intent == null) {
                System.out.println("START: the manifest has no MAIN/LAUNCHER activity yet: the launcher, "
                        + "com.lornevel.vivibook.ViviBookActivity, is not in the build yet. "
                        + "Start another activity with -Dactivity=<class>.");
                return;
            }
        } else {
            intent = new Intent().setComponent(new ComponentName(app.getPackageName(), resolve(pm, app.getPackageName(), activity)));
            putExtras(intent, System.getProperty("extras", ""));
            if (!System.getProperty("action", "").isEmpty()) intent.setAction(System.getProperty("action"));
            if (!System.getProperty("type", "").isEmpty()) intent.setType(System.getProperty("type"));
        }
        System.out.println("START: " + intent);
        push(intent, -1);
        follow();

        for (String click : System.getProperty("clicks", "").split(",")) {
            click = click.trim();
            if (click.isEmpty()) continue;
            if (stack.isEmpty()) break;
            System.out.println("CLICK: " + click);
            if (click.equals("home")) {
                // Home, then the app brought back to the front.
                stack.peek().controller.pause().stop();
                settle();
                stack.peek().controller.restart().resume();
            } else if (click.equals("back")) {
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
            } else {
                View root = topRoot();
                boolean longPress = click.startsWith("~");
                if (longPress) click = click.substring(1);
                String typed = click.contains("=") ? click.substring(click.indexOf('=') + 1) : null;
                if (typed != null) click = click.substring(0, click.indexOf('='));
                int item = click.contains(":") ? Integer.parseInt(click.substring(click.indexOf(':') + 1)) : -1;
                if (item >= 0) click = click.substring(0, click.indexOf(':'));
                int id = app.getResources().getIdentifier(click, "id", app.getPackageName());
                if (id == 0) id = app.getResources().getIdentifier(click, "id", "android");
                View v = id == 0 ? root.findViewWithTag(click) : root.findViewById(id);
                if (v == null) {
                    System.out.println("  no view with id " + click + " on this screen");
                    continue;
                }
                if (item >= 0 && v instanceof androidx.recyclerview.widget.RecyclerView) {
                    androidx.recyclerview.widget.RecyclerView.ViewHolder holder = ((androidx.recyclerview.widget.RecyclerView) v).findViewHolderForAdapterPosition(item);
                    v = holder == null ? null : holder.itemView;
                } else if (item >= 0 && v instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
                    View child = list.getChildAt(item - list.getFirstVisiblePosition());
                    if (child != null) list.performItemClick(child, item, list.getItemIdAtPosition(item));
                    v = null;
                } else if (item >= 0 && v instanceof com.google.android.material.tabs.TabLayout) {
                    v = ((ViewGroup) ((ViewGroup) v).getChildAt(0)).getChildAt(item);
                } else if (item >= 0 && v instanceof ViewGroup) {
                    v = ((ViewGroup) v).getChildAt(item);
                }
                if (typed != null && v instanceof TextView) ((TextView) v).setText(typed);
                else if (v != null && longPress) v.performLongClick();
                else if (v != null) v.performClick();
            }
            settle();
            follow();
        }
        String toast = ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                ? text(ShadowToast.getLatestToast().getView()) : ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("TOAST: " + toast);
        if (stack.isEmpty()) {
            System.out.println("END: the last activity finished.");
            return;
        }
        View root = topRoot();
        System.out.println("SCREEN: " + top().getClass().getName() + (topDialog() != null ? " + dialog " + topDialog().getClass().getName() : ""));
        print(root, 0);
        writePng(root, new File("target/screen.png"));
    }

    /**
     * Google on the device: Play services installed, a Google account to pick (-Daccount), Wi-Fi
     * (-Dnetwork=mobile or none to change it), and the Google API stand-in (Drive and holiday
     * calendars) started on loopback with its files in target/google-standin, where they stay
     * from one start to the next; the app is pointed at it by the pref API_ROOT_URL.
     */
    private void googleDevice(Application app) throws Exception {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new android.content.pm.ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(
                new android.accounts.Account(System.getProperty("account", "diary.user@example.com"), "com.google"));
        String network = System.getProperty("network", "wifi");
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                network.equals("none") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        network.equals("mobile") ? android.net.ConnectivityManager.TYPE_MOBILE : android.net.ConnectivityManager.TYPE_WIFI,
                        0, true, android.net.NetworkInfo.State.CONNECTED));
        standin.GoogleApiServer server = new standin.GoogleApiServer(new File("target/google-standin"), 0, 100);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("API_ROOT_URL", server.url()).commit();
        System.out.println("GOOGLE API STAND-IN: " + server.url());
    }

    /** The system account chooser: the user picks the device's Google account. */
    private static boolean chooseAccount(Activity caller, ShadowActivity.IntentForResult next) {
        if (next.intent.getComponent() == null || !next.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity")) return false;
        android.accounts.Account[] accounts = android.accounts.AccountManager.get(caller).getAccountsByType("com.google");
        System.out.println("  account chooser: picked " + (accounts.length > 0 ? accounts[0].name : "nothing"));
        shadowOf(caller).callOnActivityResult(next.requestCode, accounts.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                accounts.length > 0 ? new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, accounts[0].name)
                        .putExtra(android.accounts.AccountManager.KEY_ACCOUNT_TYPE, "com.google") : null);
        settle();
        return true;
    }

    /**
     * The device's photos (MediaStore images): a red, a green and a blue 1200x900 JPEG in the
     * albums Camera and Trips, written to the cache dir and served by their content URIs.
     */
    public static class DeviceGallery extends android.content.ContentProvider {
        private static final Object[][] ROWS = {{1L, 10L, "Camera", 300L, 0xFFCC3333}, {2L, 10L, "Camera", 200L, 0xFF33AA55},
                {3L, 20L, "Trips", 100L, 0xFF3366CC}};
        private static final java.util.List<String> COLUMNS = java.util.Arrays.asList(android.provider.MediaStore.Images.Media._ID,
                android.provider.MediaStore.Images.Media.BUCKET_ID, android.provider.MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                android.provider.MediaStore.Images.Media.DATE_ADDED);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            for (Object[] r : ROWS) {
                if (selection != null && selection.contains("bucket_id") && !String.valueOf(r[1]).equals(args[args.length - 1])) continue;
                if (uri.getLastPathSegment().matches("\\d+") && !String.valueOf(r[0]).equals(uri.getLastPathSegment())) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = COLUMNS.indexOf(projection[i]) < 0 ? null : r[COLUMNS.indexOf(projection[i])];
                c.addRow(row);
            }
            return c;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "device_" + uri.getLastPathSegment() + ".jpg");
            if (!file.exists()) {
                Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor((int) ROWS[(int) (Long.parseLong(uri.getLastPathSegment()) - 1)][4]);
                try (FileOutputStream os = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                } catch (java.io.IOException e) {
                    throw new java.io.FileNotFoundException(e.getMessage());
                }
            }
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void grantRequestedPermissions(Application app, PackageManager pm) throws Exception {
        PackageInfo info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    private static String resolve(PackageManager pm, String pkg, String name) throws Exception {
        PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
        if (info.activities != null) {
            for (ActivityInfo a : info.activities) {
                if (a.name.equals(name) || a.name.endsWith("." + name)) return a.name;
            }
        }
        throw new IllegalArgumentException(name + " is not an activity of the manifest");
    }

    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq).trim(), value = pair.substring(eq + 1);
            if (value.startsWith("s:")) intent.putExtra(key, value.substring(2));
            else if (value.startsWith("uri:")) intent.putExtra(key, android.net.Uri.parse(value.substring(4)));
            else if (value.startsWith("uris:")) {
                java.util.ArrayList<android.net.Uri> uris = new java.util.ArrayList<>();
                for (String u : value.substring(5).split(";")) uris.add(android.net.Uri.parse(u));
                intent.putParcelableArrayListExtra(key, uris);
            } else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.matches("-?\\d+")) intent.putExtra(key, Long.parseLong(value));
            else intent.putExtra(key, value);
        }
    }

    private void push(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        stack.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), requestCode));
        settle();
    }

    /** Starts what the top activity started and returns finished activities' results to their callers. */
    private void follow() throws ClassNotFoundException {
        for (boolean changed = true; changed && !stack.isEmpty(); ) {
            changed = false;
            ShadowActivity shadow = shadowOf(top());
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top().getPackageName())) {
                System.out.println("  started " + next.intent);
                push(next.intent, next.requestCode);
                changed = true;
            } else if (next != null && chooseAccount(top(), next)) {
                changed = true;
            } else if (next != null) {
                System.out.println("  sent to another app: " + next.intent);
            } else if (top().isFinishing()) {
                Screen done = stack.pop();
                int code = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                done.controller.pause().stop().destroy();
                System.out.println("  finished " + done.controller.get().getClass().getSimpleName() + " with result " + code);
                if (!stack.isEmpty()) {
                    if (done.requestCode >= 0) shadowOf(top()).callOnActivityResult(done.requestCode, code, data);
                    stack.peek().controller.restart().resume();
                    settle();
                }
                changed = true;
            }
        }
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    /** The last shown dialog of the top activity (another activity's dialogs stay behind it). */
    private Dialog topDialog() {
        Dialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (stack.isEmpty() || c == top())) last = d;
        }
        return last;
    }

    private View topRoot() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Runs the main looper while background work (executors, Glide) posts back to it; the clock
     * moves on a second, as while a user looks at the screen, so delayed work runs too.
     */
    private static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text in a view tree (a toast's own layout). */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private static void print(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text != null && text.length() > 0) line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
        }
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
        }
    }

    /**
     * A draw outside a frame keeps a list's layout animation at its first moment (children not yet
     * faded in), so the picture shows the lists as they are once their animations have ended.
     */
    private static void skipLayoutAnimations(View v) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        g.setLayoutAnimation(null);
        for (int i = 0; i < g.getChildCount(); i++) skipLayoutAnimations(g.getChildAt(i));
    }

    private static void writePng(View root, File out) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            System.out.println("PNG: the window has no size; nothing written");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        skipLayoutAnimations(root);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("PNG: " + out.getAbsolutePath());
    }
}
