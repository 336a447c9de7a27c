/*
 * Holds the photos API endpoint, built on Server.SERVER_ADDRESS.
 */
package nz.co.jaltetix.tika;

public class Photo {
	
	/* The Tika API URL */
	public static final String PHOTO_URL = Server.SERVER_ADDRESS + "/api/v1/photos";

}
