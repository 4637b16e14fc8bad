/*
 * Stand-in for PagerSlidingTabStrip (com.astuetz.viewpager.extensions): a small replacement, a
 * horizontal row of tabs, one per page title of the ViewPager's adapter. A tap on a tab selects
 * its page, and a line in the indicator colour is drawn under the current tab.
 */
package com.astuetz.viewpager.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built on LinearLayout, so the row never scrolls and every tab gets an equal share of the width,
 * unlike the library's HorizontalScrollView strip.
 */
public class PagerSlidingTabStrip extends LinearLayout implements ViewPager.OnPageChangeListener {
	static final String TAG = "PagerSlidingTabStrip";

	private ViewPager mPager;
	private ViewPager.OnPageChangeListener mDelegate;
	private int mCurrent;
	private final Paint mIndicatorPaint = new Paint();
	private final int mIndicatorHeight;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mIndicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		mIndicatorPaint.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		pager.setOnPageChangeListener(this);
		mCurrent = pager.getCurrentItem();

		removeAllViews();
		// A pager without an adapter gives a NullPointerException here, where the library throws
		// IllegalStateException.
		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPager.setCurrentItem(index);
				}
			});
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		Log.i(TAG, "setViewPager: " + adapter.getCount() + " tabs, current " + mCurrent);
		updateTabs();
	}

	public void setIndicatorColor(int color) {
		mIndicatorPaint.setColor(color);
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegate = listener;
	}

	private void updateTabs() {
		for (int i = 0; i < getChildCount(); i++) {
			TextView tab = (TextView) getChildAt(i);
			tab.setTextColor(i == mCurrent ? Color.WHITE : Color.LTGRAY);
			tab.setTypeface(null, i == mCurrent ? Typeface.BOLD : Typeface.NORMAL);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = getChildAt(mCurrent);
		if (tab != null) {
			canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(), mIndicatorPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mDelegate != null) {
			mDelegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		Log.i(TAG, "onPageSelected: " + position);
		mCurrent = position;
		updateTabs();
		if (mDelegate != null) {
			mDelegate.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mDelegate != null) {
			mDelegate.onPageScrollStateChanged(state);
		}
	}
}
