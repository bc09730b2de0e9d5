/*
 * Robolectric tests of the nearby-card screen, the match list with its unread badge, the side
 * drawer and the lock that an incomplete profile puts on the screens. Each test first builds state
 * on the stub server through AppTest's call and otherUser helpers. Where distance matters, it also
 * simulates the device position before logging in. It then polls the UI with waitFor until the
 * asynchronous loads have landed. Vote and match lists of the stub server are read inside
 * synchronized (server).
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class MatchTest extends AppTest {

	/**
	 * Feeds a GPS fix stamped with the current time through the shadow LocationManager, which
	 * hands it to the app as the provider's latest location. Tests call it before logging in, so
	 * the first nearby/ request can already carry it.
	 */
	static void setPosition(double latitude, double longitude) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * Creates a user on the stub server and posts its position through nearby/ with longitude
	 * fixed at 19.0, so test users differ only in latitude. Against a device at 47.5, 19.0, a user
	 * at 47.6 is 0.1 degrees away and one at 47.9 is 0.4. Returns the new user's session id.
	 */
	static String userAt(String name, String gender, String genderMatch, double latitude) {
		String session = otherUser(name, gender, genderMatch);
		call("nearby/", "sessionId", session, "latitude", String.valueOf(latitude), "longitude", "19.0");
		return session;
	}

	String cardName() {
		return text(R.id.matchScreenName);
	}

	/**
	 * The name view holds the name followed by ", " while the age has its own view, so Bela's card
	 * reads "Bela, ".
	 */
	void waitForCard(String name) {
		waitFor("card of " + name, () -> cardName().equals(name + ", "));
	}

	@Test
	public void nearbyShowsNearestUserWhoseWishFitsBothWays() {
		// Dora and Ede sit at the device's own position, but their wishes do not fit Anna's
		// profile both ways. Of the two that fit, Bela at 0.1 degrees beats Csaba at 0.4.
		userAt("Csaba", "male", "female", 47.9);
		userAt("Bela", "male", "any", 47.6);
		userAt("Dora", "female", "male", 47.5);
		userAt("Ede", "male", "male", 47.5);
		setPosition(47.5, 19.0);
		loginWithProfile("Anna", "25", true, true, false);
		waitForCard("Bela");
		assertEquals("30 \u00e9ves", text(R.id.matchScreenAge));
		assertTrue(visible(R.id.matchScreenLikeBtn));
		assertTrue(visible(R.id.matchScreenShadow));
		assertNotNull(((android.widget.ImageView) v(R.id.matchScreenImg)).getDrawable());
		// The fix simulated before login is what the app reported, as the server's record of the
		// user shows.
		assertEquals(47.5, me().latitude, 0.0001);
	}

	@Test
	public void withNoFixZeroIsSentAndNobodyFittingShowsEmptyMessage() {
		// No setPosition here, so the app has no fix and reports 0, 0; Dora does not fit Anna,
		// which leaves the empty message and no vote buttons.
		userAt("Dora", "female", "male", 47.5);
		loginWithProfile("Anna", "25", true, true, false);
		waitFor("empty message", () -> visible(R.id.matchScreenMessage));
		assertEquals(0.0, me().latitude, 0.0);
		assertEquals(0.0, me().longitude, 0.0);
		assertFalse(visible(R.id.matchScreenLikeBtn));
	}

	@Test
	public void likeAndDislikeVoteForShownCardAndEmptyQueueFetchesAgain() {
		// Bela (0.1 degrees away) comes first in the queue, Csaba (0.4) second.
		String bela = userAt("Bela", "male", "female", 47.6);
		String csaba = userAt("Csaba", "male", "female", 47.9);
		setPosition(47.5, 19.0);
		loginWithProfile("Anna", "25", true, true, false);
		waitForCard("Bela");
		// Bela votes yes on Anna before she likes him, so her like completes the only match; this
		// call is vote 0 on the server.
		call("match/", "sessionId", bela, "userId", String.valueOf(me().id), "match", "yes");
		click(R.id.matchScreenLikeBtn);
		waitForCard("Csaba");
		// Dani is created only after the first fetch, so his card can appear only if the emptied
		// queue triggers a new nearby/ request.
		String dani = userAt("Dani", "male", "female", 48.0);
		click(R.id.matchScreenDislikeBtn);
		waitForCard("Dani");
		click(R.id.matchScreenDislikeBtn);
		// The refetch after Dani finds nobody new, and the app says so in a toast instead of a
		// card.
		waitFor("nobody new", () -> "Nincs a k\u00f6zeledben t\u00f6bb megfelel\u0151 partner.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(visible(R.id.matchScreenLikeBtn));
		synchronized (server) {
			// Votes in order: Bela's yes on Anna, Anna's like of Bela, her dislike of Csaba, her
			// dislike of Dani; hence index 2 is Csaba and index 3 is Dani.
			assertEquals(4, server.votes.size());
			StubServer.Vote no = server.votes.get(2);
			assertEquals(userId(csaba), no.toUserId);
			assertFalse(no.yes);
			assertEquals(userId(dani), server.votes.get(3).toUserId);
			assertEquals(1, server.matches.size());
		}
	}

	@Test
	public void cardWithNoPictureIsShownAndVotedOn() throws Exception {
		userAt("Bela", "male", "female", 47.6);
		// Csaba is a man who wants men, so nearby/ does not offer him to Anna; he is put into the
		// card queue by hand instead.
		String csaba = otherUser("Csaba", "male", "male");
		setPosition(47.5, 19.0);
		loginWithProfile("Anna", "25", true, true, false);
		waitForCard("Bela");
		// Appends an entry with an empty pictures array straight to the activity's queue behind
		// Bela, so liking Bela brings up a card that has no image.
		activity.nerbyJArray.put(new JSONObject().put("id", userId(csaba)).put("displayName", "Csaba").put("age", 30).put("pictures", new JSONArray()));
		click(R.id.matchScreenLikeBtn);
		waitForCard("Csaba");
		click(R.id.matchScreenDislikeBtn);
		// Lets the dislike request finish before the votes are read; index 0 is the like on Bela,
		// index 1 the dislike of Csaba.
		settle();
		synchronized (server) {
			assertEquals(userId(csaba), server.votes.get(1).toUserId);
		}
	}

	@Test
	public void matchListShowsRowsBadgeAndEveryPageOnce() {
		loginWithProfile("Anna", "25", true, true, false);
		String mySession = activity.currAccToken;
		for (int i = 0; i < 17; i++) {
			String other = otherUser("Partner" + i, "male", "female");
			call("match/", "sessionId", other, "userId", String.valueOf(me().id), "match", "yes");
			// Both sides vote yes, so each of the 17 partners ends with a match with Anna.
			call("match/", "sessionId", mySession, "userId", String.valueOf(userId(other)), "match", "yes");
			// Partner15 gets two unread messages from the partner's side and Partner16 one sent by
			// Anna, which puts both ahead of the matches without messages.
			if (i == 15) {
				// The partner's newest match is the one just made with Anna.
				String matchId = matchId(other);
				call("message/", "sessionId", other, "matchId", matchId, "text", "Szia");
				call("message/", "sessionId", other, "matchId", matchId, "text", "Itt vagy?");
			}
			if (i == 16)
				call("message/", "sessionId", mySession, "matchId", matchId(other), "text", "Hell\u00f3");
		}
		click(R.id.chatMenuBtn);
		ListView list = v(R.id.matchList);
		// 17 rows with the progress bar gone means every page of the list has arrived; the
		// distinct chat ids below prove that no page was added twice.
		waitFor("all pages", () -> list.getAdapter().getCount() == 17 && !visible(R.id.matchListScreenProg));
		assertTrue(visible(R.id.matchListScreen));
		matchListAdapter adapter = (matchListAdapter) list.getAdapter();
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < 17; i++)
			ids.add(adapter.getChatId(i));
		assertEquals(17, ids.size());

		// Row 0 is Partner16, whose last message is Anna's own and so carries the "Én: " prefix.
		// Row 1 has the newer unread message and a count of 2. Row 2 has no messages, so it shows
		// the mutual-like text and a date in yyyy/MM/dd - HH:mm form.
		View own = row(list, 0);
		assertEquals("Partner16", rowText(own, R.id.profileName));
		assertNotNull(((android.widget.ImageView) own.findViewById(R.id.profileImg)).getDrawable());
		assertEquals("\u00c9n: Hell\u00f3", rowText(own, R.id.infoText));
		View other = row(list, 1);
		assertEquals("Itt vagy?", rowText(other, R.id.infoText));
		assertEquals("2", rowText(other, R.id.messageCnt));
		assertEquals(View.VISIBLE, other.findViewById(R.id.messageCnt).getVisibility());
		View fresh = row(list, 2);
		assertEquals("K\u00f6lcs\u00f6n\u00f6sen tetszetek egym\u00e1snak.", rowText(fresh, R.id.infoText));
		assertTrue(rowText(fresh, R.id.lastMessageDate).matches("\\d{4}/\\d\\d/\\d\\d - \\d\\d:\\d\\d"));
		// Binds row 2 into row 1's recycled view, whose count was visible, to show that the
		// adapter hides the count again rather than keeping the old state.
		assertEquals(View.GONE, list.getAdapter().getView(2, other, list).findViewById(R.id.messageCnt).getVisibility());
		// 2 unread messages and the 16 matches that Anna has not opened yet.
		assertEquals("18", text(R.id.unreadMsgCnt));
		assertTrue(visible(R.id.unreadMsgCnt));
	}

	@Test
	public void emptyMatchListShowsItsMessageAndHidesBadge() {
		loginWithProfile("Anna", "25", true, true, false);
		click(R.id.chatMenuBtn);
		waitFor("list", () -> visible(R.id.matchListScreenMessage));
		assertFalse(visible(R.id.unreadMsgCnt));
	}

	@Test
	public void listReloadsEvery20SecondsUntilSessionCloses() {
		loginWithProfile("Anna", "25", true, true, false);
		click(R.id.chatMenuBtn);
		ListView list = v(R.id.matchList);
		waitFor("empty list", () -> visible(R.id.matchListScreenMessage));
		String other = otherUser("Bela", "male", "female");
		call("match/", "sessionId", other, "userId", String.valueOf(me().id), "match", "yes");
		call("match/", "sessionId", activity.currAccToken, "userId", String.valueOf(userId(other)), "match", "yes");
		// The match is made after the list loaded empty; advancing the main looper by 20 seconds
		// runs the periodic updater, which must pick the match up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor("reload", () -> list.getAdapter().getCount() == 1);

		click(R.id.logoutBtn);
		waitFor("login screen", () -> visible(R.id.loginBtn));
		// After logout the updater must no longer be queued on its handler.
		assertFalse(activity.dataUpdaterHandler.hasCallbacks(activity.mDataUpdater));
	}

	@Test
	public void menuOpensDrawerAndEachButtonItsScreen() {
		loginWithProfile("Anna", "25", true, true, false);
		DrawerLayout drawer = v(R.id.drawerLayout);
		// Pairs of a menu button and the screen it must show; the loop checks each pair in turn
		// and ends on the match screen.
		int[][] screens = {{R.id.chatMenuBtn, R.id.matchListScreen}, {R.id.tipsMenuBtn, R.id.tipsScreen},
				{R.id.profileMenuBtn, R.id.profileScreen}, {R.id.siteMenuBtn, R.id.siteScreen}, {R.id.matchMenuBtn, R.id.matchScreen}};
		for (int[] screen : screens) {
			click(R.id.menuBtn);
			// drawn() comes first, so each poll draws a frame and the drawer's slide advances
			// before its state is read.
			waitFor("drawer open", () -> drawn() && drawer.isDrawerOpen(v(R.id.leftDrawer)));
			click(screen[0]);
			waitFor("drawer closed", () -> drawn() && !drawer.isDrawerVisible(v(R.id.leftDrawer)));
			assertTrue(visible(screen[1]));
			for (int[] o : screens)
				assertEquals(o == screen, visible(o[1]));
		}
	}

	/** Draws a frame, as the screen would: the drawer slides in draw passes. */
	boolean drawn() {
		View decor = activity.getWindow().getDecorView();
		// The bitmap is sized from the decor view, and the method always returns true, so drawn()
		// only adds a draw pass to a condition and never decides it.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		return true;
	}

	@Test
	public void incompleteProfileKeepsEveryScreenClosed() {
		// Logs in without a profile; both menu clicks are refused with the incomplete-profile
		// toast and the profile screen stays.
		login();
		click(R.id.chatMenuBtn);
		click(R.id.siteMenuBtn);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A profilod nem teljes."));
		assertFalse(visible(R.id.matchListScreen));
		assertFalse(visible(R.id.siteScreen));
		assertTrue(visible(R.id.profileScreen));
	}

	/** The id of the session's newest match. */
	static String matchId(String session) {
		// Index 0 is taken as the newest match, so the helper gives the right id only right after
		// that match was made.
		return call("matchList/", "sessionId", session).optJSONArray("matchList").optJSONObject(0).optString("id");
	}
}
