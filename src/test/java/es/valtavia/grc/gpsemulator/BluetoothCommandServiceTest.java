/*
 * Drives BluetoothCommandService against the receiver shadow. It records, in order, what the
 * service posts to a handler on the main looper: states as "state n", toast text as itself, and
 * "name" for the device-name message.
 */
package es.valtavia.grc.gpsemulator;

import static es.valtavia.grc.gpsemulator.GPSEmulatorServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGPSReceiver.class)
public class BluetoothCommandServiceTest {

	private final List<String> mEvents = new ArrayList<String>();
	private final BluetoothCommandService mCommandService = new BluetoothCommandService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GPSReceiverHandler.MESSAGE_STATE_CHANGE) mEvents.add("state " + msg.arg1);
			else if (msg.what == GPSReceiverHandler.MESSAGE_TOAST) mEvents.add(msg.getData().getString(GPSReceiverHandler.TOAST));
			else if (msg.what == GPSReceiverHandler.MESSAGE_DEVICE_NAME) mEvents.add("name");
		}
	});

	private void connect() {
		mCommandService.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
	}

	@Test
	public void receiverSwitchedOffGivesToastAndStateNone() throws Exception {
		ShadowGPSReceiver.switchOff();
		connect();
		// Switched off, the socket fails to connect on the link thread. The expected order is
		// connecting (2), the toast, then none (0).
		waitFor(() -> mEvents.contains("state 0"));
		assertEquals(Arrays.asList("state 2", "Unable to connect device", "state 0"), mEvents);
	}

	@Test
	public void writesOnlyWhileConnectedAndStopReportsNoLostLink() throws Exception {
		ShadowGPSReceiver.switchOn();
		// Sent before any link exists, so no output stream is set and the receiver never gets it.
		mCommandService.write("EARLY");
		connect();
		waitFor(() -> mEvents.contains("state 3"));
		mCommandService.write("GPS");
		// Waits for the receiver's serving thread to record the command.
		waitFor(() -> !ShadowGPSReceiver.mCommands.isEmpty());
		// With mRunning false, the reading thread's fail call posts nothing when the stream ends.
		// The only state after connected is therefore the 0 posted by stop.
		mCommandService.setRunning(false);
		mCommandService.stop();
		// The receiver sees the link close and ends it from its side too
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("GPS"), ShadowGPSReceiver.mCommands);
		assertEquals(Arrays.asList("state 2", "name", "state 3", "state 0"), mEvents);
	}

}
