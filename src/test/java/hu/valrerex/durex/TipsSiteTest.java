/*
 * Tests of the tips screen, whose mood buttons show a product tip with a buy button, and of the
 * site screen's WebView with its progress bar and back navigation.
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.text.Html;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;

public class TipsSiteTest extends AppTest {

	String loaded() {
		return shadowOf((WebView) v(R.id.siteScreenWW)).getLastLoadedUrl();
	}

	@Test
	public void moodShowsTipFromOneSetWhoseBuyButtonOpensItsPage() {
		loginWithProfile("Anna", "25", true, true, false);
		click(R.id.tipsMenuBtn);
		assertTrue(visible(R.id.tipsScreenLay));
		click(R.id.moodBtn3);
		assertTrue(visible(R.id.tipsScreenInfo));
		assertFalse(visible(R.id.tipsScreenLay));
		Resources res = activity.getResources();
		int[][] sets = {{R.array.prodText1Array, R.array.prodPic1Array, R.array.prodUrl1Array},
				{R.array.prodText2Array, R.array.prodPic2Array, R.array.prodUrl2Array},
				{R.array.prodText3Array, R.array.prodPic3Array, R.array.prodUrl3Array}};
		String shown = text(R.id.tipsScreenInfoText);
		int[] set = null;
		// Which of the three sets the tip came from is not fixed, so it is found by matching the
		// shown text against entry 2 of each text array after stripping HTML; the picture and URL
		// are then taken from entry 2 of the same set.
		for (int[] s : sets)
			if (Html.fromHtml(res.getStringArray(s[0])[2]).toString().equals(shown))
				set = s;
		String picture = res.getStringArray(set[1])[2];
		// The drawable's resource id must be the one the picture name resolves to in this package.
		assertEquals(res.getIdentifier(picture, "drawable", activity.getPackageName()), shadowOf(((ImageView) v(R.id.tipsScreenInfoImg)).getDrawable()).getCreatedFromResId());
		click(R.id.tipsScreenInfoBtn);
		assertTrue(visible(R.id.siteScreen));
		assertFalse(visible(R.id.tipsScreen));
		assertEquals(res.getStringArray(set[2])[2], loaded());
	}

	@Test
	public void webMenuLoadsSiteWithProgressUntilThePageHasFinished() {
		loginWithProfile("Anna", "25", true, true, false);
		click(R.id.siteMenuBtn);
		assertTrue(visible(R.id.siteScreen));
		String site = activity.getString(R.string.siteUrl);
		assertEquals(site, loaded());
		WebView ww = v(R.id.siteScreenWW);
		// A finished load of another URL leaves the progress bar on; only the site URL itself
		// hides it.
		shadowOf(ww).getWebViewClient().onPageFinished(ww, "about:blank");
		assertTrue(visible(R.id.siteScreenWWProg));
		shadowOf(ww).getWebViewClient().onPageFinished(ww, site);
		assertFalse(visible(R.id.siteScreenWWProg));
	}

	@Test
	public void backFromTipsPageReturnsToTipThenMoodsThenLeaves() {
		loginWithProfile("Anna", "25", true, true, false);
		click(R.id.tipsMenuBtn);
		click(R.id.moodBtn12);
		click(R.id.tipsScreenInfoBtn);
		// Back from the site page loads about:blank into the WebView and returns to the tip; the
		// next back goes to the moods, and only the third back finishes the activity.
		activity.onBackPressed();
		assertFalse(visible(R.id.siteScreen));
		assertEquals("about:blank", loaded());
		assertTrue(visible(R.id.tipsScreen));
		assertTrue(visible(R.id.tipsScreenInfo));
		activity.onBackPressed();
		assertTrue(visible(R.id.tipsScreenLay));
		assertFalse(visible(R.id.tipsScreenInfo));
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
