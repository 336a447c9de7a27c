package nz.co.jaltetix.tika.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import nz.co.jaltetix.tika.Base64;
import nz.co.jaltetix.tika.Plan;
import nz.co.jaltetix.tika.Server;

/**
 * Class that downloads plans from the tika API
 *
 */
public class DownloadPlanTask extends AsyncTask<String, Integer, Boolean> {

	private Context _context;
	private String _message;
	
	/**
	 * Creates the task.
	 * @param context context used to write the plan file
	 */
	public DownloadPlanTask(Context context) {
		_context = context;
	}
	
	/**
	 * Does download. Params are user name and password.
	 */
	@Override
	protected Boolean doInBackground(String... params) {
		Boolean rv = Boolean.FALSE;
		// Empty, not null, after a successful download.
		_message = "";
		
		try {
			URL url = new URL(Server.SERVER_ADDRESS + "/api/v1/plans.json");

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			
			String creds = params[0] + ":" + params[1];
			String authheaderln = Base64.encodeBytes(creds.getBytes());	
			urlConnection.setRequestProperty("Authorization", "Basic " + authheaderln);
			
			urlConnection.connect();
			
			if (200 == urlConnection.getResponseCode()) {
				// Only a 200 response reaches here; the plan goes to plan.tka.part, and replaces
				// any earlier copy in the app-private file plan.tka only once it is all read.
				FileOutputStream fos = _context.openFileOutput(Plan.PLAN_FILENAME + ".part", Context.MODE_PRIVATE);
				InputStream is = urlConnection.getInputStream();
				
				int bytesRead = 0;
				// This is -1 when the server sends no length, and progress then reports -1 as the
				// total.
				int totalRead = urlConnection.getContentLength();
				
				int ch;
				
				// Copies one byte at a time and publishes progress after each, so a 2000-byte plan
				// gives 2000 (bytesRead, total) updates.
				try {
					while ((ch = is.read()) >= 0) {
						fos.write(ch);
						++bytesRead;
						publishProgress(bytesRead, totalRead);
					}
				} finally {
					fos.close();
					is.close();
				}
				rv = _context.getFileStreamPath(Plan.PLAN_FILENAME + ".part").renameTo(_context.getFileStreamPath(Plan.PLAN_FILENAME));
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
	 * Gets the failure message if download fails.
	 * @return the failure message
	 */
	protected String getFailureMessage() {
		return _message;
	}
}
