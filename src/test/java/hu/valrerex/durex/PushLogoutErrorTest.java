/*
 * Robolectric tests of push handling, logout and the error dialogs of SmartAsyncTask. push sends
 * the GCM receive broadcast and checks that the receiver started GcmIntentService. It then runs
 * that service's onHandleIntent on the test thread, because Robolectric records started services
 * without running them. Chat setup is borrowed from a ChatTest instance whose activity and
 * controller are copied in, so both sets of helpers act on one activity. failingServer swaps the
 * stub server on port 8089 for one that answers 500, and always starts a stub server there again
 * afterwards.
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class PushLogoutErrorTest extends AppTest {
	/**
	 * Used only for its setup and chat helpers; matchedWithBela copies its activity and controller
	 * into this test.
	 */
	ChatTest chat = new ChatTest();

	/** Delivers a push as GCM would, to the receiver that the manifest registers. */
	void push(String type, String message, String id, String messageType) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// The category names the app's package, as a GCM delivery does, so the broadcast reaches
		// the receiver that filters on it.
		gcm.addCategory("hu.valrerex.durex");
		gcm.putExtra("nt", type).putExtra("message", message).putExtra("id", id);
		// message_type is left out for an ordinary message; send_error and deleted_messages are
		// the other cases tested.
		if (messageType != null)
			gcm.putExtra("message_type", messageType);
		RuntimeEnvironment.getApplication().sendBroadcast(gcm);
		// Idles the main looper so that the broadcast is delivered and the receiver has started
		// the service before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Builds and creates the service, then calls onHandleIntent directly with the started
		// intent, so the push is fully handled when push returns.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	boolean updateBroadcast() {
		// Scans every broadcast recorded during the test for the app's update action.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("hu.valrerex.durex.update".equals(i.getAction()))
				return true;
		return false;
	}

	/** Anna and Bela have a match, on the chat test's own steps. */
	void matchedWithBela() {
		chat.matchedWithBela();
		// Without these, the AppTest helpers would act on this test's own activity rather than the
		// one the chat steps set up.
		activity = chat.activity;
		controller = chat.controller;
	}

	@Test
	public void messagePushReloadsListAndTheOpenChat() {
		matchedWithBela();
		chat.belaSays("text", "Szia");
		chat.openChat(1);
		chat.belaSays("text", "Hol vagy?");
		push("message", "Bela: Hol vagy?", chat.matchId, null);
		// The open chat reloads to three entries and the list's last message changes, with no
		// notification while the activity is in front.
		waitFor("chat reload", () -> chat.chat().getAdapter().getCount() == 3);
		ListView list = v(R.id.matchList);
		waitFor("list reload", () -> "Hol vagy?".equals(((matchListAdapter) list.getAdapter()).getItem(0).optJSONObject("lastMessage").optString("message")));
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void pushWhileNotRunningPostsNotificationWhoseTapOpensMatchList() {
		loginWithProfile("Anna", "25", true, true, false);
		// Pausing puts the app in the background, where a push becomes a notification plus the
		// update broadcast.
		controller.pause();
		push("match", "\u00daj p\u00e1rod van!", "1", null);
		assertTrue(updateBroadcast());
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Durex Love Hunter", shadowOf(n).getContentTitle());
		assertEquals("\u00daj p\u00e1rod van!", shadowOf(n).getContentText());
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		// The tap intent carries update="1" and targets MainActivity; delivering it through
		// newIntent and resume must open the match list, not the match screen.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("1", tap.getStringExtra("update"));
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		controller.newIntent(tap).resume();
		waitFor("match list", () -> visible(R.id.matchListScreen) && !visible(R.id.matchListScreenProg));
		assertFalse(visible(R.id.matchScreen));
	}

	@Test
	public void otherPushTypesSendErrorsAndDeletedMessagesDoNothing() {
		loginWithProfile("Anna", "25", true, true, false);
		controller.pause();
		// A push type other than message or match, a send_error and a deleted_messages push must
		// each be dropped: no update broadcast and no notification.
		push("like", "x", "1", null);
		push("message", "x", "1", "send_error");
		push("match", "x", "1", "deleted_messages");
		assertFalse(updateBroadcast());
		assertEquals(0, shadowOf(notifications()).size());
		// Resumes the paused activity so that the test ends with it in front.
		controller.resume();
	}

	@Test
	public void logoutUnregistersPushClosesSessionAndEmptiesLists() {
		matchedWithBela();
		chat.belaSays("text", "Szia");
		chat.openChat(1);
		// The server record is kept so that it can be compared after the app restarts.
		StubServer.User user = me();
		click(R.id.menuBtn);
		click(R.id.profileMenuBtn);
		click(R.id.logoutBtn);
		waitFor("push off", () -> !user.pushActive);
		// Push is turned off on the server, but the stored registration id stays the one the
		// device holds.
		assertEquals(gcmFunctions.getRegistrationId(activity), user.pushId);
		assertEquals("", activity.currAccToken);
		assertTrue(visible(R.id.loginScreen));
		assertTrue(visible(R.id.loginBtn));
		assertFalse(visible(R.id.topBar));
		assertEquals(0, ((ListView) v(R.id.matchList)).getAdapter().getCount());
		assertEquals(1, ((ListView) v(R.id.chatList)).getAdapter().getCount());
		// After the restart there is no token, because the stub Session forgets the open session
		// on closeAndClearTokenInformation. tapLogin then signs in with the account token the stub
		// keeps. The server hands back the very same user, with push switched on again.
		closeApp();
		startApp();
		settle();
		assertTrue(visible(R.id.loginScreen));
		assertFalse(visible(R.id.topBar));
		assertEquals("", activity.currAccToken);
		tapLogin();
		settle();
		assertSame(user, me());
		assertTrue(visible(R.id.matchScreen));
		assertTrue(user.pushActive);
		assertEquals("Anna", text(R.id.profileUser));
		assertEquals(gcmFunctions.getRegistrationId(activity), user.pushId);
	}

	/** Puts a server that answers 500 where serverUrl points, counting the calls. */
	AtomicInteger failingServer(Runnable run) throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// The stub server is stopped to free port 8089; the failing server binds the same port, so
		// the app's server URL needs no change.
		server.stop();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		failing.createContext("/", exchange -> {
			calls.incrementAndGet();
			// A length of -1 sends the 500 with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			run.run();
		} finally {
			failing.stop(0);
			server = StubServer.start(8089);
		}
		return calls;
	}

	@Test
	public void failedCallIsTriedTwiceMoreThenDialogRetries() throws Exception {
		loginWithProfile("Anna", "25", true, true, false);
		AtomicInteger[] calls = new AtomicInteger[1];
		calls[0] = failingServer(() -> {
			click(R.id.chatMenuBtn);
			// Polls until the failed call has used up its automatic tries and the error dialog is
			// up.
			waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Kommunik\u00e1ci\u00f3s hiba.", shadowOf(dialog).getMessage());
			assertEquals("M\u00e9gsem", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			assertEquals("\u00dajra", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
			// The positive button starts another round of tries; a new latest dialog means that
			// round has failed too.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor("call again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		});
		// Three tries, then three more after Újra.
		assertEquals(6, calls[0].get());
	}

	@Test
	public void withoutNetworkTheDialogShowsAtOnce() throws Exception {
		loginWithProfile("Anna", "25", true, true, false);
		AtomicInteger calls = failingServer(() -> {
			// With no active network the no-connection dialog shows, and the counter records one
			// request where the failing network above gave three.
			shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			click(R.id.chatMenuBtn);
			waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Nincs internetkapcsolat.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		});
		assertEquals(1, calls.get());
	}

	@Test
	public void progressDialogOfASaveClosesAfterARetryAndWhenTheAppCloses() {
		loginWithProfile("Anna", "25", true, true, false);
		click(R.id.profileMenuBtn);
		// The first call fails with SESSION_TIMED_OUT, before or after the dialog shows; the retry
		// saves.
		for (boolean slow : new boolean[] {false, true}) {
			emptyServerNow();
			setText(R.id.profileUser, "Anna");
			setText(R.id.profileAge, "25");
			synchronized (server) {
				// In the slow pass, the click and a one-second idle happen while the test holds
				// server's monitor, so the progress dialog has time to show before the failing
				// answer.
				click(R.id.saveProfileBtn);
				if (slow)
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			// me() can be null after emptyServerNow until the retry has saved the profile.
			waitFor("saved on the retry", () -> me() != null && me().displayName.equals("Anna"));
			noDialogShowsAfterAWhile();
		}
		setText(R.id.profileUser, "Panni");
		setText(R.id.profileAge, "25");
		click(R.id.saveProfileBtn);
		// Finishes the activity while the third save is still in flight; its dialog must still
		// close and the save must still reach the server.
		activity.finish();
		noDialogShowsAfterAWhile();
		assertEquals("Panni", me().displayName);
	}

	void noDialogShowsAfterAWhile() {
		// Lets pending work finish and two more seconds of main-looper time pass, then requires
		// every dialog ever shown to be dismissed.
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}

	/** A task whose result carries the given error code. */
	class Task extends SmartAsyncTask<Integer, Void, SmartAsyncTask.SmartAsyncTaskData> {
		/**
		 * Counts onRetry calls, so the test can tell whether and how often the task retried.
		 */
		int tries;

		Task() {
			super(activity, "Teszt", false, false, true, 0, null);
		}

		protected SmartAsyncTaskData doInBackground(Integer... error) {
			SmartAsyncTaskData data = new SmartAsyncTaskData();
			// The error code given to execute becomes the result's error, and the message is what
			// the dialog must show.
			data.error = error[0];
			data.costumEMessage = "Hiba t\u00f6rt\u00e9nt.";
			return data;
		}

		@Override
		public void onRetry(int retryCnt, android.app.ProgressDialog dialog) {
			tries++;
		}
	}

	@Test
	public void ownErrorCodesShowTheirDialogWithoutRetrying() {
		startApp();
		Task plain = new Task();
		// ERROR_COSTUM gives a message dialog with only Ok, and no retry.
		plain.execute(SmartAsyncTask.ERROR_COSTUM);
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hiba t\u00f6rt\u00e9nt.", shadowOf(dialog).getMessage());
		assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		Task retry = new Task();
		// ERROR_COSTUM_ALLOWRETRY adds a cancel and a retry button; clicking retry runs onRetry
		// once.
		retry.execute(SmartAsyncTask.ERROR_COSTUM_ALLOWRETRY);
		waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("M\u00e9gsem", second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("retry", () -> retry.tries == 1);
		assertEquals(0, plain.tries);
		Task net = new Task();
		// ERROR_NET retries on its own, with no dialog click.
		net.execute(SmartAsyncTask.ERROR_NET);
		waitFor("automatic retry", () -> net.tries == 1);
	}
}
