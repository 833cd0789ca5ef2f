package com.lornevel.folder.helper;

/**
 * An adapter whose items can be dragged to another place (and swiped away).
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
