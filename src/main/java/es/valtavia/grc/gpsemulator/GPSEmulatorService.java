/*
 * Publishes coordinates received over Bluetooth as the device's GPS location through a test
 * provider in LocationManager. onStartCommand creates the command service, connects to a device
 * address taken from the intent or from saved preferences, and starts a worker thread. Each second
 * that thread sends "GPS" and publishes the current latitude and longitude fields as a location
 * and as notification text. The handler's readData parses replies into those same fields and
 * broadcasts them. The volatile run flag is shared by the service methods and the worker, and
 * clearing it ends the loop.
 */
package es.valtavia.grc.gpsemulator;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

public class GPSEmulatorService extends Service {

	public static final String nameGPSService = LocationManager.GPS_PROVIDER;
	public static final String BROADCAST_ACTION = "es.valtavia.grc.gpsemulator.setGpsCoordinates";
    /**
     * Static, so one notification object is shared by every instance in the process; the worker
     * creates it on first use.
     */
    private static GPSEmulatorNotification mNotification = null;
    
    Intent intentReceiver;
    int counter = 0;
    private float latitude = 0.0f;
	private float longitude = 0.0f;
	SharedPreferences prefs;
   
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothCommandService mCommandService = null;
	
    /**
     * Volatile so that when stop or onDestroy clears it on another thread, the worker loop sees
     * the change and exits.
     */
    private volatile boolean run = false;
    
    /**
     * One Runnable instance is reused, and each testGPS call runs it on a new thread.
     */
    private ServiceLocation serviceLocation = new ServiceLocation(this);

    private final IBinder mBinder = new LocalBinder();
    
	public class LocalBinder extends Binder {
		GPSEmulatorService getService() {
            return GPSEmulatorService.this;
        }
    }
	
    private final GPSReceiverHandler mHandler = new GPSReceiverHandler() {
		@Override
		public void messageToast(Message msg) {	}
		
		@Override
		public void messageName(Message msg) { }
		
		@Override
		public void bluetoothNone(Message msg) { }
		
		@Override
		public void bluetoothListen(Message msg) { }
		
		@Override
		public void bluetoothConnecting(Message msg) { }
		
		@Override
		public void bluetoothConnected(Message msg) { }
		
		@Override
		public void readData(String pData) {
			// Expects "lat:lng" followed by two trailing characters, which are cut off the second
			// field before parsing, so "40.5:-3.7ab" gives longitude -3.7.
			String [] data = pData.split(":");
			try {
				// Latitude is parsed into a local first, so input that fails on either part leaves
				// both fields unchanged, and the exception is swallowed.
				float lat = Float.parseFloat(data[0]) ;
				longitude = Float.parseFloat(data[1].substring(0, data[1].length() - 2));
				latitude = lat;
				// The same Intent is reused for every broadcast, and its extras are overwritten
				// each time.
				intentReceiver.putExtra("latitude", latitude);
				intentReceiver.putExtra("longitude", longitude);
				sendBroadcast(intentReceiver);
			} catch (Exception e) {	}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		intentReceiver = new Intent(BROADCAST_ACTION);
		
		prefs = getSharedPreferences("GSPEmulatorService",MODE_PRIVATE);
	}
	
	public void start() {
		// Guard so repeated start calls, such as from several onStartCommand calls, do not launch
		// a second worker thread.
		if (run) return;
		run = true;
		testGPS();
	}

	public void stop() {
		run = false;
		mCommandService.stop();
		mCommandService.setRunning(run);
	}
	
	void saveBTAddr(String btAddr) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("BTAddress", btAddr);
		editor.commit();

	}
	
	String  getBTAddr() {

		// Returns null when no address has been saved, and onStartCommand then skips connecting.
		return prefs.getString("BTAddress", null);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		setupCommand();	
		
		String address=null;
		
		// A null intent or missing extras throws here, and the catch falls back to the saved
		// address; an address that is read successfully is also saved for later starts.
		try{
			address = intent.getExtras().getString("BTAddress");
			saveBTAddr(address);
			
		}catch(Exception e){
			address = getBTAddr();		
		}
				
		if (address != null) {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			mCommandService.connect(device);
		}
		
		start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		run = false;
		mCommandService.setRunning(run);
		mCommandService.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	public void testGPS() {
		Thread hilo = new Thread(serviceLocation);
		hilo.start();
	}
	
	private class ServiceLocation implements Runnable {

		GPSEmulatorService service;
		public ServiceLocation(GPSEmulatorService s) { service = s; }
		
		@Override
		public void run() {
			try {
				
				// Without a command service or adapter, the loop clears run on its first pass, so
				// it publishes one location and ends.
				boolean hasBT = false;
				if ((mCommandService != null) && (mBluetoothAdapter != null))
					hasBT = true;
	            if (mNotification == null) mNotification = new GPSEmulatorNotification(service, 1000);
	            mNotification.startNotify("GSPEmulator started");

				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				// The provider is added, removed if present, then added again with every
				// requirement and support flag false, before being enabled.
				locationManager.addTestProvider(nameGPSService, true, true, true, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
				if (locationManager.getProvider(nameGPSService) != null)
					locationManager.removeTestProvider(nameGPSService);
				locationManager.addTestProvider(nameGPSService, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
				locationManager.setTestProviderEnabled(nameGPSService, true);

				Location location = new Location(nameGPSService);
				// The "GPS" request is answered asynchronously through the handler, so each pass
				// publishes the last reply received so far, not the reply to this request.
				while (run) {
					if (hasBT)
						sendCommand("GPS");
				    else
				    	run = false;
			    	location.setLatitude(latitude);
			        location.setLongitude(longitude);
			        location.setTime(System.currentTimeMillis());
			        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			        // Location accuracy is given in metres, so this reports a 1 m accuracy.
			        location.setAccuracy(1);
			        locationManager.setTestProviderLocation(nameGPSService, location);
		        	mNotification.updateMessage("lat: " + latitude + " lng: " + longitude );
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) { }
				}
				
				// On a normal exit the test provider is removed and the notification cleared.
				if (locationManager.getProvider(nameGPSService) != null) locationManager.removeTestProvider(nameGPSService);
	            mNotification.cancelNotify();

			} catch (Exception e) {
				// Any failure ends the loop and clears the notification, but the test provider is
				// not removed on this path.
				run = false;
	            mNotification.cancelNotify();
			}
		}
	}
	
	private void setupCommand() {
		// Created once and reused by later onStartCommand calls.
		if (mCommandService == null) 
			mCommandService = new BluetoothCommandService(this, mHandler);

	}
	
	public void sendCommand(String cmd) {
		mCommandService.write(cmd);
	}

}
