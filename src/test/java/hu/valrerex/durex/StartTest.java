/*
 * Checks that a start without login shows only the login screen and that views take their fonts
 * from asset files.
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startWithoutLoginShowsLoginScreenInAssetFonts() {
		startApp();
		assertTrue(visible(R.id.loginScreen));
		assertTrue(visible(R.id.loginBtn));
		assertFalse(visible(R.id.startScreen));
		assertFalse(visible(R.id.topBar));
		assertEquals("helvetica_thin.otf", font(R.id.loginBtn));
		assertEquals("helvetica_normal.ttf", font(R.id.chatSendBtn));
	}

	String font(int id) {
		Typeface typeface = ((TextView) v(id)).getTypeface();
		// Robolectric's shadow Typeface reports the asset path a typeface was loaded from as its
		// family name.
		return shadowOf(typeface).getFontDescription().getFamilyName();
	}
}
