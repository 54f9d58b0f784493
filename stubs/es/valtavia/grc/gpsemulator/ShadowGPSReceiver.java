/*
 * Stand-in for the Bluetooth GPS receiver, a device that can't be had here: a Robolectric shadow of
 * BluetoothDevice that serves each RFCOMM socket the app opens. It answers each "GPS" with the next
 * fix that it was given, as "lat:lng\r\n", the last one repeated, and keeps the commands that it got
 * and the addresses that connected. Switched off, connecting fails with an IOException.
 */
package es.valtavia.grc.gpsemulator;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

@Implements(BluetoothDevice.class)
public class ShadowGPSReceiver extends ShadowBluetoothDevice {

	public static final List<String> mCommands = new CopyOnWriteArrayList<String>();
	public static final List<String> mAddresses = new CopyOnWriteArrayList<String>();
	private static List<String> mFixes = Arrays.asList();
	private static int mAnswered = 0;
	private static boolean mOn = false;

	@RealObject
	private BluetoothDevice mDevice;

	// Switches the receiver on with the fixes it answers with, each "lat:lng", and forgets what it saw
	public static synchronized void switchOn(String... fixes) {
		mFixes = Arrays.asList(fixes);
		mAnswered = 0;
		mCommands.clear();
		mAddresses.clear();
		mOn = true;
	}

	public static synchronized void switchOff() {
		mOn = false;
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		final BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		final ShadowBluetoothSocket shadow = Shadow.extract(socket);
		synchronized (ShadowGPSReceiver.class) {
			if (!mOn) {
				// A closed socket throws this on connect()
				shadow.setConnectException(new IOException("GPS receiver is switched off"));
				socket.close();
				return socket;
			}
		}
		new Thread() {
			@Override
			public void run() {
				serve(socket, shadow);
			}
		}.start();
		return socket;
	}

	// Reads what the app writes until the app closes the socket, then ends the app's input
	private void serve(BluetoothSocket socket, ShadowBluetoothSocket shadow) {
		byte[] buffer = new byte[256];
		boolean connected = false;
		try {
			while (!connected || socket.isConnected()) {
				if (!connected && socket.isConnected()) {
					connected = true;
					mAddresses.add(mDevice.getAddress());
				}
				if (shadow.getOutputStreamSink().available() == 0) {
					Thread.sleep(10);
					continue;
				}
				String command = new String(buffer, 0, shadow.getOutputStreamSink().read(buffer));
				mCommands.add(command);
				String fix = nextFix(command);
				if (fix != null) shadow.getInputStreamFeeder().write((fix + "\r\n").getBytes());
			}
			shadow.getInputStreamFeeder().close();
		} catch (IOException | InterruptedException e) { }
	}

	private static synchronized String nextFix(String command) {
		if (!command.equals("GPS") || mFixes.isEmpty()) return null;
		return mFixes.get(Math.min(mAnswered++, mFixes.size() - 1));
	}

}
