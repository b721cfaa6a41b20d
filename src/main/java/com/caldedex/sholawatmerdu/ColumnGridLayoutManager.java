/*
 * Grid layout manager that, once attached to a RecyclerView, raises its column count so that each
 * column's width comes close to a reference width divided by the requested count. The attached
 * view is held weakly and cleared on detach. If the view has not been measured yet, a one-shot
 * global layout listener redoes the computation after layout. Every computation starts from the
 * constructor's span count, so counts set later are never fed back in.
 */
package com.caldedex.sholawatmerdu;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  protected WeakReference<RecyclerView> attachedView;
  /**
   * Mirrors the last value passed to setSpanCount.
   */
  protected int spanCount;
  // the span count asked for, which every computation starts from
  private final int requestedSpanCount;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    requestedSpanCount = spanCount;
    // Starts empty so computeSpanCount returns the requested count until onAttachedToWindow stores
    // a view.
    attachedView = new WeakReference<RecyclerView>(null);
  }

  protected final class SpanCountUpdater implements
    ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // The listener removes itself first so each registration runs only once; releases before
      // Jelly Bean only have the older removal method.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(
        computeSpanCount(requestedSpanCount));
    }
  }

  // picks the span count whose item width comes closest to the reference width per column
  protected final int computeSpanCount(int spanCount) {
      RecyclerView rv = attachedView.get();
      if (rv==null) {
        return spanCount;
      } else if (rv.getWidth() == 0) {
      // A width of 0 means no layout has happened yet, so the requested count is used for now and
      // the listener sets the real one after layout.
      rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
      return spanCount;
    }

    Context context = rv.getContext();
    if (!ScreenHelper.useAdaptiveColumns(context)) {
      return spanCount;
    }

    int screenWidth = rv.getWidth();
    int initialSpanCount = spanCount;
    int targetWidth = ScreenHelper.getReferenceWidth(context) / initialSpanCount;

    int bestSpanCount = initialSpanCount;
    int minDiff = Integer.MAX_VALUE;
    int prevDiff = Integer.MAX_VALUE;

    // Tries at most nine counts, from the requested one up to eight more, so the result is never
    // below the requested count. Example: reference 1080 and requested 2 give a target of 540; on
    // a 1600-wide view, 2 gives 800 (diff 260), 3 gives 533 (diff 7), 4 gives 400 (diff 140), and
    // the loop stops there, returning 3.
    for (int i=0; i<9; i++) {
      spanCount = initialSpanCount + i;
      int itemWidth = screenWidth / spanCount;
      int diff = Math.abs(itemWidth - targetWidth);

      if (diff < minDiff) {
        minDiff = diff;
        bestSpanCount = spanCount;
      } else if (diff > prevDiff) {
        break;
      }
      prevDiff = diff;
    }

    return bestSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);

    attachedView = new WeakReference<RecyclerView>(view);
    // Recomputed on every attach, because the new view may have a different width.
    setSpanCount(computeSpanCount(requestedSpanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);

    // Clearing the reference means a later computation falls back to the requested count and does
    // not keep the old view.
    attachedView = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);

    this.spanCount = spanCount;
  }

}
