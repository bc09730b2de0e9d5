/*
 * Drives the chat screen of a matched pair, with Anna on the app and Bela posting through call,
 * and checks both what the list shows and what reached the server's messages. Each test builds the
 * match with matchedWithBela, feeds Bela's messages with belaSays and opens the chat through the
 * match list; row counts include the list's extra first row.
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class ChatTest extends AppTest {
	/**
	 * The text the app sends when the position is asked for; a partner's message equal to it gets
	 * the allow row.
	 */
	static final String ASK = "Szeretn\u00e9m tudni, hogy \u00e9ppen hol vagy.";
	String bela;
	String matchId;

	void matchedWithBela() {
		// Anna is female and wants boys, Bela is male and wants a female, so each fits the other's
		// wish; both vote yes, leaving one match on the server.
		loginWithProfile("Anna", "25", true, true, false);
		bela = otherUser("Bela", "male", "female");
		call("match/", "sessionId", bela, "userId", String.valueOf(me().id), "match", "yes");
		call("match/", "sessionId", activity.currAccToken, "userId", String.valueOf(userId(bela)), "match", "yes");
		matchId = MatchTest.matchId(bela);
	}

	void belaSays(String... fields) {
		// Session and match id come first, then the given pairs, so belaSays("text", "Szia") posts
		// sessionId, bela, matchId, the match id, text, Szia.
		String[] all = new String[fields.length + 4];
		all[0] = "sessionId";
		all[1] = bela;
		all[2] = "matchId";
		all[3] = matchId;
		System.arraycopy(fields, 0, all, 4, fields.length);
		call("message/", all);
	}

	/** Opens the chat from the match list and waits for its rows. */
	void openChat(int rows) {
		click(R.id.chatMenuBtn);
		ListView list = v(R.id.matchList);
		waitFor("match list", () -> list.getAdapter().getCount() == 1 && !visible(R.id.matchListScreenProg));
		list.performItemClick(null, 0, 0);
		// rows + 1 because row 0 of the chat list is the progress row through which older pages
		// load.
		waitFor("chat rows", () -> chat().getAdapter().getCount() == rows + 1);
		assertTrue(visible(R.id.chatWindow));
	}

	ListView chat() {
		return v(R.id.chatList);
	}

	View row(int position) {
		return row(chat(), position);
	}

	String info(int position) {
		return rowText(row(position), R.id.infoText);
	}

	int sent() {
		synchronized (server) {
			return server.messages.size();
		}
	}

	StubServer.Message last() {
		synchronized (server) {
			return server.messages.get(server.messages.size() - 1);
		}
	}

	/**
	 * An all-black JPEG of the given size, encoded by ImageIO on the JVM rather than by Android.
	 */
	static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void chatWithNoMessageShowsRejectPanelWhichDeletesTheMatch() {
		matchedWithBela();
		openChat(0);
		// With no message yet, the reject panel shows in place of the ask-position button.
		assertTrue(visible(R.id.chatDismatch));
		assertFalse(visible(R.id.requestPositionBtn));
		click(R.id.chatScreenDislikeBtn);
		waitFor("list without the match", () -> visible(R.id.matchListScreenMessage));
		assertFalse(visible(R.id.chatWindow));
		synchronized (server) {
			assertTrue(server.matches.isEmpty());
		}
	}

	@Test
	public void chatShowsMessagesOldestFirstWithEachSidesRow() {
		matchedWithBela();
		belaSays("text", "Szia");
		call("message/", "sessionId", activity.currAccToken, "matchId", matchId, "text", "Hell\u00f3");
		openChat(2);
		assertFalse(visible(R.id.chatDismatch));
		assertTrue(visible(R.id.requestPositionBtn));
		View partner = row(1);
		assertEquals("Szia", info(1));
		assertEquals("Bela", rowText(partner, R.id.profileName));
		assertNotNull(partner.findViewById(R.id.posRequestLay));
		assertEquals(View.GONE, partner.findViewById(R.id.posRequestLay).getVisibility());
		assertNotNull(((ImageView) partner.findViewById(R.id.profileImg)).getDrawable());
		View own = row(2);
		assertEquals("Hell\u00f3", info(2));
		assertEquals("Anna", rowText(own, R.id.profileName));
		assertNull(own.findViewById(R.id.posRequestLay));
		assertNotNull(((ImageView) own.findViewById(R.id.profileImg)).getDrawable());
		// With the partner's square picture removed from the adapter's user data, and the progress
		// row offered as the view to reuse, rows for both sides must still be built with their
		// text.
		chatListAdapter adapter = (chatListAdapter) chat().getAdapter();
		adapter.getUserJ().remove("profilePictureSquare");
		View progress = row(0);
		assertEquals("Szia", rowText(adapter.getView(1, progress, chat()), R.id.infoText));
		assertEquals("Hell\u00f3", rowText(adapter.getView(2, progress, chat()), R.id.infoText));
	}

	@Test
	public void scrollingToTopLoadsOlderPagesUntilAShortOne() {
		matchedWithBela();
		for (int i = 1; i <= 65; i++)
			belaSays("text", "m" + i);
		openChat(30);
		// 65 messages with a first page of 30 give m36 to m65, and the last visible position of 30
		// means the list opened at its newest row.
		assertEquals("m36", info(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, chat().getLastVisiblePosition());
		AbsListView.OnScrollListener scroll = shadowOf(chat()).getOnScrollListener();
		// Each scroll to the top while idle loads the next older page; 59 and 65 messages are the
		// counts after the second and the third page, and the third, short page ends the loading.
		for (int rows : new int[] {59, 65}) {
			chat().setSelection(0);
			// Lets the new selection lay out before the idle state is reported.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			scroll.onScrollStateChanged(chat(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			waitFor(rows + " rows", () -> chat().getAdapter().getCount() == rows + 1);
		}
		assertEquals("m1", info(1));
		assertEquals("m65", info(65));
		assertEquals(View.GONE, row(0).findViewById(R.id.progressBar).getVisibility());
		chat().setSelection(0);
		// A further scroll to the top after the short page loads nothing: the count stays at 66
		// and the progress bar stays hidden.
		scroll.onScrollStateChanged(chat(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
		assertEquals(66, chat().getAdapter().getCount());
		belaSays("text", "m66");
		// Moving the looper clock 20 seconds on runs the chat's delayed poll, which adds m66 below
		// m65 and keeps the older pages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor("poll", () -> chat().getAdapter().getCount() == 67);
		assertEquals("m1", info(1));
		assertEquals("m66", info(66));
	}

	@Test
	public void textGoesWithSendButtonAndKeyboardDoneButNotEmpty() {
		matchedWithBela();
		openChat(0);
		setText(R.id.chatText, "Szia");
		click(R.id.chatSendBtn);
		waitFor("reply", () -> chat().getAdapter().getCount() == 2);
		// The first message hides the reject panel.
		assertFalse(visible(R.id.chatDismatch));
		assertEquals("Szia", last().text);
		assertEquals("", text(R.id.chatText));
		setText(R.id.chatText, "Mi \u00fajs\u00e1g?");
		((TextView) v(R.id.chatText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor("reply", () -> chat().getAdapter().getCount() == 3);
		assertEquals("Mi \u00fajs\u00e1g?", info(2));
		// An empty field sends nothing, so the server still holds two messages.
		click(R.id.chatSendBtn);
		settle();
		assertEquals(2, sent());
	}

	@Test
	public void positionIsSentAskedAndAllowedFromThePartnersAsk() {
		matchedWithBela();
		belaSays("text", ASK);
		// The position is set before the chat opens, so the allow button has a position to send.
		MatchTest.setPosition(47.5, 19.05);
		openChat(1);
		View ask = row(1);
		assertEquals(View.VISIBLE, ask.findViewById(R.id.posRequestLay).getVisibility());
		ask.findViewById(R.id.posAllowBtn).performClick();
		// sent counts all messages, Bela's ask included, so 2 means the position has gone.
		waitFor("position sent", () -> sent() == 2);
		assertEquals("location", last().type);
		assertEquals("47.5", last().latitude);
		assertEquals("19.05", last().longitude);
		waitFor("reply", () -> chat().getAdapter().getCount() == 3);
		// The ask button posts ASK as Anna, the same text that shows the allow row on the
		// partner's side.
		click(R.id.requestPositionBtn);
		waitFor("ask sent", () -> sent() == 3);
		assertEquals(ASK, last().text);
		assertEquals(me().id, last().fromUserId);
	}

	@Test
	public void noPositionGivesToast() {
		matchedWithBela();
		openChat(0);
		// No position was set here, so the app has none to send.
		click(R.id.chatPositionBtn);
		assertEquals("Az aktu\u00e1lis poz\u00edci\u00f3 nem meghat\u00e1rozhat\u00f3.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sent());
	}

	@Test
	public void cameraShotAndPickedImageAreSentAsBase64() throws Exception {
		matchedWithBela();
		openChat(0);
		// A resolvable camera activity and the MediaScanner provider let the picture button build
		// its chooser with a camera option.
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		click(R.id.chatPictureBtn);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		// mCurrentPhotoPath is the file the camera would write into; the test writes the JPEG
		// there itself before answering.
		File file = new File(activity.mCurrentPhotoPath);
		byte[] photo = jpeg(300, 200);
		Files.write(file.toPath(), photo);
		// A null data intent is read as a camera shot: the file's bytes are sent unchanged and the
		// file is then deleted.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
		waitFor("photo sent", () -> sent() == 1 && chat().getAdapter().getCount() == 2);
		assertArrayEquals(photo, last().image);
		assertFalse(file.exists());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.pImage).getVisibility());

		click(R.id.chatPictureBtn);
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Files.write(new File(activity.mCurrentPhotoPath).toPath(), photo);
		// An answer intent without data also counts as a camera shot.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
		waitFor("photo with an empty answer sent", () -> sent() == 2 && chat().getAdapter().getCount() == 3);
		assertArrayEquals(photo, last().image);

		click(R.id.chatPictureBtn);
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(40, 40)));
		// With data set, the picture comes from the content resolver instead; only its type and
		// that it is not empty are checked.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		waitFor("picked image sent", () -> sent() == 3 && chat().getAdapter().getCount() == 4);
		assertEquals("image", last().type);
		assertTrue(last().image.length > 0);
	}

	/** The device's media scanner, which Android asks when a file:// camera output is handed on. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers with a file URI for the path given in arg; the other methods hold no data.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pictureRowOpensGalleryWithTheFullPicture() throws Exception {
		matchedWithBela();
		// Bela's picture goes as MIME Base64 in the image field, at a size larger than the gallery
		// view.
		belaSays("image", Base64.getMimeEncoder().encodeToString(jpeg(1200, 800)));
		openChat(1);
		assertTrue(info(1).startsWith("Besz\u00e9lget\u0151partnered megosztott egy k\u00e9pet."));
		row(1).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), open.getComponent().getClassName());
		// The gallery gets the server path of the stored picture, built from the message id.
		assertEquals("/img/" + last().id + ".jpg", open.getStringExtra("url"));
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
		TouchImageView image = (TouchImageView) gallery.findViewById(R.id.thumbImg);
		waitFor("full picture", () -> image.getDrawable() != null);
		assertEquals(1200, image.getDrawable().getIntrinsicWidth());
		float fit = Math.min(image.getWidth() / 1200f, image.getHeight() / 800f);
		// fit below 1 shows the picture was shrunk to fit rather than shown at full size.
		assertTrue(fit < 1);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(fit, values[Matrix.MSCALE_X], 0.001);
		assertEquals((image.getWidth() - 1200 * fit) / 2, values[Matrix.MTRANS_X], 0.01);
		assertEquals((image.getHeight() - 800 * fit) / 2, values[Matrix.MTRANS_Y], 0.01);
	}

	/**
	 * Builds an event with one pointer per x, each at y 100 with its index as id, so moves change
	 * only horizontal positions and the span between fingers.
	 */
	static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void galleryPictureZoomsInFromTheFitWithTwoFingersAndMovesWithOne() {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("url", "/img/1.jpg")).setup().get();
		TouchImageView image = (TouchImageView) gallery.findViewById(R.id.thumbImg);
		image.setImageBitmap(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888));
		float fit = Math.min(image.getWidth() / 1200f, image.getHeight() / 800f);
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		float left = values[Matrix.MTRANS_X];
		// One finger going from 100 to 130 moves the picture 30 px to the right.
		image.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130));
		image.getImageMatrix().getValues(values);
		assertEquals(left + 30, values[Matrix.MTRANS_X], 0.01);
		// A second finger down at 230 makes a span of 100.
		image.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 230));
		// Moving it to 160 shrinks the span to 30, but the scale cannot go below the fit, so it
		// stays there.
		image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 160));
		image.getImageMatrix().getValues(values);
		assertEquals(fit, values[Matrix.MSCALE_X], 0.001);
		// Spreading the fingers to 900 px asks for far more than four times, which onScale clamps
		// to MAX_ZOOM.
		for (int span = 50; span <= 900; span += 50)
			image.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 130 + span));
		image.getImageMatrix().getValues(values);
		assertEquals(4 * fit, values[Matrix.MSCALE_X], 0.001);
	}

	@Test
	public void positionRowStartsGeoView() {
		matchedWithBela();
		// A message with only coordinate fields becomes a position row.
		belaSays("latitudeSend", "47.1", "longitudeSend", "19.2");
		openChat(1);
		row(1).performClick();
		Intent geo = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// Both coordinates appear in the path and again in the query, where the comma is encoded
		// as %2C.
		assertEquals("geo:47.1,19.2?q=47.1%2C19.2", geo.getDataString());
	}

	@Test
	public void partnersPictureShowsProfileWhoseRejectDeletesMatchAndBackCloses() {
		matchedWithBela();
		belaSays("text", "Szia");
		openChat(1);
		row(1).findViewById(R.id.profileImg).performClick();
		// The profile shows Bela's data from otherUser: age 30 and the interests text for his
		// female genderMatch.
		assertTrue(visible(R.id.uprofileScreen));
		assertEquals("Bela", text(R.id.uProfileName));
		assertEquals("30", text(R.id.uProfileAge));
		assertEquals("l\u00e1nyok", text(R.id.uProfileInterests));
		// Back closes the profile first and leaves the chat open beneath it.
		activity.onBackPressed();
		assertFalse(visible(R.id.uprofileScreen));
		assertTrue(visible(R.id.chatWindow));
		row(1).findViewById(R.id.profileImg).performClick();
		// The profile's reject removes the match just as the chat's reject panel does.
		click(R.id.upScreenDislikeBtn);
		waitFor("list without the match", () -> visible(R.id.matchListScreenMessage));
		assertFalse(visible(R.id.chatWindow));
		assertFalse(visible(R.id.uprofileScreen));
		synchronized (server) {
			assertTrue(server.matches.isEmpty());
		}
	}

	@Test
	public void backClosesChatAndReloadsList() {
		matchedWithBela();
		belaSays("text", "Szia");
		openChat(1);
		// Sent while the chat is open, so it reaches the list only through the reload that back
		// starts.
		belaSays("text", "Hol vagy?");
		activity.onBackPressed();
		assertFalse(visible(R.id.chatWindow));
		ListView list = v(R.id.matchList);
		waitFor("reloaded list", () -> "Hol vagy?".equals(((matchListAdapter) list.getAdapter()).getItem(0).optJSONObject("lastMessage").optString("message")));
		// Closing the chat also clears the current chat id.
		assertTrue(activity.currChatId.isEmpty());
	}
}
