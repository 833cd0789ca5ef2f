package com.lornevel.sync;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lornevel.sqlite.helper.ViviDBHelper;
import com.lornevel.utils.DateUtils;
import com.lornevel.utils.PathUtils;
import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;
import com.lornevel.vivibook.ViviBookActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Restores one of the local database copies (DIRECTORY_BACKUP/vivibook.&lt;stamp&gt;, written when the
 * main screen closes after changes) over the database, then reopens it. The list shows the newest
 * copy first. The copy goes through DbExportRestore's staging file, so the same check and copy as
 * a Drive restore apply, and the main screen is refreshed as after one. Settings re-opens this
 * dialog when the storage permission (1001) is granted.
 */
public class RestoreDbDialog extends Dialog {

    private final Activity activity;
    private final ArrayList<String> names = new ArrayList<>();

    public RestoreDbDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void show() {
        if (PermissionUtils.checkWritePermission(activity, Utils.REQUEST_PERMISSION)) super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.restore_db_dialog);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        String[] files = new File(PathUtils.DIRECTORY_BACKUP).list();
        if (files != null) for (String name : files) if (name.startsWith("vivibook.")) names.add(name);
        Collections.sort(names, Collections.reverseOrder());
        ArrayList<String> dates = new ArrayList<>();
        for (String name : names) dates.add(DateUtils.formatStamp24h(name.substring(9)));

        ListView list = findViewById(R.id.restore_db_list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, dates));
        if (!names.isEmpty()) list.setItemChecked(0, true);

        TextView left = findViewById(R.id.dialog_left);
        TextView right = findViewById(R.id.dialog_right);
        left.setText(R.string.dialog_01);
        left.setOnClickListener(v -> dismiss());
        if (names.isEmpty()) {
            findViewById(R.id.dialog_message).setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            left.setVisibility(View.GONE);
            right.setText(R.string.dialog_11);
            right.setOnClickListener(v -> dismiss());
        } else {
            right.setText(R.string.backup_40);
            right.setOnClickListener(v -> {
                boolean ok = restore(names.get(list.getCheckedItemPosition()));
                Utils.ShowToast(activity, activity.getString(ok ? R.string.sync_local_done : R.string.sync_local_fail));
                dismiss();
            });
        }
    }

    /**
     * The restored diary counts as a local change (SAVE_TIME), so the next Drive sync backs it up
     * instead of replacing it with the Drive copy.
     */
    private boolean restore(String name) {
        File staging = new File(PathUtils.createDirectory(PathUtils.DIRECTORY_DATABASE), "vivibookdb");
        try {
            Files.copy(new File(PathUtils.DIRECTORY_BACKUP, name).toPath(), staging.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return false;
        }
        boolean ok = DbExportRestore.importIntoDb(activity) && DbExportRestore.restoreDb();
        staging.delete();
        if (ok) {
            Utils.savePrefs("SAVE_TIME", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
            // As after a Drive restore, the main screen, when it is there, reopens the database and
            // shows the restored entries.
            ViviBookActivity main = (ViviBookActivity) ViviBookActivity.PopActivity;
            if (main != null && !main.isFinishing()) main.RestoreUpdateViews();
            else Utils.db = ViviDBHelper.reInstance(activity);
        }
        return ok;
    }
}
