/*
 * Tests of SmartHttp's getFile download and of its file and image cache. Pictures are real PNG
 * bytes sent as a message image through the stub server, which then serves them under an img/ URL.
 * Other answers come from a local HttpServer on a free port. getFile reports progress, completion
 * and failure through three callbacks, which are checked for order, final value and the file left
 * on disk.
 */
package hu.valrerex.durex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import hu.valrerex.durex.SmartHTTP.SmartHttp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SmartHttpTest extends AppTest {

	/** A picture that one user sent another, as the stand-in serves it; gives its URL. */
	static String servedPicture(byte[] picture) {
		String a = otherUser("Anna", "female", "male");
		String b = otherUser("Bela", "male", "female");
		// Both users vote yes, so the match exists and a picture message can be sent on it.
		call("match/", "sessionId", a, "userId", String.valueOf(userId(b)), "match", "yes");
		call("match/", "sessionId", b, "userId", String.valueOf(userId(a)), "match", "yes");
		String matchId = MatchTest.matchId(a);
		call("message/", "sessionId", a, "matchId", matchId, "image", Base64.getMimeEncoder().encodeToString(picture));
		synchronized (server) {
			// Message 0 is taken as this picture, which holds only when the server had no messages
			// before.
			return URL + "img/" + server.messages.get(0).id + ".jpg";
		}
	}

	static byte[] noisyPng() throws Exception {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		// Seed 1 makes the bytes the same on every run; random pixels keep the PNG from
		// compressing small, so the download spans several progress steps.
		Random random = new Random(1);
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 200; y++)
				image.setRGB(x, y, random.nextInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void getFileDownloadsWithProgressAndCompletes() throws Exception {
		byte[] picture = noisyPng();
		String url = servedPicture(picture);
		File file = new File(Environment.getExternalStorageDirectory(), "kep.png");
		List<Integer> progress = new ArrayList<Integer>();
		boolean[] done = new boolean[2];
		// done[0] is set by the completion callback and done[1] by the failure callback.
		assertTrue(SmartHttp.getFile(url, file.getPath(), per -> progress.add(per), () -> done[0] = true, () -> done[1] = true));
		assertTrue(done[0]);
		assertFalse(done[1]);
		assertTrue(progress.size() > 2);
		assertEquals(100, (int) progress.get(progress.size() - 1));
		for (int i = 1; i < progress.size(); i++)
			assertTrue(progress.get(i) > progress.get(i - 1));
		assertTrue(java.util.Arrays.equals(picture, Files.readAllBytes(file.toPath())));
	}

	@Test
	public void non200OrShortAnswerFailsAndLeavesNoFileButUnsizedOneIsKept() throws Exception {
		HttpServer local = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		local.createContext("/short", exchange -> {
			// Declares 1000 bytes but sends 10, so the download ends short.
			exchange.sendResponseHeaders(200, 1000);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		local.createContext("/unsized", exchange -> {
			// A length of 0 makes the server send chunked data with no Content-Length, so the
			// client cannot know the size and must keep whatever arrives.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[10]);
			exchange.close();
		});
		local.start();
		try {
			String base = "http://127.0.0.1:" + local.getAddress().getPort();
			File file = new File(Environment.getExternalStorageDirectory(), "f.bin");
			for (String url : new String[] {URL + "img/404.jpg", base + "/short"}) {
				boolean[] failed = new boolean[1];
				// Both the 404 and the short body must return false, call the failure callback and
				// leave no file behind.
				assertFalse(url, SmartHttp.getFile(url, file.getPath(), null, null, () -> failed[0] = true));
				assertTrue(url, failed[0]);
				assertFalse(url, file.exists());
			}
			assertTrue(SmartHttp.getFile(base + "/unsized", file.getPath(), null, null, null));
			assertEquals(10, file.length());
		} finally {
			local.stop(0);
		}
	}

	@Test
	public void cacheTakesEachUrlOnceFromTheNetworkThenFromTheCache() throws Exception {
		SmartHttp.init();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SmartHttp").isDirectory());
		String url = servedPicture(noisyPng());
		int[] completed = new int[1];
		SmartHttp http = new SmartHttp();
		// Only this network fetch calls the completion callback; cacheFile after emptyServer finds
		// the file on disk and leaves the count at 1.
		Bitmap first = http.cacheImage(url, null, () -> completed[0]++, null);
		assertNotNull(first);
		assertEquals(200, first.getWidth());
		emptyServer();
		File cached = http.cacheFile(url, null, () -> completed[0]++, null);
		assertEquals(1, completed[0]);
		// Cached files live under SmartHttp on external storage, named by getFileName of the URL.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "SmartHttp/" + SmartHttp.getFileName(url)), cached);
		assertNotNull(http.cacheImage(url, null, null, null));
		// A URL that is neither cached nor served gives null.
		assertNull(http.cacheFile(url + "x", null, null, null));
	}

	@Test
	public void fileNameIsOnePerUrl() {
		String name = SmartHttp.getFileName("http://127.0.0.1:8089/img/1.jpg");
		assertEquals(name, SmartHttp.getFileName("http://127.0.0.1:8089/img/1.jpg"));
		assertNotEquals(name, SmartHttp.getFileName("http://127.0.0.1:8089/img/2.jpg"));
		// Names are the same for one URL, differ between URLs and use only digits and lowercase
		// letters.
		assertTrue(name.matches("[0-9a-z]+"));
	}
}
