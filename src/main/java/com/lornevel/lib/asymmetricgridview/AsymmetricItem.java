package com.lornevel.lib.asymmetricgridview;

import android.os.Parcelable;

/**
 * An item of an AsymmetricGridView: how many columns and rows its tile spans.
 */
public interface AsymmetricItem extends Parcelable {

    int getColumnSpan();

    int getRowSpan();
}
