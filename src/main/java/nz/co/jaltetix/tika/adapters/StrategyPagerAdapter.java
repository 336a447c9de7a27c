/*
 * Pages a fixed list of StrategyFragment objects that the caller builds, in list order.
 */
package nz.co.jaltetix.tika.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import nz.co.jaltetix.tika.StrategyFragment;

public class StrategyPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Holds the caller's own list, so position maps straight to a list index. The list must hold
	 * every page before the pager asks for them.
	 */
	private List<StrategyFragment> _fragments;
	
	public StrategyPagerAdapter(FragmentManager fm, List<StrategyFragment> fragments) {
		super(fm);
		_fragments = fragments;
	}
	
	@Override
	public StrategyFragment getItem(int position) {
		return _fragments.get(position);
	}

	@Override
	public int getCount() {
		return _fragments.size();
	}
}
