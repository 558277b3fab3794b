/*
 * A RecyclerView that drops its adapter when it leaves the window, so the view no longer holds
 * that adapter or its item views after detaching.
 */
package com.mivorio.dev230101.app279713;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs,
        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null adapter with true removes and recycles the current item views, and it runs
        // after the superclass has finished its own detach work.
        swapAdapter(null, true);
    }
}
