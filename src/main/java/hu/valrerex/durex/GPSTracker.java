/*
 * Picks the newest last-known location among the enabled providers, then registers for updates
 * from each of them, so location always holds the latest one reported by any provider. All
 * querying and registering happens in the constructor; callers then read canGetLocation and the
 * coordinates, and call stopUsingGPS to end the updates.
 */
package hu.valrerex.durex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The newest known position of the location manager's enabled providers. canGetLocation is false
 * when none of them has one.
 */
public class GPSTracker implements LocationListener {
	boolean canGetLocation = false;
	Location location;
	LocationManager locationManager;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			// getProviders(true) lists only enabled providers; a SecurityException from any call
			// ends the loop, keeping whatever location was found before it.
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 60000, 10, this);
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (location == null || l.getTime() > location.getTime()))
					location = l;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		canGetLocation = location != null;
	}

	public double getLatitude() {
		// With no location both getters give 0.0, so canGetLocation tells a real position from
		// none.
		return location != null ? location.getLatitude() : 0.0;
	}

	public double getLongitude() {
		return location != null ? location.getLongitude() : 0.0;
	}

	public void stopUsingGPS() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location l) {
		location = l;
		canGetLocation = true;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
