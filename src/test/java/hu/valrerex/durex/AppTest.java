/*
 * Subclasses drive MainActivity under Robolectric and check the outcome in the StubServer's maps.
 * emptyServer and closeApp bracket every test; waitFor and settle turn the app's background HTTP
 * calls into ordered steps by idling the main looper; call and otherUser let a test act as a
 * second user.
 */
package hu.valrerex.durex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Runs the app against the server stand-in, started once for the test JVM and emptied before each
 * test. Other users are made through the same HTTP calls, as a second phone would make them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String URL = "http://127.0.0.1:8089/";
	static StubServer server;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void emptyServer() throws Exception {
		// Static and started on first use, so all test classes in the JVM share one server on port
		// 8089, the port in URL.
		if (server == null)
			server = StubServer.start(8089);
		// The maps are cleared here and read in every test under the server object's lock.
		synchronized (server) {
			server.usersBySession.clear();
			server.usersById.clear();
			server.votes.clear();
			server.matches.clear();
			server.messages.clear();
		}
	}

	/** Empties the server in the middle of a test, as if it had lost every session. */
	void emptyServerNow() {
		try {
			emptyServer();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void closeApp() {
		// The app's tasks share one serial executor, and their calls wait for the main looper: none
		// may be left waiting for the next test.
		settle();
		// controller is null when a test never started the app; a test that calls closeApp itself
		// and then startApp leaves the new controller to be closed here.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/**
	 * Idles the main looper in a loop until done, since the calls run on other threads; its clock
	 * goes on as the real one does, so delayed posts run too.
	 */
	static void waitFor(String what, BooleanSupplier done) {
		// Twenty seconds of wall time, after which the test fails, naming the wait.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle runs whatever the finishing call posted, so the test sees its results on
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until no task of the app has run for a while. */
	static void settle() {
		int[] quiet = {0};
		// quiet counts consecutive polls that see no active task and drops to 0 on any busy poll;
		// five in a row, each with about 10 ms of idling and sleeping, ends the wait.
		waitFor("the app's calls to end", () -> (quiet[0] = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 ? quiet[0] + 1 : 0) >= 5);
	}

	MainActivity startApp() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the app and taps the login button; a new user lands on the profile screen. */
	MainActivity login() {
		startApp();
		tapLogin();
		return activity;
	}

	/** Taps the login button of the shown login screen and waits for the login to end. */
	void tapLogin() {
		click(R.id.loginBtn);
		waitFor("login", () -> visible(R.id.topBar) && !((Globals) activity.getApplication()).isLoginInProgress());
	}

	/** Logs in a new user and saves a complete profile through the profile screen. */
	MainActivity loginWithProfile(String name, String age, boolean girl, boolean wantsBoys, boolean wantsGirls) {
		login();
		setText(R.id.profileUser, name);
		setText(R.id.profileAge, age);
		click(girl ? R.id.girlSelBtn : R.id.boySelBtn);
		// A non-null background marks a chosen button, as the login tests read it, and a click
		// flips it, so each button is clicked only when its state differs from the wanted one.
		if ((v(R.id.mboySelBtn).getBackground() != null) != wantsBoys)
			click(R.id.mboySelBtn);
		if ((v(R.id.mgirlSelBtn).getBackground() != null) != wantsGirls)
			click(R.id.mgirlSelBtn);
		click(R.id.saveProfileBtn);
		waitFor("profile saved", () -> visible(R.id.matchScreen));
		return activity;
	}

	StubServer.User me() {
		synchronized (server) {
			// Null when the server has no user for the app's token, as after emptyServerNow.
			return server.usersBySession.get(activity.currAccToken);
		}
	}

	/** A POST of form fields to the stand-in, as the app makes it. */
	static JSONObject call(String path, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			// fields alternate name and value, and only values are URL-encoded, so ("a", "b c")
			// gives a=b+c; an odd count throws, which surfaces as the RuntimeException below.
			for (int i = 0; i < fields.length; i += 2)
				body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes("UTF-8"));
			}
			// getInputStream throws for an error status, so any failed reply fails the test.
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				in.transferTo(bytes);
				return new JSONObject(bytes.toString("UTF-8"));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Another phone's user with a complete, visible profile; gives its session id. */
	static String otherUser(String name, String gender, String genderMatch) {
		// A random UUID serves as the session id; the login creates the user, and setProfile
		// completes it with age 30 and makes it visible.
		String session = UUID.randomUUID().toString();
		call("login/", "sessionId", session, "deviceType", "android", "pushId", "", "active", "true");
		call("setProfile/", "sessionId", session, "displayName", name, "age", "30", "genderMatch", genderMatch, "gender", gender, "visible", "true");
		return session;
	}

	static int userId(String session) {
		synchronized (server) {
			return server.usersBySession.get(session).id;
		}
	}

	@SuppressWarnings("unchecked")
	<T extends View> T v(int id) {
		return (T) activity.findViewById(id);
	}

	boolean visible(int id) {
		return v(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		v(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void setText(int id, String text) {
		((TextView) v(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) v(id)).getText().toString();
	}

	static View row(ListView list, int position) {
		// A fresh view built by the adapter with nothing to reuse, not the one on screen; it
		// carries the listeners the adapter sets, so clicking it reaches the app's handlers.
		return list.getAdapter().getView(position, null, list);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
