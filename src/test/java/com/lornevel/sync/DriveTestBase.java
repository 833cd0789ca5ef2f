/*
 * Gives each Drive test a device ready to sync and a Drive client of its own. Before each test,
 * device() points PathUtils.DIRECTORY_DATABASE at DbExportRestore's staging folder and sets
 * syncStatus to 'ready'. It also mounts storage, adds a Google account, installs the Play services
 * package, grants GET_ACCOUNTS and selects Wi-Fi. It then starts a GoogleApiServer in a temporary
 * folder and saves its URL as API_ROOT_URL. The drive field talks to that same server, so
 * subclasses seed content with folder and upload, read results with titles, and use waitFor while
 * the app's background jobs run. The server is stopped after each test.
 */
package com.lornevel.sync;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.GoogleApiServer;

/**
 * The device of the Drive tests: Play services installed, a Google account, Wi-Fi, mounted
 * storage, and the Google API stand-in on loopback that the app is pointed at (API_ROOT_URL).
 */
public abstract class DriveTestBase {
    /**
     * This name is added to AccountManager and saved as ACCOUNT_NAME; tests compare SYNC_NAME
     * against it.
     */
    static final String ACCOUNT = "diary.user@example.com";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    GoogleApiServer server;
    Drive drive;

    @Before
    public void device() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DbExportRestore fixes its staging folder when it loads, once per process in the app but
        // once per JVM here, where each test has its own folders: the test follows that folder.
        java.lang.reflect.Field staging = DbExportRestore.class.getDeclaredField("DATABASE_DIRECTORY");
        // The field is private and static, so it is opened by reflection and read with get(null);
        // the separator is appended to the folder it holds.
        staging.setAccessible(true);
        PathUtils.DIRECTORY_DATABASE = staging.get(null) + java.io.File.separator;
        // syncStatus is static, and DriveSyncTest's run waits for it to read 'ready', so each test
        // must start from that value.
        NetworkUtils.syncStatus = "ready";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The com.google account type puts the account among the device's Google accounts.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // The package entry needs an applicationInfo with the same package name before the shadow
        // package manager will list it as installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        network(ConnectivityManager.TYPE_WIFI);
        // The server keeps its files under tmp/drive; tests write or delete there directly, as
        // with drive/calendar and drive/drive/<account>/<id>.
        server = new GoogleApiServer(tmp.newFolder("drive"), 0, 5);
        // API_ROOT_URL sends the app's Drive and Google calls to this server instead of Google.
        Utils.savePrefs("API_ROOT_URL", server.url());
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(app, Collections.singletonList(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccountName(ACCOUNT);
        // The test's own client uses the same account and the DRIVE_FILE scope, and setRootUrl
        // sends its requests to the same server the app uses.
        drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(server.url()).build();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type; subclasses call it
        // with TYPE_MOBILE to test the network gate.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper until the condition holds; the tasks run on their own threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds of wall-clock time; fail throws AssertionError, which ends the
        // test.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass advances the main looper by 50 ms so posted UI work runs, then sleeps 20
            // ms so the job threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static String lastToast() {
        // Returns null when no toast has been shown yet; otherwise it reads the toast_msg text of
        // the custom toast view.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    File folder(String title, File parent) throws Exception {
        // With a null parent no parents are set, as for the top-level ViviBook folder.
        File body = new File().setTitle(title).setMimeType("application/vnd.google-apps.folder");
        if (parent != null) body.setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
        return drive.files().insert(body).execute();
    }

    File upload(String title, File parent, String mime, String description, byte[] data) throws Exception {
        // The description carries whatever the test passes, such as a backup's timestamp; the
        // content is uploaded with the same MIME type as the metadata.
        File body = new File().setTitle(title).setMimeType(mime).setDescription(description)
                .setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
        return drive.files().insert(body, new ByteArrayContent(mime, data)).execute();
    }

    /** Titles of the files in a Drive folder, found by path from My Drive (e.g. "ViviBook", "photo"). */
    List<String> titles(String... path) throws Exception {
        // Finds the first path element by title among files that are not trashed, then each later
        // element by title inside the previous match. get(0) takes the first match when titles
        // repeat and throws when none matches.
        String q = "title = '" + path[0] + "' and trashed = false";
        List<File> found = drive.files().list().setQ(q).execute().getItems();
        for (int i = 1; i < path.length; i++) {
            found = drive.files().list().setQ("title = '" + path[i] + "' and '" + found.get(0).getId() + "' in parents").execute().getItems();
        }
        List<String> titles = new ArrayList<>();
        String pageToken = null;
        // Follows nextPageToken until it is null, so a folder larger than one page is listed in
        // full.
        do {
            com.google.api.services.drive.model.FileList page = drive.files().list()
                    .setQ("'" + found.get(0).getId() + "' in parents").setPageToken(pageToken).execute();
            for (File f : page.getItems()) titles.add(f.getTitle());
            pageToken = page.getNextPageToken();
        } while (pageToken != null);
        // Sorting makes the order independent of the server's; DriveSyncTest relies on the newest
        // backup coming last.
        Collections.sort(titles);
        return titles;
    }
}
