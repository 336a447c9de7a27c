/*
 * Shows the plan's strategies in two ways: as pages in a pager where each page has yes/no buttons,
 * and as a radio list with a finish button. Both views are built from the "strategies" array
 * returned by Plan.getPlan, so they list the strategies in the same order. Choosing a strategy
 * records it in Result, ships it and schedules the next manual checkin one repeat time from now.
 * Finishing with nothing chosen records and sends the NO_STRATEGY_SELECTED alert instead.
 * StrategyFragment calls nextFragment to move to the next page, and the back key is blocked so the
 * screen closes only through these paths.
 */
package nz.co.jaltetix.tika;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nz.co.jaltetix.tika.adapters.StrategyPagerAdapter;
import nz.co.jaltetix.tika.fonts.OpenSans;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StrategiesActivity extends FragmentActivity {

	/**
	 * Set in onCreate and read by nextFragment, so nextFragment must not be called before onCreate
	 * has run.
	 */
	private StrategyPagerAdapter _adapter;
	private ManualViewPager _pager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_strategies_single);
		
		TextView fragment_strategies_text = (TextView)findViewById(R.id.fragment_strategies_text);
		fragment_strategies_text.setTypeface(OpenSans.getInstance(this).OpenSansLightItalic());
		
		// The same strategies, a page each with yes/no buttons
		_adapter = new StrategyPagerAdapter(getSupportFragmentManager(), createStrategyFragments());
		_pager = (ManualViewPager)findViewById(R.id.viewpager);
		_pager.setAdapter(_adapter);
		
		try {
			final Plan plan = new Plan();
			// A plan without strategies still gets the finish button
			final JSONObject json = plan.getPlan(this);
			final JSONArray strategies = json.has("strategies") ? json.getJSONArray("strategies") : new JSONArray();
			
			final RadioGroup radioGroup = (RadioGroup)findViewById(R.id.strategy_single_radio_group);
			
			for(int i=0; i<strategies.length(); i++) {
				final JSONObject strategy = strategies.getJSONObject(i);
				final RadioButton radio = new RadioButton(this);
				// optString falls back to the placeholder text when a strategy has no "words"
				// entry, so the radio still appears; choosing it saves that placeholder text as
				// the strategy.
				radio.setText(strategy.optString("words", "Ooops, I couldn't load the strategy..."));
				radio.setTypeface(OpenSans.getInstance(this).OpenSansLight());
				radio.setGravity(Gravity.TOP);
				radio.setTextSize(18);
				radioGroup.addView(radio);
			}
			
			final Button finish_button = (Button)findViewById(R.id.strategy_single_button);
			
			finish_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int id = radioGroup.getCheckedRadioButtonId();
					
					// -1 is RadioGroup's value for no selection. Finishing without a choice stores
					// the NO_STRATEGY_SELECTED alert message as the comment and sends that alert,
					// instead of a strategy.
					if (id == -1) {
						Result.update(StrategiesActivity.this, "comment", plan.getAlertMessage(StrategiesActivity.this, Alerts.NO_STRATEGY_SELECTED));
						Result.ship(StrategiesActivity.this);
						Alerts.sendAlert(StrategiesActivity.this, Alerts.NO_STRATEGY_SELECTED);
						finish();
					} else {
						// The checked id belongs to one of the radios added above, and its label
						// is the strategy text that gets saved.
						final RadioButton button = (RadioButton)radioGroup.findViewById(id);
						String strategy = button.getText().toString();
						Result.update(StrategiesActivity.this, "strategy", strategy);
						Result.ship(StrategiesActivity.this);
						
						// Names the checkin to reschedule; it is null if the launching intent has
						// no such extra.
						String checkin = getIntent().getStringExtra("EXTRA_CHECKIN");
						// The repeat time is multiplied by 60000 ms, so it is counted in minutes:
						// a repeat time of 30 puts the trigger 1,800,000 ms from now.
						long trigger = System.currentTimeMillis() + (plan.getCheckinRepeatTime(StrategiesActivity.this) * 60000);
						plan.setCheckinManually(StrategiesActivity.this, checkin, trigger, true);
						
						finish();
					}
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one StrategyFragment per strategy and marks only the final one as last, so that
	 * page's no button ends the flow instead of paging. If the plan has no "strategies" key,
	 * getJSONArray throws, the exception is caught, and an empty list is returned.
	 */
	private List<StrategyFragment> createStrategyFragments() {
		final List<StrategyFragment> fragments = new ArrayList<StrategyFragment>();
		
		try {
			final Plan plan = new Plan();
			final JSONArray strategies = plan.getPlan(this).getJSONArray("strategies");
			
			for(int i=0; i<strategies.length(); i++) {
				final JSONObject strategy = strategies.getJSONObject(i);
				final StrategyFragment fragment = StrategyFragment.newInstance(this, strategy.optString("words", "Ooops, I couldn't load the strategy..."), (i == strategies.length() - 1));
				fragments.add(fragment);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fragments;
	}
	
	/**
	 * Moves forward one page with animation and does nothing on the last page: with 3 pages at
	 * position 2, the test 3 < 3 fails.
	 */
	public void nextFragment() {
		final int pos = _pager.getCurrentItem();
		if(pos+1 < _adapter.getCount()) {
			_pager.setCurrentItem(pos+1, true);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

	  	if(keyCode == KeyEvent.KEYCODE_BACK)   {
	  		// The back button is swallowed so a strategy has to be chosen
	  		return true;
	  	}
		return super.onKeyDown(keyCode, event);
    }
}
