/*
 * Tests GPSEmulatorService in Robolectric with the receiver and location-manager shadows. Each
 * test starts the service through a ServiceController, then polls with waitFor until the
 * receiver's records, the last known GPS location, the broadcasts or notification id 1000 show the
 * expected effect. setUp clears a static field and switches the receiver on with three fixes.
 * tearDown waits for a published location, destroys the service and then waits for the
 * notification to go. The static helpers are also used by the other test classes.
 */
package es.valtavia.grc.gpsemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGPSReceiver.class, ShadowMockLocationManager.class })
public class GPSEmulatorServiceTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private ServiceController<GPSEmulatorService> mController;
	private GPSEmulatorService mService;

	@Before
	public void setUp() throws Exception {
		// The notification is static: each test starts as a new process, without one
		Field notification = GPSEmulatorService.class.getDeclaredField("mNotification");
		notification.setAccessible(true);
		// The null target is how reflection sets a static field.
		notification.set(null, null);
		// The third fix has a non-numeric longitude.
		ShadowGPSReceiver.switchOn("39.48:-0.34", "40.41:-3.70", "41.0:x");
	}

	@After
	public void tearDown() throws Exception {
		// End the loop only once it runs, so that its thread ends within the test
		waitFor(() -> lastLocation(mService) != null);
		mController.destroy();
		waitFor(() -> notification(mService) == null);
	}

	@Test
	public void startWithReceiverPublishesEachFix() throws Exception {
		start(new Intent().putExtra("BTAddress", ADDRESS));
		// The third fix is malformed and repeated: the second one stays
		waitFor(() -> ShadowGPSReceiver.mCommands.size() >= 4);
		// Java prints the parsed -3.70 as -3.7, since number-to-string drops trailing zeros.
		waitFor(() -> "lat: 40.41 lng: -3.7".equals(notificationText(mService, R.id.txtCurrentLocation)));
		assertEquals("GPS", ShadowGPSReceiver.mCommands.get(0));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the most recent broadcast is checked.
		Intent broadcast = broadcasts.get(broadcasts.size() - 1);
		assertEquals(GPSEmulatorService.BROADCAST_ACTION, broadcast.getAction());
		// Delta 0 requires the float extra to equal the float literal exactly.
		assertEquals(40.41f, broadcast.getFloatExtra("latitude", 0), 0);
		assertEquals(-3.70f, broadcast.getFloatExtra("longitude", 0), 0);
		Location location = lastLocation(mService);
		assertEquals(40.41, location.getLatitude(), 1e-4);
		assertEquals(-3.70, location.getLongitude(), 1e-4);
		assertEquals("GSPEmulator started", notificationText(mService, R.id.txtTitle));
		assertEquals(ADDRESS, mService.getSharedPreferences("GSPEmulatorService", Context.MODE_PRIVATE).getString("BTAddress", null));
		// A second start command keeps the one location thread
		mController.startCommand(0, 2);
		Thread.sleep(300);
		// Counts live threads that have a stack frame whose text contains "ServiceLocation".
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.toString(trace).contains("ServiceLocation")).count());
	}

	@Test
	public void restartConnectsToSavedReceiver() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("GSPEmulatorService", Context.MODE_PRIVATE).edit().putString("BTAddress", ADDRESS).commit();
		// Starts with no intent, so the address can come only from the saved preference.
		start(null);
		waitFor(() -> ShadowGPSReceiver.mAddresses.contains(ADDRESS));
	}

	@Test
	public void startWithNoReceiverStillPublishes() throws Exception {
		start(null);
		waitFor(() -> lastLocation(mService) != null);
		// Without a receiver, the published location has latitude 0.
		assertEquals(0, lastLocation(mService).getLatitude(), 0);
		assertTrue(ShadowGPSReceiver.mAddresses.isEmpty());
	}

	@Test
	public void stopThroughBinderEndsLoopAndLink() throws Exception {
		start(new Intent().putExtra("BTAddress", ADDRESS));
		waitFor(() -> !ShadowGPSReceiver.mCommands.isEmpty());
		mService.sendCommand("RESET");
		waitFor(() -> String.join("", ShadowGPSReceiver.mCommands).contains("RESET"));
		((GPSEmulatorService.LocalBinder) mService.onBind(new Intent())).getService().stop();
		waitFor(() -> notification(mService) == null);
		int sent = ShadowGPSReceiver.mCommands.size();
		mService.sendCommand("GPS");
		Thread.sleep(300);
		// After stop, commands no longer reach the receiver.
		assertEquals(sent, ShadowGPSReceiver.mCommands.size());
		// Stopped before its loop begins, the location thread ends at once
		mService.start();
		mService.stop();
		// Waits so that a thread left running would have time to post a notification.
		Thread.sleep(1500);
		assertNull(notification(mService));
	}

	private void start(Intent intent) {
		// Runs onCreate, then onStartCommand with flags 0 and startId 1.
		mController = Robolectric.buildService(GPSEmulatorService.class, intent).create().startCommand(0, 1);
		mService = mController.get();
	}

	static Location lastLocation(Context service) {
		// Reads the location that the shadow stores when the service sets a test location.
		return ((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	static Notification notification(Context service) {
		// Looks up notification id 1000, which the service is expected to use.
		return shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000);
	}

	static String notificationText(Context service, int id) {
		Notification notification = notification(service);
		if (notification == null) return null;
		// Inflates the notification's RemoteViews to read the text that the layout would show.
		return ((TextView) notification.contentView.apply(service, null).findViewById(id)).getText().toString();
	}

	// Polls with a generous bound, idling the main looper so that the service's handler gets its messages
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			// 300 polls of 100 ms give about 30 seconds before the test fails.
			assertTrue(i < 300);
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

}
