/*
 * Shows the login form. On a tap it starts a DownloadPlanTask with the typed username and password
 * and shows a blocking progress dialog while the task runs. On success it stores isAuthenticated
 * and the credentials, passed through Encryption.Encrypt, in the preference file that
 * Alerts.sendAlertToAPI later reads, then finishes with RESULT_OK. On failure it stays open, shows
 * the task's failure message and sets RESULT_CANCELED.
 */
package nz.co.jaltetix.tika;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.jaltetix.tika.fonts.OpenSans;
import nz.co.jaltetix.tika.tasks.DownloadPlanTask;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText _username;
	private EditText _password;
	private Button _button;
	private ProgressDialog _progress;
	private TextView _message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);

		_username = (EditText) findViewById(R.id.login_activity_edit_username);
		_password = (EditText) findViewById(R.id.login_activity_edit_password);
		
		_button = (Button) findViewById(R.id.login_activity_button_go);
		_button.setOnClickListener(this);
		
		_message = (TextView) findViewById(R.id.login_activity_text_message);
		// The message line stays hidden until a download fails.
		_message.setVisibility(View.GONE);
		_message.setTypeface(OpenSans.getInstance(this).OpenSansLight());
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	// Back button is disabled
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	public void onClick(View v) {
		
		// Download task is inner to forward reference dialogs etc
		DownloadPlanTask download = new DownloadPlanTask(this) {
            @Override
            protected void onPreExecute() {
            	_message.setVisibility(View.GONE);
            	// The disabled button and the non-cancelable dialog keep a second tap from
            	// starting another download.
            	_button.setEnabled(false);
            	
            	_progress = new ProgressDialog(LoginActivity.this);
            	_progress.setTitle("Setting up TIKA...");
            	_progress.setMessage("This should only take a minute");
            	_progress.setCancelable(false);
            	_progress.setIndeterminate(true);
            	_progress.show();
            }

            @Override
            protected void onProgressUpdate(Integer... progress) { }

            @Override
            protected void onPostExecute(final Boolean success) {
            	_progress.dismiss();
            	_button.setEnabled(true);
            	
            	if (!success) {
            		_message.setText(getFailureMessage());
            		_message.setVisibility(View.VISIBLE);
            		// The activity stays open so the user can correct the fields and tap again.
            		LoginActivity.this.setResult(RESULT_CANCELED);
            	} else {
            		SharedPreferences sharedPref = LoginActivity.this.getSharedPreferences(LoginActivity.this.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            		SharedPreferences.Editor editor = sharedPref.edit();
            		editor.putBoolean("isAuthenticated", true);
            		
            		// The fields are read again here, when the task ends, and not taken from the
            		// values given to execute.
            		String username = _username.getText().toString();
            		String password = _password.getText().toString();
            		editor.putString("username", Encryption.Encrypt(username));
            		editor.putString("password", Encryption.Encrypt(password));
            		// commit writes synchronously, so the preferences are stored before finish
            		// runs.
            		editor.commit();

            		LoginActivity.this.setResult(RESULT_OK);
            		LoginActivity.this.finish();
            	}
            }           
        };
        // The task receives the username first and the password second.
        download.execute(new String[]{_username.getText().toString(), _password.getText().toString()});
	}
}
