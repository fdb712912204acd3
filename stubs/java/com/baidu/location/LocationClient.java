/*
 * Stand-in for the Baidu location SDK, which cannot be had here. It answers each
 * requestLocation() from Android's own LocationManager: the newest last known location over all
 * providers, with the first address line android.location.Geocoder gives for it (null when the
 * geocoder has none or fails with an IOException). The answer, or null when no provider knows a
 * location, goes to every registered listener's onReceiveLocation on the main thread, posted to a
 * Handler on Looper.getMainLooper(), so requestLocation() may be called from any thread. There is
 * no periodic reporting: the scan span and the other options are ignored, and start() and stop()
 * only set what isStarted() reports; requestLocation() answers whether started or not.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/** The options are ignored (see LocationClientOption). */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/** Posts one delivery to the main thread; the position is looked up when it runs. */
	public void requestLocation() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = currentLocation();
				List<BDLocationListener> copy;
				synchronized (listeners) {
					copy = new ArrayList<BDLocationListener>(listeners);
				}
				for (BDLocationListener listener : copy) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private BDLocation currentLocation() {
		Location last = newestLastKnownLocation();
		if (last == null) {
			return null;
		}
		return new BDLocation(last.getLatitude(), last.getLongitude(),
				firstAddressLine(last.getLatitude(), last.getLongitude()));
	}

	private Location newestLastKnownLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location newest = null;
		for (String provider : manager.getProviders(false)) {
			Location location;
			try {
				location = manager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				location = null;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	private String firstAddressLine(double latitude, double longitude) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(latitude, longitude, 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			return addresses.get(0).getAddressLine(0);
		} catch (IOException e) {
			return null;
		}
	}
}
