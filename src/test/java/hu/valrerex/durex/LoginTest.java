/*
 * Covers login, the first and later profile saves and session recovery, checking both the screen
 * shown and the user the server holds for the app's session token.
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginTest extends AppTest {

	@Test
	public void loginOfNewUserShowsProfileWithServerValuesAndSendsPushId() {
		login();
		assertTrue(visible(R.id.profileScreen));
		assertFalse(visible(R.id.loginScreen));
		assertFalse(visible(R.id.matchScreen));
		StubServer.User user = me();
		assertEquals("", text(R.id.profileUser));
		assertEquals("", text(R.id.profileAge));
		// A new user starts with the boy button chosen.
		assertNotNull(v(R.id.boySelBtn).getBackground());
		String pushId = gcmFunctions.getRegistrationId(activity);
		// The stored registration id is not empty and is the push id that the login sent.
		assertFalse(pushId.isEmpty());
		assertEquals(pushId, user.pushId);
		assertTrue(user.pushActive);
	}

	@Test
	public void keptLoginLogsInByItselfAndCompleteProfileOpensMatchScreen() {
		loginWithProfile("Anna", "25", true, true, false);
		String token = activity.currAccToken;
		String pushId = me().pushId;
		// After the app is ended and started again, the new activity logs in with the same token
		// and push id without a tap on the login button.
		closeApp();

		startApp();
		waitFor("login by itself", () -> visible(R.id.matchScreen));
		assertEquals(token, activity.currAccToken);
		assertEquals(pushId, me().pushId);
		// The fields are filled from the profile saved on the server.
		assertEquals("Anna", text(R.id.profileUser));
		assertEquals("25", text(R.id.profileAge));
		assertNotNull(v(R.id.girlSelBtn).getBackground());
		assertNull(v(R.id.boySelBtn).getBackground());
		assertNotNull(v(R.id.mboySelBtn).getBackground());
		assertNull(v(R.id.mgirlSelBtn).getBackground());
		assertFalse(visible(R.id.profileScreen));
	}

	@Test
	public void incompleteProfileShowsToastAndSendsNothing() {
		login();
		setText(R.id.profileUser, "Anna");
		click(R.id.saveProfileBtn);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A profilod nem teljes."));
		Toast first = ShadowToast.getLatestToast();
		click(R.id.saveProfileBtn);
		// The second save cancels the earlier toast before showing its own.
		assertTrue(shadowOf(first).isCancelled());
		settle();
		// Nothing was sent, so the server's display name is still empty.
		assertEquals("", me().displayName);
		assertTrue(visible(R.id.profileScreen));
	}

	@Test
	public void savedProfileReachesServerAndOpensMatchScreen() {
		loginWithProfile("Anna", "25", true, true, true);
		StubServer.User user = me();
		assertEquals("Anna", user.displayName);
		assertEquals(25, user.age);
		assertEquals("female", user.gender);
		// Girl plus both wanted genders is sent as genderMatch any, and the age text arrives as
		// the number 25.
		assertEquals("any", user.genderMatch);
		waitFor("match screen", () -> visible(R.id.matchScreen));
		assertEquals("Profil elmentve.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savingCompleteProfileAgainStaysOnProfile() {
		loginWithProfile("Anna", "25", true, true, true);
		waitFor("match screen", () -> visible(R.id.matchScreen));
		click(R.id.profileMenuBtn);
		setText(R.id.profileUser, "Panni");
		// Saving from the menu with an already complete profile stores it but leaves the profile
		// screen open, unlike the first save.
		click(R.id.saveProfileBtn);
		waitFor("saved", () -> me().displayName.equals("Panni"));
		assertTrue(visible(R.id.profileScreen));
		assertFalse(visible(R.id.matchScreen));
	}

	@Test
	public void sessionTimedOutRestoresSession() {
		loginWithProfile("Anna", "25", true, true, true);
		String token = activity.currAccToken;
		// The server forgets every user, so the app's next call finds its session unknown.
		emptyServerNow();
		click(R.id.chatMenuBtn);
		waitFor("login again", () -> me() != null);
		// The app logs in again with its kept token; the new user on the server has no profile, so
		// the profile screen shows.
		assertEquals(token, activity.currAccToken);
		waitFor("profile screen", () -> visible(R.id.profileScreen));
	}
}
