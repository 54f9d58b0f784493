/*
 * Shows a single ongoing notification under a fixed id for a Service, using a custom layout with a
 * title and one line of text. startNotify stores the title and posts with empty text.
 * updateMessage rebuilds the notification with the stored title and reposts it under the same id,
 * replacing the one shown. cancelNotify removes it.
 */
package es.valtavia.grc.gpsemulator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.widget.RemoteViews;

public class GPSEmulatorNotification {

	private final Service mService;
	private final int mId;
	private final NotificationManager mManager;
	private String mTitle;

	public GPSEmulatorNotification(Service service, int id) {
		mService = service;
		mId = id;
		mManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void startNotify(String title) {
		// Calling updateMessage before this posts a null title.
		mTitle = title;
		updateMessage("");
	}

	public void updateMessage(String message) {
		// New views each time, so that the posted notification does not pile up every update
		RemoteViews views = new RemoteViews(mService.getPackageName(), R.layout.notify);
		views.setTextViewText(R.id.txtTitle, mTitle);
		views.setTextViewText(R.id.txtCurrentLocation, message);
		Notification notification = new Notification.Builder(mService)
				.setSmallIcon(R.drawable.gps_logo)
				.setOngoing(true)
				.setContent(views)
				.build();
		mManager.notify(mId, notification);
	}

	public void cancelNotify() {
		mManager.cancel(mId);
	}

}
