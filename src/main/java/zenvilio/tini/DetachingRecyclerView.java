/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null and removes the
 * views it holds; otherwise it behaves as the platform view.
 */
package zenvilio.tini;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		// The platform's own detach handling runs first, and the adapter is cleared after it.
		super.onDetachedFromWindow();

		// release the adapter and remove all its views once detached
		swapAdapter(null, true);
	}
}
