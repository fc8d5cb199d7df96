/*
 * A RecyclerView that clears its adapter whenever it is detached from its window; the three
 * constructors only pass their arguments through.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Swapping in a null adapter with true removes and recycles the views currently laid out.
		swapAdapter(null, true);
	}
}
