package com.lornevel.nav;

import android.os.Bundle;
import android.widget.TextView;

import com.lornevel.utils.Utils;
import com.lornevel.vivibook.BaseActivity;
import com.lornevel.vivibook.R;

/** The About screen: the app's name, version and what it does; the close button or Back leave it. */
public class InfoAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_about_activity);
        ((TextView) findViewById(R.id.about_version)).setText("v" + Utils.getVersionName(this));
        findViewById(R.id.toolbar_close).setOnClickListener(v -> onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onResumeLockState(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.hold, R.anim.n_fade_out);
    }
}
