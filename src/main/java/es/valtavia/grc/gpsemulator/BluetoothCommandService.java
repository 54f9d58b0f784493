/*
 * Keeps one RFCOMM link to a Serial Port Profile device and reports its progress as messages
 * posted to the given Handler: state changes, the device name, toast text and each chunk of bytes
 * read. connect closes any earlier socket, posts the connecting state and hands the socket to a
 * new thread. Once connected, that thread publishes the output stream, posts the name and the
 * connected state, then reads until the stream ends. stop and each new connect replace mSocket, so
 * a thread whose socket is no longer current ends without reporting anything.
 */
package es.valtavia.grc.gpsemulator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class BluetoothCommandService {

	// Serial Port Profile, the service that the GPS receiver answers on
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states, as GPSReceiverHandler decodes them
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Handler mHandler;
	private BluetoothSocket mSocket = null;
	private OutputStream mOutStream = null;
	/**
	 * Set by connect and cleared by stop or setRunning(false); while it is false, fail posts
	 * nothing, so a link ended on purpose gives no toast.
	 */
	private boolean mRunning = false;

	public BluetoothCommandService(Context context, Handler handler) {
		mHandler = handler;
	}

	public synchronized void setRunning(boolean running) {
		mRunning = running;
	}

	public synchronized void connect(final BluetoothDevice device) {
		// Closing nulls mSocket, so the old link's thread later sees a socket that is not current
		// and its fail call returns early.
		close();
		mRunning = true;
		setState(STATE_CONNECTING);
		try {
			mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			fail(null, "Unable to connect device");
			return;
		}
		// The thread keeps this reference so that it can compare it with mSocket and tell whether
		// its link is still the current one.
		final BluetoothSocket socket = mSocket;
		new Thread() {
			@Override
			public void run() {
				link(device, socket);
			}
		}.start();
	}

	public synchronized void write(String command) {
		// mOutStream is null until link publishes it and again after close, so writes before
		// connecting or after stopping are dropped.
		if (mOutStream == null) return;
		try {
			// Uses the platform's default charset.
			mOutStream.write(command.getBytes());
		} catch (IOException e) { }
	}

	public synchronized void stop() {
		mRunning = false;
		close();
		setState(STATE_NONE);
	}

	private void link(BluetoothDevice device, BluetoothSocket socket) {
		InputStream in;
		try {
			// Blocks outside the lock, so write, stop or a new connect can run while the
			// connection is made.
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				// Dropped while it was connecting
				if (socket != mSocket) return;
				mOutStream = socket.getOutputStream();
			}
		} catch (IOException e) {
			fail(socket, "Unable to connect device");
			return;
		}
		send(GPSReceiverHandler.MESSAGE_DEVICE_NAME, GPSReceiverHandler.DEVICE_NAME, device.getName());
		setState(STATE_CONNECTED);
		byte[] buffer = new byte[1024];
		try {
			int bytes;
			while ((bytes = in.read(buffer)) > 0)
				mHandler.obtainMessage(GPSReceiverHandler.MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
		} catch (IOException e) { }
		// Reached both at end of stream and on a read error; after stop, mSocket is null and fail
		// returns at once.
		fail(socket, "Device connection was lost");
	}

	// Reports a link that ended by itself, unless it was dropped or its owner no longer runs
	private synchronized void fail(BluetoothSocket socket, String text) {
		if (socket != mSocket || !mRunning) return;
		close();
		send(GPSReceiverHandler.MESSAGE_TOAST, GPSReceiverHandler.TOAST, text);
		setState(STATE_NONE);
	}

	/**
	 * Called only from synchronized methods, so it runs under the object's lock.
	 */
	private void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) { }
		}
		mSocket = null;
		mOutStream = null;
	}

	private void setState(int state) {
		mHandler.obtainMessage(GPSReceiverHandler.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private void send(int what, String key, String text) {
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

}
