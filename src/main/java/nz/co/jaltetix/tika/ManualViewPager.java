/*
 * A ViewPager that ignores all touch, so pages change only when code calls setCurrentItem.
 */
package nz.co.jaltetix.tika;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that pages by its buttons only, swiping does nothing.
 */
public class ManualViewPager extends ViewPager {

	public ManualViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false from both touch hooks means a swipe never reaches the pager's own paging
		// logic.
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
