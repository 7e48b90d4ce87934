package com.calritec.uyaniktvmobillib.pageddragdropgrid;

import android.view.View;

/**
 * Feeds pages and items to PagedDragDropGrid. Items are addressed as index i within page j.
 */
public interface PagedDragDropGridAdapter
{
    /**
     * AUTOMATIC, TOP and BOTTOM are the values deleteDropZoneLocation returns.
     */
    public static final int AUTOMATIC = -1;
    public static final int TOP = 1;
    public static final int BOTTOM = 2;
    
    // called by the pagedDragDropGrid, asking for the i'th view in the j'th page
    public View view(int i, int j);
    
    // how many pages
    public int pageCount();
    
    // width of the j'th page
    public int getPageWidth(int j);
    
    // how many columns in the grid
    public int columnCount();
    
    // how many rows in the grid
    public int rowCount();
    
    // how many items will be displayed in the j'th page
    public int itemCountInPage(int j);
    
    // print the layout
    public void printLayout();
    
    // instruct grid to swap items i, j in the k'th page
    public void swapItems(int i, int j, int k);
    
    // move item i in the j'th page to the page to the left
    public void moveItemToPreviousPage(int i, int j);
    
    // move item i in the j'th page to the page to the right
    public void moveItemToNextPage(int i, int j);
    
    // whether zoom animations are disabled while switching to another page
    public boolean disableZoomAnimationsOnChangePage();
    
    // whether to show a deletion drop zone
	public boolean showRemoveDropZone();
	public int deleteDropZoneLocation();
	/**
	 * Removes item i from page j.
	 */
	public void deleteItem(int i, int j);
	/**
	 * Here the page comes first, unlike the item-then-page order of the other methods.
	 */
	public Object getItemAt(int page, int i);
}
