/*
 * Holds the app's two light Open Sans typefaces, built once from asset files on the first request
 * and then shared by every caller.
 */
package nz.co.jaltetix.tika.fonts;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The app's Open Sans faces, loaded once from assets/fonts/
 */
public class OpenSans {

	private static OpenSans _instance;
	
	private Typeface _light;
	private Typeface _lightItalic;
	
	private OpenSans(Context context) {
		_light = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Light.ttf");
		_lightItalic = Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-LightItalic.ttf");
	}
	
	public static OpenSans getInstance(Context context) {
		// Only the first call's context is used to load the fonts. Any context passed on later
		// calls is ignored.
		if (_instance == null) {
			_instance = new OpenSans(context);
		}
		return _instance;
	}
	
	public Typeface OpenSansLight() {
		return _light;
	}
	
	public Typeface OpenSansLightItalic() {
		return _lightItalic;
	}
}
