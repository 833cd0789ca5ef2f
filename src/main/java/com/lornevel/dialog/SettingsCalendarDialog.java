/*
 * boxes and ids are parallel lists filled row by row from the calendar query, so box i stands for
 * calendar ids.get(i). The OK handler is wired before the permission check, so it still works when
 * onCreate returns early. It writes the pref only when listed shows the query loop ran to its end,
 * keeping the old value when access is missing or the query threw.
 */
package com.lornevel.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.lornevel.utils.PermissionUtils;
import com.lornevel.utils.Utils;
import com.lornevel.vivibook.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's calendars (CalendarContract), each with a box to show it in the app's calendar;
 * OK saves the checked calendar ids, joined by "_", in pref DeviceCalendarList. Without calendar
 * access it says so and asks for it.
 */
public class SettingsCalendarDialog extends Dialog {

    private final ArrayList<CheckBox> boxes = new ArrayList<>();
    private final ArrayList<Long> ids = new ArrayList<>();
    private boolean listed;

    private final Context context;

    public SettingsCalendarDialog(Context context) {
        super(context, R.style.Dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_settings_list);
        ((TextView) findViewById(R.id.list_title)).setText(R.string.core_device_calendars);
        TextView empty = findViewById(R.id.list_empty);
        findViewById(R.id.list_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.list_ok).setOnClickListener(v -> {
            StringBuilder checked = new StringBuilder();
            for (int i = 0; i < boxes.size(); i++) {
                // Ids of the checked boxes are joined with "_", e.g. ids 3 and 7 checked give
                // "3_7"; none checked gives an empty string.
                if (boxes.get(i).isChecked()) checked.append(checked.length() == 0 ? "" : "_").append(ids.get(i));
            }
            if (listed) Utils.savePrefs("DeviceCalendarList", checked.toString());
            dismiss();
        });

        if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_CALENDAR)) {
            empty.setText(R.string.core_calendar_permission);
            if (context instanceof Activity) {
                // Request code 1010 goes to the activity's permission result callback; this dialog
                // keeps showing the message and lists nothing.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CALENDAR}, 1010);
            }
            return;
        }
        // An empty pref splits to a single empty string, which matches no id, so all boxes start
        // unchecked.
        List<String> saved = Arrays.asList(Utils.pref.getString("DeviceCalendarList", "").split("_"));
        LinearLayout container = findViewById(R.id.list_container);
        // Read by position below: 0 is the id, 1 the display name, 2 the account name and 3 the
        // colour. Rows are sorted by account, then by name.
        String[] columns = {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_COLOR};
        try (Cursor c = getContext().getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, columns, null, null,
                CalendarContract.Calendars.ACCOUNT_NAME + ", " + CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                CheckBox box = new CheckBox(getContext());
                box.setText(c.getString(1) + "\n" + c.getString(2));
                // Sets the alpha byte to opaque, e.g. 0x00FF0000 becomes 0xFFFF0000, so a stored
                // colour without alpha still shows.
                box.setButtonTintList(ColorStateList.valueOf(c.getInt(3) | 0xFF000000));
                box.setChecked(saved.contains(String.valueOf(c.getLong(0))));
                container.addView(box);
                boxes.add(box);
                ids.add(c.getLong(0));
            }
            // Also reached when the cursor is null: nothing is listed, and OK then saves an empty
            // string.
            listed = true;
        } catch (RuntimeException ignored) {
        }
        // This covers no calendars, a null cursor and a failed query alike.
        if (boxes.isEmpty()) empty.setText(R.string.core_no_calendars);
    }
}
