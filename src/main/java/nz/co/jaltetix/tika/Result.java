/*
 * Keeps the current checkin result as JSON in the private file current.tmp. save overwrites the
 * file, update rewrites one key inside its "result" object, and ship renames the file with a
 * seconds stamp and a .tk suffix, then broadcasts RESULT_SHIP_BROADCAST. Calls must come in that
 * order, because after ship there is no current.tmp for update to change.
 */
package nz.co.jaltetix.tika;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {

	/* Name of file to hold the current temp file */
	public static final String RESULT_CURRENT_FILENAME = "current.tmp";
	
	/* Broadcast intent for the ship result */
	public static final String RESULT_SHIP_BROADCAST = "nz.co.jaltetix.tika.RESULT_SHIP_BROADCAST";
	
	/* The Tika API URL */
	public static final String RESULT_URL = Server.SERVER_ADDRESS + "/api/v1/results.json";
	
	/*
	 * Save the given result json to the temporary current result file. 
	 * Creates the file if it doesn't exist, overrides it otherwise
	 */
	public static void save(Context context, String json) {
		try {
			FileOutputStream output = context.openFileOutput(RESULT_CURRENT_FILENAME, Context.MODE_PRIVATE);
			output.write(json.getBytes());
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Update the current temporary result with update only the given value
	 */
	public static void update(Context context, String key, String value) {
		try {
			FileInputStream input = context.openFileInput(RESULT_CURRENT_FILENAME);
			
			// Read the file and get the json string from it
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();	
			String jsonString = new String(buffer, "UTF-8");
			
			// Modify the result object
			JSONObject json = new JSONObject(jsonString);
			// The stored JSON must have a "result" object. Without one, the JSONException is
			// printed and the file is left unchanged.
			JSONObject result = json.getJSONObject("result");
			// The value is stored as a string and replaces any earlier value under that key.
			result.put(key, value);
			
			// Update the full json object
			json.put("result", result);
			
			// Save it
			save(context, json.toString());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/* 
	 * Ship a result json to the server by making sure the current temp file has the right name
	 * and broadcast a result to the uplink service to upload the file and send any images.
	 */
	public static void ship(Context context) {
		// Example: 12345678 ms gives 12345, so the file becomes 12345.tk.
		String name = Long.toString(System.currentTimeMillis() / 1000L); // System time seconds

		String filename = name + ".tk";
		File current = new File(context.getFilesDir(), RESULT_CURRENT_FILENAME);
		if (current.exists()) {
			File target = new File(context.getFilesDir(), filename);
			boolean success = current.renameTo(target);
			// No broadcast goes out when there is no current file or the rename fails, so a second
			// ship after one save does nothing.
			if (success) {
				Intent intent = new Intent();
				intent.setAction(RESULT_SHIP_BROADCAST);
				context.sendBroadcast(intent);
			}
		}
	}	
}
