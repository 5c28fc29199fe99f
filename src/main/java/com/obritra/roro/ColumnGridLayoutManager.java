package com.obritra.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

//-----------------------------------------------------------------------------
// ColumnGridLayoutManager
//-----------------------------------------------------------------------------

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * Holds the last value given to setSpanCount by a caller and is the default for recomputing.
	 */
	protected int spanCount;
	/**
	 * Weak, so the layout manager does not keep the view alive. It holds null while detached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	//-------------------------------------------------------------------------
	// ColumnGridLayoutManager.SpanCountUpdater

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		//---------------------------------------------------------------------
		// ColumnGridLayoutManager.SpanCountUpdater private members

		private RecyclerView recyclerView;

		//---------------------------------------------------------------------
		// ColumnGridLayoutManager.SpanCountUpdater implementation

		public SpanCountUpdater(RecyclerView recyclerView)
		{
			super();

			this.recyclerView=recyclerView;
		}

		/**
		 * Removes itself first so it fires only once. The older removal method is used below API
		 * 16.
		 */
		@Override
		public final void onGlobalLayout()
		{
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			else
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			// Set past this class's setSpanCount, so the computed count does not become the default.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}

	//-------------------------------------------------------------------------
	// ColumnGridLayoutManager implementation

	public ColumnGridLayoutManager(Context context,int spanCount)
	{
		super(context,spanCount);

		recyclerViewRef=new WeakReference<RecyclerView>(null);
	}

	/**
	 * Returns the default span count when detached, when the width is still 0, or when the screen
	 * is not large. defaultSpanCount must be above 0 because it divides.
	 */
	protected final int computeSpanCount(int defaultSpanCount)
	{
		RecyclerView recyclerView=recyclerViewRef.get();

		if(recyclerView==null)
			return(defaultSpanCount);

		if(recyclerView.getWidth()==0)
		{
			ViewTreeObserver observer=recyclerView.getViewTreeObserver();

			// Recompute once the view has been laid out and has a width
			observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

			return(defaultSpanCount);
		}

		Context context=recyclerView.getContext();
		int newSpanCount=defaultSpanCount;

		if(ScreenInfo.isLargeScreen(context))
		{
			int gridWidth=recyclerView.getWidth();
			// Example: reference width 1200 and default 3 give a target of 400. At grid width
			// 1800, spans 3 to 6 give widths 600, 450, 360 and 300 (diffs 200, 50, 40, 100), so 5
			// is chosen.
			int targetSpanWidth=ScreenInfo.getReferenceWidth(context)/defaultSpanCount;
			int prevDiff=Integer.MAX_VALUE;
			int minDiff=Integer.MAX_VALUE;

			// Pick the span count whose column width is closest to the target width
			for(int span=0;span<9;span++)
			{
				// Tries span counts from the default up to default+8.
				int curSpanCount=defaultSpanCount+span;
				int curSpanWidth=gridWidth/curSpanCount;
				int diff=Math.abs(curSpanWidth-targetSpanWidth);

				if(diff<minDiff)
				{
					minDiff=diff;
					newSpanCount=curSpanCount;
				}
				else
				{
					// Column width only shrinks as the span grows, so once the difference rises it
					// will not fall again.
					if(diff>prevDiff)
						break;
				}

				prevDiff=diff;
			}
		}

		return(newSpanCount);
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef=new WeakReference<RecyclerView>(recyclerView);

		// May return the default now and update later from SpanCountUpdater once the view has a
		// width. The computed count does not become the default.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView,RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView,recycler);

		// Cleared so computeSpanCount falls back to the default while detached.
		recyclerViewRef=new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		this.spanCount=spanCount;
	}
}
