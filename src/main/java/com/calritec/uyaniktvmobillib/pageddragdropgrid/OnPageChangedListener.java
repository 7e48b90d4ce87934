/*
 * Callback telling a listener which page a paged grid switched to.
 */
package com.calritec.uyaniktvmobillib.pageddragdropgrid;

public interface OnPageChangedListener {
    public void onPageChanged(PagedDragDropGrid grid, int pageNumber);
}
