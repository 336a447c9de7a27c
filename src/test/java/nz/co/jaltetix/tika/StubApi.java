/*
 * Runs the API stub as a separate Java process for the whole JVM and gives tests ways to reach it.
 * start() finds a free port, launches the stub source with its user list and a storage folder, and
 * waits until it accepts connections. Only then does it set the tika.server and tika.stub.folder
 * properties. A later call sees the folder property and returns at once, so every test class
 * shares one stub. received reads back what the stub stored, waitForTasks lets queued work finish,
 * and login drives the login screen.
 */
package nz.co.jaltetix.tika;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts stubs/ApiStub.java once for the test run, on a free loopback port, and points
 * Server.SERVER_ADDRESS at it. Call start() before the app's code first reads Server.
 */
class StubApi {

	static void start() throws Exception {
		if (System.getProperty("tika.stub.folder") != null) {
			return;
		}
		int port;
		// Binding to port 0 lets the OS choose a free port. The socket closes before the stub
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File folder = new File("target/stub-" + port);
		// The stub runs straight from its .java source, and its output and errors go to a log file
		// named after the port.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiStub.java",
				Integer.toString(port), "stubs/users.txt", folder.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/stub-" + port + ".log")).start();
		// The stub process is destroyed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		// Makes up to 300 tries, 100 ms apart, which is about 30 seconds, before giving up.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				// The properties are set only after a connection succeeds, so a failed start
				// leaves them unset and the next call tries again.
				System.setProperty("tika.server", "http://127.0.0.1:" + port);
				System.setProperty("tika.stub.folder", folder.getPath());
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the API stub did not start");
	}

	/* Everything the stub kept for the user, as text */
	static String received(String user) throws IOException {
		StringBuilder text = new StringBuilder();
		File[] files = new File(System.getProperty("tika.stub.folder"), user).listFiles();
		// A user with nothing stored yet has no folder, so listFiles gives null, which is treated
		// as no files.
		for (File file : files == null ? new File[0] : files) {
			// Each file appears as its name on one line, followed by its contents.
			text.append(file.getName()).append('\n').append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).append('\n');
		}
		return text.toString();
	}

	/* Delivers what is posted, waits for every AsyncTask, then runs their onPostExecute */
	static void waitForTasks() throws InterruptedException {
		// The first idle runs what is already posted to the main thread, which may start
		// AsyncTasks.
		ShadowLooper.idleMainLooper();
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this marker counts down only after every
		// task queued ahead of it has run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
		// The second idle delivers the onPostExecute calls that those tasks posted back.
		ShadowLooper.idleMainLooper();
	}

	/* Logs in on the login screen as a person would */
	static LoginActivity login(String username, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_activity_edit_username)).setText(username);
		((EditText) login.findViewById(R.id.login_activity_edit_password)).setText(password);
		((Button) login.findViewById(R.id.login_activity_button_go)).performClick();
		// Waits so the login's background work and its follow-up finish before the test goes on.
		waitForTasks();
		return login;
	}
}
