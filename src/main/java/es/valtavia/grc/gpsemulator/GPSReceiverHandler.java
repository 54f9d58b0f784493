/*
 * Routes messages posted by BluetoothCommandService to abstract callbacks that a subclass
 * implements. For state changes, arg1 chooses one of four connection-state methods. Read messages
 * are turned into a String and passed to readData, and device-name and toast messages are passed
 * through as they are. Message codes it does not handle are ignored.
 */
package es.valtavia.grc.gpsemulator;

import android.os.Handler;
import android.os.Message;

public abstract class GPSReceiverHandler extends Handler {

	// Message types sent from the BluetoothCommandService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothCommandService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;


	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
        case MESSAGE_STATE_CHANGE:
            // State values other than the four listed are ignored.
            switch (msg.arg1) {
            case BluetoothCommandService.STATE_CONNECTED:
            	bluetoothConnected(msg);
                break;
            case BluetoothCommandService.STATE_CONNECTING:
            	bluetoothConnecting(msg);
                break;
            case BluetoothCommandService.STATE_LISTEN:
            	bluetoothListen(msg);
            	break;
            case BluetoothCommandService.STATE_NONE:
            	bluetoothNone(msg);
                break;
            }
            break;
        case MESSAGE_READ:
            // arg1 holds the number of valid bytes, so only that prefix of the buffer is used.
            byte[] readBuf = (byte[]) msg.obj;
            int len = msg.arg1;
            String strRead = "";
            // Each byte is cast straight to a char without charset decoding, so only ASCII data
            // comes through unchanged.
            for (int i=0; i<len; i++)
            	strRead += (char)readBuf[i];
            readData(strRead);
            break;
        case MESSAGE_DEVICE_NAME:
        	messageName(msg);
            break;
        case MESSAGE_TOAST:
        	messageToast(msg);
            break;
        }
		
	}
	
	public abstract void bluetoothNone(Message msg);
	public abstract void bluetoothListen(Message msg);
	public abstract void bluetoothConnecting(Message msg);
	public abstract void bluetoothConnected(Message msg);
	public abstract void readData(String pData);
	public abstract void messageName(Message msg);
	public abstract void messageToast(Message msg);

}
