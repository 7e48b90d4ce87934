/*
 * reload drops every child and asks the adapter for every page's views again. It runs after
 * setAdapter, after each swap and after each edge move, so the child order follows the adapter.
 * firstPosition and pageOf map a whole-list index to a page and slot for layout, drops and edge
 * moves. Touch handling is a state machine over downX, downY, downTime, downView, dragged,
 * scrolling and edge, and two runnables are posted after the long-press timeout. setAdapter must
 * come before the grid is touched, and setClickListener before a tap.
 */
package com.calritec.uyaniktvmobillib.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Shows the adapter's pages side by side, one page wide, columnCount x rowCount cells each. The
 * grid takes every touch itself: a swipe turns the page, a tap clicks the cell, a long press lifts
 * the cell and dropping it on another cell of the page swaps the two through the adapter; held at the
 * left or right edge, it moves to the page beside, which is shown, and the drag ends. Children are
 * kept in page order, so a child's index is the item's position in the whole list.
 */
public class PagedDragDropGrid extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {

    private PagedDragDropGridAdapter adapter;
    private PagedGridOnClickListener clickListener;
    private int currentPage = 0;
    /**
     * Pixels a finger may move before the move counts as a swipe, or as a drag's start.
     */
    private final int touchSlop;
    private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
    private float downX;
    private float downY;
    private long downTime;
    /**
     * Scroll offset at touch down; a swipe moves relative to it.
     */
    private int downScrollX;
    /**
     * Cell under the finger at touch down, or null over empty space. It is cleared at the
     * gesture's end and after an edge move, so nothing is lifted or clicked afterwards.
     */
    private View downView;
    /**
     * The lifted cell; it is non-null only while a drag is under way.
     */
    private View dragged;
    /**
     * True from the first move past the slop that lifted nothing, until up or cancel.
     */
    private boolean scrolling;
    // -1 or 1 while the lifted cell is at the left or right edge, else 0
    private int edge;

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // Touch up, cancel and an edge move clear downView, so a late run does nothing.
            if (downView != null) {
                lift(downView);
            }
        }
    };

    private final Runnable edgeHold = new Runnable() {
        @Override
        public void run() {
            // Example with 12 per page: child 15 is on page 1, slot 3.
            int position = indexOfChild(dragged);
            int page = pageOf(position);
            if (edge < 0) {
                adapter.moveItemToPreviousPage(position - firstPosition(page), page);
            } else {
                adapter.moveItemToNextPage(position - firstPosition(page), page);
            }
            // The rest of the gesture swipes from where the finger is now.
            downX += dragged.getTranslationX();
            // With downView null, the next move past the slop starts a swipe, and releasing gives
            // no click.
            downView = null;
            // edge is -1 or 1 here, and that page exists, because this runnable is posted only in
            // that case.
            currentPage = page + edge;
            // Restores the cell's look and clears dragged and edge, with no swap.
            drop(null);
            reload();
            // Taken after reload has scrolled to the new page, so a following swipe starts from
            // there.
            downScrollX = getScrollX();
        }
    };

    public PagedDragDropGrid(Context context) {
        this(context, null);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedDragDropGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The slop is scaled to the screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(PagedDragDropGridAdapter adapter) {
        this.adapter = adapter;
        // A new adapter starts from page 0.
        currentPage = 0;
        reload();
    }

    public void setClickListener(PagedGridOnClickListener l) {
        clickListener = l;
    }

    private void reload() {
        removeAllViews();
        for (int page = 0; page < adapter.pageCount(); page++) {
            for (int i = 0; i < adapter.itemCountInPage(page); i++) {
                View v = adapter.view(i, page);
                // Children get listeners even though the grid takes every touch; a tap reaches
                // onClick through performClick.
                v.setOnClickListener(this);
                v.setOnLongClickListener(this);
                addView(v);
            }
        }
        // Clamps the current page if the page count shrank.
        showPage(currentPage);
    }

    private int firstPosition(int page) {
        // Sums the earlier pages: with 12 per page, firstPosition(2) = 24. The loop runs once per
        // earlier page, and onLayout calls it for every child.
        int n = 0;
        for (int p = 0; p < page; p++) {
            n += adapter.itemCountInPage(p);
        }
        return n;
    }

    private int pageOf(int position) {
        int page = 0;
        // Example with 12 per page: for 13, firstPosition(1) = 12 is at most 13 and
        // firstPosition(2) = 24 is not, so the page is 1.
        while (position >= firstPosition(page + 1)) {
            page++;
        }
        return page;
    }

    private void showPage(int page) {
        // Clamp: with no pages, min gives -1 and max brings it back to 0.
        currentPage = Math.max(0, Math.min(page, adapter.pageCount() - 1));
        scrollTo(currentPage * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (adapter == null) {
            return;
        }
        // Cells get exact sizes, and the remainder pixels stay empty: a width of 1080 over 3
        // columns gives 360.
        int cellWidth = MeasureSpec.makeMeasureSpec(width / adapter.columnCount(), MeasureSpec.EXACTLY);
        int cellHeight = MeasureSpec.makeMeasureSpec(height / adapter.rowCount(), MeasureSpec.EXACTLY);
        for (int c = 0; c < getChildCount(); c++) {
            getChildAt(c).measure(cellWidth, cellHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (adapter == null) {
            return;
        }
        int width = r - l;
        int columns = adapter.columnCount();
        int cellWidth = width / columns;
        int cellHeight = (b - t) / adapter.rowCount();
        for (int c = 0; c < getChildCount(); c++) {
            int page = pageOf(c);
            int i = c - firstPosition(page);
            // Each page is offset by one grid width. In portrait, child 14 is page 1, slot 2: left
            // = width + 2 * cellWidth, top 0. Slot 5 would be column 2, row 1.
            int left = page * width + (i % columns) * cellWidth;
            int top = (i / columns) * cellHeight;
            getChildAt(c).layout(left, top, left + cellWidth, top + cellHeight);
        }
        // During a swipe the scroll follows the finger. Otherwise a re-layout, such as after a
        // width change, snaps back to the current page.
        if (!scrolling) {
            showPage(currentPage);
        }
    }

    private View cellAt(float x, float y) {
        // x is in view coordinates, and adding the scroll puts it in the children's bounds. y
        // needs nothing, since the grid scrolls only sideways. Layout bounds ignore a lifted
        // cell's translation.
        int cx = (int) x + getScrollX();
        for (int c = 0; c < getChildCount(); c++) {
            View v = getChildAt(c);
            if (cx >= v.getLeft() && cx < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                return v;
            }
        }
        return null;
    }

    private void lift(View v) {
        // Stops a pending long press from lifting the cell a second time.
        removeCallbacks(longPress);
        dragged = v;
        v.setScaleX(1.2f);
        v.setScaleY(1.2f);
        v.setAlpha(0.8f);
        v.setTranslationZ(8);
        // Keeps a parent from taking over the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void drop(View target) {
        // Cancels any pending edge move.
        removeCallbacks(edgeHold);
        edge = 0;
        View v = dragged;
        dragged = null;
        v.setScaleX(1f);
        v.setScaleY(1f);
        v.setAlpha(1f);
        v.setTranslationX(0);
        v.setTranslationY(0);
        v.setTranslationZ(0);
        // A drop on the cell itself or on empty space swaps nothing.
        if (target != null && target != v) {
            // Both slots are counted from the start of the dragged cell's page.
            int page = pageOf(indexOfChild(v));
            int first = firstPosition(page);
            adapter.swapItems(indexOfChild(v) - first, indexOfChild(target) - first, page);
            reload();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event comes to onTouchEvent, so children never handle touches themselves.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downTime = ev.getEventTime();
                downScrollX = getScrollX();
                downView = cellAt(x, y);
                if (downView != null) {
                    // longPress lifts the cell if the finger is still down after the timeout and
                    // no swipe has started.
                    postDelayed(longPress, longPressTimeout);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged == null && !scrolling
                        && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    // A finger that stayed put for the long-press time lifts the cell even when
                    // the delayed check has not run yet.
                    if (downView != null && ev.getEventTime() - downTime >= longPressTimeout) {
                        lift(downView);
                    } else {
                        removeCallbacks(longPress);
                        scrolling = true;
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragged != null) {
                    dragged.setTranslationX(x - downX);
                    dragged.setTranslationY(y - downY);
                    // Each edge zone is a tenth of the width: at 1080, x < 108 is left and x >=
                    // 972 is right.
                    int side = x < getWidth() / 10 ? -1 : x >= getWidth() - getWidth() / 10 ? 1 : 0;
                    if (side != edge) {
                        removeCallbacks(edgeHold);
                        edge = side;
                        // An edge move is scheduled only if the page beside exists. Leaving or
                        // changing the zone cancels it.
                        int page = pageOf(indexOfChild(dragged)) + side;
                        if (side != 0 && page >= 0 && page < adapter.pageCount()) {
                            postDelayed(edgeHold, longPressTimeout);
                        }
                    }
                } else if (scrolling) {
                    // The last page's offset: 3 pages at a width of 1080 give 2160.
                    int maxScroll = Math.max(0, (adapter.pageCount() - 1) * getWidth());
                    // A finger moving left (negative dx) scrolls toward later pages.
                    scrollTo(Math.max(0, Math.min(maxScroll, downScrollX - (int) (x - downX))), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragged != null) {
                    drop(cellAt(x, y));
                } else if (scrolling) {
                    float dx = x - downX;
                    // Past a quarter page, or a quick flick, turns the page.
                    boolean turn = Math.abs(dx) > getWidth() / 4
                            || (ev.getEventTime() - downTime < 250 && Math.abs(dx) > 3 * touchSlop);
                    scrolling = false;
                    // A negative dx turns to the next page. showPage clamps the result, so the
                    // first and last pages stay put.
                    showPage(turn ? currentPage + (dx < 0 ? 1 : -1) : currentPage);
                } else if (downView != null && ev.getEventTime() - downTime < longPressTimeout) {
                    // A tap needs no drag or swipe and a release before the long-press timeout.
                    // performClick reaches onClick below.
                    downView.performClick();
                }
                downView = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragged != null) {
                    // A cancelled drag puts the cell back with no swap.
                    drop(null);
                }
                scrolling = false;
                showPage(currentPage);
                downView = null;
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The child index is the item's position in the whole list. clickListener must be set.
        clickListener.onClickGridItem(indexOfChild(v));
    }

    @Override
    public boolean onLongClick(View v) {
        // Lifts the cell at once, without the touch timing checks.
        lift(v);
        return true;
    }
}
