/*
 * Runs the service once as a JUnit test, set up from system properties. It prints each new
 * broadcast and each change in location or notification text for a person to read, then stops the
 * service through its binder.
 */
package es.valtavia.grc.gpsemulator;

import static es.valtavia.grc.gpsemulator.GPSEmulatorServiceTest.lastLocation;
import static es.valtavia.grc.gpsemulator.GPSEmulatorServiceTest.notification;
import static es.valtavia.grc.gpsemulator.GPSEmulatorServiceTest.notificationText;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.os.Looper;

/**
 * The start: does the host's part as Android would, in Robolectric with the stand-ins from stubs/.
 * It starts GPSEmulatorService with -Daddress as BTAddress (no extra without it), lets the receiver
 * answer with -Dfixes (comma-separated lat:lng), prints what the service publishes, then stops it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowGPSReceiver.class, ShadowMockLocationManager.class })
public class StartGPSEmulator {

	@Test
	public void run() throws Exception {
		String address = System.getProperty("address");
		String[] fixes = System.getProperty("fixes", "").split(",");
		// Splitting an empty property gives one empty string, so that case switches the receiver
		// on with no fixes and it answers nothing.
		ShadowGPSReceiver.switchOn(fixes[0].isEmpty() ? new String[0] : fixes);
		Intent intent = new Intent();
		if (address != null) intent.putExtra("BTAddress", address);
		GPSEmulatorService service = Robolectric.buildService(GPSEmulatorService.class, intent).create().startCommand(0, 1).get();
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		int seen = 0;
		String shown = "";
		// Polls 10 times per fix plus 30 more at 100 ms each; with 2 fixes that is 50 polls, about
		// 5 seconds.
		for (int i = 0; i < 10 * (fixes.length + 3); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// seen indexes the growing broadcast list, so each broadcast is printed once.
			for (; seen < broadcasts.size(); seen++)
				System.out.println("broadcast: latitude " + broadcasts.get(seen).getFloatExtra("latitude", 0) + ", longitude " + broadcasts.get(seen).getFloatExtra("longitude", 0));
			String now = "GPS location: " + lastLocation(service) + "\nnotification: "
					+ notificationText(service, R.id.txtTitle) + " / " + notificationText(service, R.id.txtCurrentLocation);
			// Prints the status line only when it differs from the last one printed.
			if (!now.equals(shown)) System.out.println(shown = now);
		}
		((GPSEmulatorService.LocalBinder) service.onBind(intent)).getService().stop();
		// Waits until stop has removed the notification, or fails after about 30 seconds.
		GPSEmulatorServiceTest.waitFor(() -> notification(service) == null);
		System.out.println("stopped; notification gone: " + (notification(service) == null));
	}

}
