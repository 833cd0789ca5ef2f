/*
 * Offers import options: one button asks the system for a document folder through
 * ACTION_OPEN_DOCUMENT_TREE, another shows SettingsInfoImport, and four app icons launch other
 * installed packages or open their store pages. The folder request goes through
 * Utils.callActivityForResult on the hosting activity with request code Utils.REQUEST_SAF_DIR, so
 * the dialog must be created with a SettingsActivity as its context.
 */
package com.lornevel.export;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lornevel.dialog.SettingsInfoImport;
import com.lornevel.nav.SettingsActivity;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

public class SettingsImportDialog extends Dialog {

    /**
     * Context given at construction; safForDirPermission casts it to SettingsActivity, so any
     * other context type fails there with a ClassCastException.
     */
    private Context c;

    public SettingsImportDialog(Context context) {
        super(context, R.style.BottomPager);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_import_dialog);
        getWindow().setWindowAnimations(R.style.DialogAnimationZoomOn);

        initToolbar();

        // Only starts the folder picker; the chosen tree is not received in this dialog.
        findViewById(R.id.import_saf).setOnClickListener(v -> {
            safForDirPermission();
        });

        findViewById(R.id.import_more).setOnClickListener(v -> {
            new SettingsInfoImport(c).show();
        });

        clickApps();
    }

    private void initToolbar() {
        ((TextView) findViewById(R.id.toolbar_title)).setText(c.getString(R.string.vivi_112));
        findViewById(R.id.toolbar_close).setOnClickListener(v -> dismiss());
    }

    /**
     * ACTION_OPEN_DOCUMENT_TREE lets the user pick a folder; the request is tagged with
     * Utils.REQUEST_SAF_DIR and passed R.anim.n_fade_in.
     */
    private void safForDirPermission() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Utils.callActivityForResult((SettingsActivity) c, intent, Utils.REQUEST_SAF_DIR, R.anim.n_fade_in);
    }

    /**
     * Binds four app icons so that each launches its package if installed, otherwise opens its
     * store page.
     */
    private void clickApps() {
        // popdiary
        findViewById(R.id.app_pop).setOnClickListener(view -> {
            clickPop(view, "com.enex.popdiary");
        });

        // decodiary
        findViewById(R.id.app_deco).setOnClickListener(view -> {
            clickIcon(view, "com.enex5.decodiary");
        });

        // tagndiary
        findViewById(R.id.app_tagn).setOnClickListener(view -> {
            clickIcon(view, "com.enex6.tagndiary");
        });

        // popmemo
        findViewById(R.id.app_memo).setOnClickListener(view -> {
            clickIcon(view, "com.enex4.popmemo");
        });
    }

    /**
     * The pack argument is used only as the fallback: the fixed package is tried first, and pack
     * goes through launchApp, which may open the store.
     */
    private void clickPop(View view, String pack) {
        Utils.playAnimateButton(view);
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage("com.enex2.popdiary");
        if (launchIntent != null) {
            c.startActivity(launchIntent);
        } else {
            launchApp(pack);
        }
    }

    private void clickIcon(View view, String pack) {
        Utils.playAnimateButton(view);
        launchApp(pack);
    }

    // 설치된 경우 해당 앱 실행, 미설치 경우 구글 스토어로 이동.
    private void launchApp(String pack) {
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(pack);
        if (launchIntent != null) {
            c.startActivity(launchIntent);
        } else {
            goToPlayStore(pack);
        }
    }

    /**
     * Tries the market: scheme first; if no activity handles it, opens the web store page for the
     * same package.
     */
    private void goToPlayStore(String pack) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
        }
        catch (ActivityNotFoundException e) {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+pack+"")));
        }
    }


    /**
     * Alternative wiring of the four icons that falls back to a fixed web address per app instead
     * of the Play Store.
     */
    private void clickOneApps() {
        // popdiary
        findViewById(R.id.app_pop).setOnClickListener(view -> {
            clickIconOne(view, "com.enex2.popdiary", "https://onesto.re/0000764201");
        });

        // popmemo
        findViewById(R.id.app_memo).setOnClickListener(view -> {
            clickIconOne(view, "com.enex4.popmemo", "https://onesto.re/0000757196");
        });

        // decodiary
        findViewById(R.id.app_deco).setOnClickListener(view -> {
            clickIconOne(view, "com.enex5.decodiary", "https://onesto.re/0000757191");
        });

        // tagndiary
        findViewById(R.id.app_tagn).setOnClickListener(view -> {
            clickIconOne(view, "com.enex6.tagndiary", "https://onesto.re/0000757190");
        });
    }

    /**
     * Launches the package when a launch intent exists; otherwise opens url.
     */
    private void clickIconOne(View view, String pack, String url) {
        Utils.playAnimateButton(view);
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(pack);
        if (launchIntent != null) {
            c.startActivity(launchIntent);
        } else {
            goToOneStore(url);
        }
    }

    /**
     * Any failure to open the address is swallowed, so the tap has no visible effect.
     */
    private void goToOneStore(String url) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e) {
            // do nothing..
        }
    }
}
