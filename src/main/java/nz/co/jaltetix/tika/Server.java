/*
 * Supplies the base address that Photo and Result build their API URLs from.
 */
package nz.co.jaltetix.tika;

public class Server {

	/* The setting tika.server points the app at another API, such as the stub on this machine */
	public static final String SERVER_ADDRESS = System.getProperty("tika.server", "http://api.example"); 

}
