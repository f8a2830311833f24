/*
 * Grid layout manager that, on tablets, adjusts the column count so each cell comes close to the
 * reference width divided by the requested count, while other devices keep the requested count.
 * The count is computed when the manager is attached to a RecyclerView; if the view still has
 * width 0, a self-removing global-layout listener computes it after the first layout.
 */
package com.quatavia.ro9yachar3iyakamilabidonantirnit.ro9yachar3iyachamila;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	public ColumnGridLayoutManager(Context context, int columns) {
		super(context, columns);
		this.columns=columns;
	}

	protected final int computeSpanCount(int columns) {
		RecyclerView recyclerView=recyclerViewRef.get();
		if (recyclerView==null) {
			return columns;
		}
		else if (recyclerView.getWidth()==0) {
			// Width 0 means no layout pass yet; the requested count is used until the listener
			// recomputes with the real width.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
			return columns;
		}

		int newSpanCount=columns;
		Context context=recyclerView.getContext();
		boolean is_tablet_device=DisplayUtils.isTablet(context);
		if (is_tablet_device) {
			int rvWidth=recyclerView.getWidth();
			int desiredChildWidth=DisplayUtils.getReferenceWidth(context)/columns;
			int guessSpanCount=columns;
			int guessChildWidth;
			int delta, bestDelta=Integer.MAX_VALUE, bestSpanCount=columns;

			int iterations=9; // number of span counts to try
			int lastDelta=Integer.MAX_VALUE;
			// Tries columns up to columns+8 and stops once the gap grows; e.g. columns 2,
			// reference width 800 (target 400), view width 1200: span 2 gives 600 (gap 200), 3
			// gives 400 (gap 0), 4 gives 300 (gap 100, larger than 0), so the result is 3.
			for (int i=0; i<iterations; i++) {
				guessSpanCount=columns+i;
				guessChildWidth=rvWidth/guessSpanCount;
				delta=Math.abs(guessChildWidth-desiredChildWidth);
				if (delta<bestDelta) {
					bestDelta=delta; // better results yet, so keep going
					bestSpanCount=guessSpanCount;
				}
				else if (delta>lastDelta) {
					newSpanCount=bestSpanCount;
					break; // done looking, this guess was worse than the last one
				}
				lastDelta=delta;
			}
			newSpanCount=bestSpanCount;
		}
		else {
			newSpanCount=columns;

			recyclerView.getWidth();
		}

		return newSpanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		// Held weakly so this manager does not keep a detached view alive; onDetachedFromWindow
		// clears it.
		recyclerViewRef=new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(columns));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);

		recyclerViewRef=new WeakReference<RecyclerView>(null);
	}

	protected int					columns;
	protected WeakReference<RecyclerView> recyclerViewRef=new WeakReference<RecyclerView>(null);
	
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView=recyclerView;
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public final void onGlobalLayout() {
			// The listener removes itself first so it runs only once; removeOnGlobalLayoutListener
			// exists only from Jelly Bean on, so older versions use the deprecated call.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);		
			}
			else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columns));
		}
		
		private RecyclerView recyclerView;
	}
}
