/*
 * Background service that schedules the plan's checkins and uploads saved files. On create it
 * reads the plan once and sets one daily repeating alarm per checkin at its HH:mm time, keeping
 * each PendingIntent so onDestroy can cancel it. A plan saved later is not scheduled until the
 * service is created again. The service also listens for the result and image ship broadcasts.
 * Each one starts a background upload that posts every .tk result and .png photo in the files
 * folder, using Basic auth built from the decrypted stored credentials. A file is deleted only
 * after a 200 reply, so failed files wait for the next broadcast.
 */
package nz.co.jaltetix.tika.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nz.co.jaltetix.tika.Base64;
import nz.co.jaltetix.tika.CheckinActivity;
import nz.co.jaltetix.tika.Encryption;
import nz.co.jaltetix.tika.Photo;
import nz.co.jaltetix.tika.Plan;
import nz.co.jaltetix.tika.R;
import nz.co.jaltetix.tika.Result;
import nz.co.jaltetix.tika.receivers.AlarmReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The uplink service. While it runs, the plan's checkins open daily at their time,
 * and shipped results and photos are uploaded to the Tika API.
 */
public class TikaService extends Service {

	/**
	 * Holds exactly the alarms that onCreate set, so onDestroy cancels these and leaves the manual
	 * checkin on request code 0 alone.
	 */
	private List<PendingIntent> _alarms;
	
	private BroadcastReceiver _shipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Upload off the main thread, one ship after the other
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					upload();
					return null;
				}
			}.execute();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Schedule each checkin of the plan daily at its "HH:mm" time
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		_alarms = new ArrayList<PendingIntent>();
		JSONArray checkins = new Plan().getPlan(this).optJSONArray("checkins");
		for (int i = 0; checkins != null && i < checkins.length(); i++) {
			JSONObject checkin = checkins.optJSONObject(i);
			// A checkin with no time is scheduled at midnight; "7:30" splits into 7 and 30.
			String[] time = checkin.optString("time", "00:00").split(":");
			
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// A time already past today moves to tomorrow. At 14:00, a 09:00 checkin first fires
			// at 09:00 the next day, while an 18:00 checkin fires today.
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			
			// Request code 0 is the manual checkin's
			PendingIntent alarm = AlarmReceiver.checkinAlarm(this, checkin.toString(), false, i + 1);
			// The alarm then fires every 24 hours from that first time.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
			_alarms.add(alarm);
		}
		
		IntentFilter filter = new IntentFilter(Result.RESULT_SHIP_BROADCAST);
		filter.addAction(CheckinActivity.CHECKIN_ACTIVITY_RESULT_SHIP_IMAGE);
		registerReceiver(_shipReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(_shipReceiver);
		
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancels each alarm this service set, so a stopped service leaves none of the plan's
		// checkins scheduled.
		for (PendingIntent alarm : _alarms) {
			alarmManager.cancel(alarm);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/*
	 * Upload every waiting result and photo. Each one the API accepts is deleted,
	 * the others wait for the next ship.
	 */
	private void upload() {
		SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
		String creds = Encryption.Decrypt(sharedPref.getString("username", "")) + ":" + Encryption.Decrypt(sharedPref.getString("password", ""));
		// The header is "Basic " followed by the Base64 of user:password, with bytes taken in the
		// platform charset.
		String authheaderln = "Basic " + Base64.encodeBytes(creds.getBytes());
		
		// Lists every file in the folder, including plan.tka. That file matches neither suffix, so
		// it keeps a null url and is skipped.
		for (File file : getFilesDir().listFiles()) {
			String url = null;
			String type = null;
			if (file.getName().endsWith(".tk")) {
				url = Result.RESULT_URL;
				type = "application/json";
			} else if (file.getName().endsWith(".png")) {
				url = Photo.PHOTO_URL + "?name=" + file.getName();
				type = "image/png";
			}
			
			// The && short-circuit means a file of unknown type is never posted, and a file is
			// deleted only when post reports success.
			if (url != null && post(url, type, authheaderln, file)) {
				file.delete();
			}
		}
	}
	
	private boolean post(String url, String type, String authheaderln, File file) {
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Authorization", authheaderln);
			urlConnection.setRequestProperty("Content-Type", type);
			
			OutputStream out = urlConnection.getOutputStream();
			FileInputStream in = new FileInputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at the end of the file, which ends the copy. Each pass writes only
			// the bytes read, up to 4096.
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			
			// Only 200 counts as accepted, so any other status, such as 201 or 500, leaves the
			// file for the next ship.
			return 200 == urlConnection.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
