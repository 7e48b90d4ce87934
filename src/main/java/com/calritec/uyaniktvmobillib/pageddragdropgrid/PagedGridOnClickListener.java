/*
 * Click listener that also receives clicks on grid items by their index.
 */
package com.calritec.uyaniktvmobillib.pageddragdropgrid;

import android.view.View;

public interface PagedGridOnClickListener extends View.OnClickListener
{
	public void onClickGridItem(int i);
}
