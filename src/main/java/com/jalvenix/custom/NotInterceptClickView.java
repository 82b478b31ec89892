package com.jalvenix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jalvenix.activity.fragment.SearchFragment;

/**
 * The pull-down search's backdrop: while clickable it takes the taps meant for the screen below,
 * and a tap closes the search.
 */
public class NotInterceptClickView extends View {
	private SearchFragment fragment;

	public NotInterceptClickView(Context context) {
		super(context);
	}

	public NotInterceptClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFragment(SearchFragment fragment) {
		this.fragment = fragment;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NotInterceptClickView.this.fragment != null) {
					NotInterceptClickView.this.fragment.closeSearch();
				}
			}
		});
	}
}
