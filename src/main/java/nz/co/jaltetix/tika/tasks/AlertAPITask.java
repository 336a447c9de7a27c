package nz.co.jaltetix.tika.tasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import nz.co.jaltetix.tika.Base64;
import nz.co.jaltetix.tika.Server;

/**
 * Class that sends alerts through the tika API
 *
 */
public class AlertAPITask extends AsyncTask<String, Integer, Boolean> {

	private String _message;
	
	/**
	 * Sends the alert. Params are user name, password, plan id, recipient and message.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean rv = Boolean.FALSE;
		
		try {
			// Recipient and message are URL-encoded as UTF-8 so spaces or '&' stay inside their
			// query values.
			URL url = new URL(Server.SERVER_ADDRESS + "/api/v1/alerts?plan_id=" + params[2] +"&recipient=" + URLEncoder.encode(params[3], "UTF-8") + "&message=" + URLEncoder.encode(params[4], "UTF-8"));

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			
			String creds = params[0] + ":" + params[1];
			// Basic auth header value is "user:password" in Base64, so "a:b" becomes "YTpi".
			String authheaderln = Base64.encodeBytes(creds.getBytes());	
			urlConnection.setRequestProperty("Authorization", "Basic " + authheaderln);
			
			urlConnection.connect();
			
			// Only status 200 counts as sent; any other code returns false with the server's
			// reason phrase.
			if (200 == urlConnection.getResponseCode()) {
				rv = Boolean.TRUE;
			}
			else {
				rv = Boolean.FALSE;
				_message = urlConnection.getResponseMessage();
			}
		}
		catch (MalformedURLException ex) {
			_message = ex.getMessage();
		}
		catch (IOException ex) {
			_message = ex.getMessage();
		}
			
		return rv;
	}
	
	/**
	 * Gets the failure message if sending fails.
	 * @return the failure message
	 */
	protected String getFailureMessage() {
		return _message;
	}
}
