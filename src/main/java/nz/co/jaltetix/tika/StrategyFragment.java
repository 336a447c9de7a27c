/*
 * One pager page that shows a single strategy text with yes and no buttons. newInstance puts the
 * text and the last-page flag into the arguments, and onCreateView copies them into fields and
 * wires both buttons to onClick. Yes saves the strategy and reschedules the checkin the same way
 * as the radio finish button in StrategiesActivity. No on any page but the last asks the host to
 * page forward, and no on the last page records and sends the NO_STRATEGY_SELECTED alert.
 */
package nz.co.jaltetix.tika;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class StrategyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Filled from the arguments in onCreateView; onClick relies on them being set there.
	 */
	private String _strategy;
	private boolean _isLastStrategy;
	
	/**
	 * Argument keys shared by newInstance, onCreateView and getStrategy.
	 */
	public static final String EXTRA_STRATEGY = "EXTRA_STRATEGY";
	public static final String EXTRA_LAST_STRATEGY = "EXTRA_LAST_STRATEGY";
	
	/**
	 * Values go through setArguments, so a fragment recreated by the framework gets its text and
	 * last-page flag back.
	 */
	public static final StrategyFragment newInstance(Context context, String strategy, boolean isLastStrategy) {
		final StrategyFragment f = new StrategyFragment();
		final Bundle b = new Bundle(1);
		b.putString(EXTRA_STRATEGY, strategy);
		b.putBoolean(EXTRA_LAST_STRATEGY, isLastStrategy);
		f.setArguments(b);
		return f;
	}
	
	@Override
	public void onClick(View v) {
		// A click from any other view matches neither flag and falls through every branch with no
		// effect.
		final boolean yes = v.getId() == R.id.fragment_strategy_button_yes;
		final boolean no = v.getId() == R.id.fragment_strategy_button_no;
 		
		if(yes) {
			// Tell the Result to save the strategy
			Result.update(v.getContext(), "strategy", _strategy);
			Result.ship(v.getContext());
			
			// The checkin name comes from the host activity's intent, and the trigger is the
			// repeat time in minutes from now, as in the radio path.
			String checkin = getActivity().getIntent().getStringExtra("EXTRA_CHECKIN");
			final Plan plan = new Plan();
			long trigger = System.currentTimeMillis() + (plan.getCheckinRepeatTime(getActivity()) * 60000);
			plan.setCheckinManually(getActivity(), checkin, trigger, true);
			getActivity().finish();
			
		} else if(no && !_isLastStrategy) {
			((StrategiesActivity)getActivity()).nextFragment();
		} else if(no && _isLastStrategy) {
			final Plan plan = new Plan();
			// Record in the Result that none of the strategies were relevant.
			Result.update(v.getContext(), "comment", plan.getAlertMessage(v.getContext(), Alerts.NO_STRATEGY_SELECTED));
			Result.ship(v.getContext());
			Alerts.sendAlert(v.getContext(), Alerts.NO_STRATEGY_SELECTED);
			
			getActivity().finish();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_strategy, container, false);

		_strategy = getArguments().getString(EXTRA_STRATEGY);
		_isLastStrategy = getArguments().getBoolean(EXTRA_LAST_STRATEGY);
		
		final TextView strategyTextView = (TextView) v.findViewById(R.id.fragment_strategy_text);
		strategyTextView.setText(_strategy);
		
		Button yesButton = (Button)v.findViewById(R.id.fragment_strategy_button_yes);
		yesButton.setOnClickListener(this);
		final Button noButton = (Button)v.findViewById(R.id.fragment_strategy_button_no);
		noButton.setOnClickListener(this);
		
		return v;
	}
	
	/**
	 * Reads the text from the arguments, so it works even before onCreateView has set _strategy.
	 */
	public String getStrategy() {
		return getArguments().getString(EXTRA_STRATEGY);
	}
}
