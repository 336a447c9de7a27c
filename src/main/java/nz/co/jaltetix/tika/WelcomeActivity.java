/*
 * Home screen that checks a stored isAuthenticated flag. Without the flag it starts LoginActivity
 * for a result and carries on only when that returns RESULT_OK. Once authenticated, it starts
 * TikaService and wires the check-in button to open CheckinActivity with the plan's forced
 * checkin. The menu can download the plan again with the stored credentials, stopping the service
 * during the download. It can also log out by stopping the service, clearing the preferences and
 * restarting this activity.
 */
package nz.co.jaltetix.tika;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.jaltetix.tika.fonts.OpenSans;
import nz.co.jaltetix.tika.service.TikaService;
import nz.co.jaltetix.tika.tasks.DownloadPlanTask;

public class WelcomeActivity extends ActionBarActivity {

	/**
	 * Request code that onActivityResult matches to recognise the login result.
	 */
	private static int REQUEST_CODE_LOGIN = 1000;
	
	/**
	 * Shared by onPreExecute, which creates and shows it, and onPostExecute, which dismisses it.
	 */
	private ProgressDialog _progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		
		TextView welcomeActivityText = (TextView)findViewById(R.id.welcome_activity_text);
		welcomeActivityText.setTypeface(OpenSans.getInstance(this).OpenSansLightItalic());
		
		final Button ok = (Button)findViewById(R.id.welcome_activity_ok_button);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		final SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		boolean isAuthenticated = settings.getBoolean("isAuthenticated", false);
		
		if(!isAuthenticated) {
			final Intent intent = new Intent(this, LoginActivity.class);
			// Until login returns OK, onAuthenticated hasn't run, so the service is not started
			// and the check-in button has no listener.
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		} else {
			onAuthenticated();
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Any result other than RESULT_OK, such as a cancel, leaves the screen unauthenticated,
		// with only the OK button working.
		if(requestCode == REQUEST_CODE_LOGIN) {
			if(resultCode == RESULT_OK){
				onAuthenticated();
			}
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.update_plan:
			update_plan();
			result = true;
			break;
		case R.id.logout:
			logout();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	private void logout() {
		serviceStop();
		final SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		// clear removes every key in the file, including isAuthenticated and the stored
		// credentials. commit writes synchronously, so the new WelcomeActivity started next reads
		// the cleared flag and goes to login.
		editor.clear();
		editor.commit();
		
		final Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void update_plan() {
		
		final SharedPreferences settings = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE);
		// Credentials are stored encrypted in the preference file and are decrypted here before
		// being passed to the download task.
		final String username = Encryption.Decrypt(settings.getString("username", ""));
		final String password = Encryption.Decrypt(settings.getString("password", ""));
		
		DownloadPlanTask download = new DownloadPlanTask(this){

			@Override
	        protected void onPreExecute() {
				_progress = new ProgressDialog(WelcomeActivity.this);
	            _progress.setTitle("Checking for plan updates...");
	            _progress.setMessage("This should only take a minute");
	            _progress.setCancelable(false);
	            _progress.setIndeterminate(true);
	            _progress.show();
	            serviceStop();
	        }
			
			@Override
			protected void onPostExecute(Boolean success) {
				// The service was stopped in onPreExecute and is restarted only on success; after
				// a failed download it stays stopped.
				if(success){
					serviceStart();
				}
				_progress.dismiss();
			}
		};
		
		download.execute(username, password);
		
	}
	
	/**
	 * Reached from onCreate when the flag is already set, or from onActivityResult after a
	 * successful login.
	 */
	private void onAuthenticated() {
		serviceStart();
		
		// Associate the on click event of the "Check In Now" button to a method
		final Button checkin = (Button)findViewById(R.id.welcome_activity_checkin_now_button);
		checkin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Plan plan = new Plan();
				String extra_checkin = plan.getForcedCheckin(WelcomeActivity.this);
				
				if(extra_checkin == null) {
					Toast.makeText(WelcomeActivity.this, "There are no Checkins setup", Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(WelcomeActivity.this, CheckinActivity.class);
					// Uses the same EXTRA_CHECKIN key that the strategy screens read from their
					// own intent.
					intent.putExtra("EXTRA_CHECKIN", extra_checkin);
					startActivity(intent);
				}
			}
		});
	}
	
	private void serviceStart() {
		final Intent tikaService = new Intent(this, TikaService.class);
		startService(tikaService);
	}
	
	private void serviceStop() {
		final Intent tikaService = new Intent(this, TikaService.class);
		stopService(tikaService);
	}
}
