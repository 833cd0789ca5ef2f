/*
 * Builds one menu row by inflating the row layout into this LinearLayout and filling its icon and
 * title from the constructor arguments.
 */
package com.lornevel.lib.residemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lornevel.vivibook.R;

/** One row of the left side menu: an icon and a title. */
public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, int icon, String title) {
        super(context);
        // Attaching the inflated views to this lets the lookups below find them, so they must run
        // after inflation.
        LayoutInflater.from(context).inflate(R.layout.residemenu_item, this, true);
        ((ImageView) findViewById(R.id.residemenu_item_icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.residemenu_item_title)).setText(title);
    }
}
