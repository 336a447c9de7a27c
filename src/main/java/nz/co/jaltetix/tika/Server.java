package nz.co.jaltetix.tika;

public class Server {

	public static final String SERVER_ADDRESS = "http://api.example"; 

}
