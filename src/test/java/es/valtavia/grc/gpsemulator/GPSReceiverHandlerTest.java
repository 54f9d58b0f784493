/*
 * Checks that GPSReceiverHandler.handleMessage sends each message type to its callback. An
 * anonymous subclass records each call as a string, so one ordered list shows which callback fired
 * for each message and in what order.
 */
package es.valtavia.grc.gpsemulator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Message;

@RunWith(RobolectricTestRunner.class)
public class GPSReceiverHandlerTest {

	@Test
	public void decodesEachMessage() {
		final List<String> calls = new ArrayList<String>();
		GPSReceiverHandler handler = new GPSReceiverHandler() {
			public void bluetoothNone(Message msg) { calls.add("none"); }
			public void bluetoothListen(Message msg) { calls.add("listen"); }
			public void bluetoothConnecting(Message msg) { calls.add("connecting"); }
			public void bluetoothConnected(Message msg) { calls.add("connected"); }
			public void readData(String pData) { calls.add(pData); }
			public void messageName(Message msg) { calls.add("name"); }
			public void messageToast(Message msg) { calls.add("toast"); }
		};
		// State 4 is no state and is ignored
		for (int state = 0; state <= 4; state++)
			handler.handleMessage(handler.obtainMessage(GPSReceiverHandler.MESSAGE_STATE_CHANGE, state, -1));
		// The array holds 5 bytes but arg1 is 4; the expected "1:2\r" shows that only the first
		// arg1 bytes are decoded.
		handler.handleMessage(handler.obtainMessage(GPSReceiverHandler.MESSAGE_READ, 4, -1, "1:2\r\n".getBytes()));
		handler.handleMessage(handler.obtainMessage(GPSReceiverHandler.MESSAGE_DEVICE_NAME));
		handler.handleMessage(handler.obtainMessage(GPSReceiverHandler.MESSAGE_TOAST));
		// The five states give four entries, because state 4 calls nothing.
		assertEquals(Arrays.asList("none", "listen", "connecting", "connected", "1:2\r", "name", "toast"), calls);
	}

}
