/*
 * The asset path is the key, and the check and the put happen under one lock, so a font is created
 * once even when two threads ask at the same time; the first caller's context supplies the assets.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads each asset font once and keeps it, so every custom view shares one Typeface per name.
 */
public class Typefaces {
	private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

	public static Typeface get(Context c, String assetPath) {
		synchronized (cache) {
			if (!cache.containsKey(assetPath)) {
				cache.put(assetPath, Typeface.createFromAsset(c.getAssets(), assetPath));
			}
			return cache.get(assetPath);
		}
	}
}
