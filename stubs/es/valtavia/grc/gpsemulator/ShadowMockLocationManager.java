/*
 * Stand-in for Android's location service, which Robolectric leaves out: a shadow of LocationManager
 * that refuses an incomplete test location, as Android does, and otherwise makes it the provider's
 * last known location.
 */
package es.valtavia.grc.gpsemulator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import android.location.Location;
import android.location.LocationManager;

@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {

	@Implementation
	protected void setTestProviderLocation(String provider, Location location) {
		if (!location.isComplete())
			throw new IllegalArgumentException("incomplete location object");
		// Any provider name is taken here; Android throws for one not added as a test provider.
		simulateLocation(provider, location);
	}

}
