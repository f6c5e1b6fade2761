/*
 * Implements an endless-scrolling list. When the last row comes into view, onScroll sets the
 * loading flags and calls the listener's loadData. The caller then adds items and calls
 * notifyDataSetChanged, which clears the flags and refreshes the adapter so that the next load can
 * fire. setListener and the BaseAdapter overload of setAdapter must be called before scrolling
 * reaches the end.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class LazyListView extends ListView implements android.widget.AbsListView.OnScrollListener{

	private boolean atBottom = false;
	private boolean atSecondToBottom = false;
	
	private boolean isHiding = false;
	private BaseAdapter adapter;
	
	public View footer;
	
	private int totalSize = 0;
	
	private EndlessListener listener;
	
	/**
	 * Static, so every LazyListView shares it: it is set while a load requested by a list is
	 * pending. Each list gates its own requests with loading.
	 */
	public static boolean isLoading = false;

	private boolean loading = false;

	/**
	 * Once dontFetchData clears this flag, no further loads are requested, because nothing sets it
	 * back to true.
	 */
	private boolean fetchData = true;
	
	public LazyListView(Context context) {
		super(context);
		
		this.setOnScrollListener(this);
	}
	
	public LazyListView(Context context, AttributeSet attributes) {
		super(context, attributes);
		
		this.setOnScrollListener(this);
	}

	public LazyListView(Context context, AttributeSet attributes, int i) {
		super(context, attributes, i);
		
		this.setOnScrollListener(this);
	}
	
	public void dontFetchData() {
		fetchData = false;
	}
	
	public void setLoadingView(int resId) {
		LayoutInflater inflater =  (LayoutInflater) super.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The view is inflated with no parent. If it is called twice, the field keeps only the
		// newer footer, which is the only one removeLoadingView removes.
		footer = inflater.inflate(resId, null);
		
		this.addFooterView(footer);
	}
	
	public void removeLoadingView()
	{
		Log.e("LazyListView", "Removing Loading View. ");
		if(getAdapter() != null)
			Log.e("LazyListView", "Non-null adapter! Number of items: " + getAdapter().getCount());
		else
			Log.e("LazyListView", "null adapter!");
		
		this.removeFooterView(footer);
		
		Log.e("LazyListView", "removed footer view!");
	}
	
	/**
	 * This overloads rather than overrides ListView.setAdapter(ListAdapter). A call made through a
	 * ListAdapter-typed argument skips it and leaves the stored adapter unset, which makes
	 * notifyDataSetChanged fail.
	 */
	public void setAdapter(BaseAdapter adapter) 
	{
		super.setAdapter(adapter);
		this.adapter = adapter;
	}
	
	public void setListener(EndlessListener listener) {
		this.listener = listener;
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if(this.getAdapter() == null)
			return;
		
		// Once a footer is added, ListView wraps the adapter, so this count includes the footer
		// row.
		if(getAdapter().getCount() == 0 )
			return;
		
		// For example, with first=10, visible=5 and total=15, lastItem is 15, which equals the
		// total, so a load is requested. With total=16 only atSecondToBottom is true.
		final int lastItem = firstVisibleItem + visibleItemCount;
		atBottom = (totalItemCount == lastItem);
		atSecondToBottom = (totalItemCount - 1 == lastItem);
		
		this.totalSize = totalItemCount;
		
		// Request more data once the end of the list becomes visible
		if(lastItem >= totalItemCount && !loading && fetchData)
		{
			// Setting the flag before the call stops the repeated onScroll callbacks during a load
			// from requesting again.
			loading = true;
			isLoading = true;
			// If no listener has been set, this throws a NullPointerException.
			listener.loadData();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		view.clearAnimation();
		
		// isHiding is true while any scroll is in progress and false once scrolling goes idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			if (isHiding == true) {
				isHiding = false;
			}
		} else {
			if (isHiding == false) {
				isHiding = true;
			}
		}
	}
	
	public void notifyDataSetChanged() {
		// Clearing the static flag here also clears it for any other list whose load is still
		// pending.
		loading = false;
		isLoading = false;
		this.adapter.notifyDataSetChanged();
	}
	
	// Endless list listener!
	public interface EndlessListener {
		public void loadData();
	}
}
