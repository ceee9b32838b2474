package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the item screen, whose pages are web views.
 */
public class WebViewPager extends ViewPager {
	/**
	 * The constructor that inflation from a layout calls.
	 */
	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
