/*
 * Android Service that hosts the UploadController and feeds it uploads passed as Parcelable extras
 * under UPLOAD_EXTRA_KEY. onCreate builds the controller with this service as its listener. Each
 * onStartCommand queues the upload its intent carries, or triggers an immediate queue check when
 * the intent is null. When the controller reports both queues empty, the service deletes the
 * proxied upload files and stops itself.
 */
package com.norraria.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.norraria.lib.model.FileProxy;
import com.norraria.util.ALog;

import java.io.File;

public class UploadService extends Service implements UploadController.UploadControllerListener {

	public static final String UPLOAD_EXTRA_KEY = "upl-ext";
	/**
	 * Set in onCreate and returned by getUploadController, so it is null until the service has
	 * been created.
	 */
	private static UploadController sUploadController = null;

	public static UploadController getUploadController() {
		return sUploadController;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ALog.out();
		sUploadController = new UploadController(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; they start the service with an intent instead.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// this method is called multiple times for the lifetime of the service
		if (intent != null) {
			// A missing extra yields null, and the intent is then only logged.
			Upload ul = intent.getParcelableExtra(UPLOAD_EXTRA_KEY);
			ALog.out(String.valueOf(ul));

			if (ul != null) {
				sUploadController.addUploadToQueue(ul);
			}
			ALog.out();
		} else {
			sUploadController.checkQueue(0);
		}
		super.onStartCommand(intent, flags, startId);
		// START_REDELIVER_INTENT asks the system to redeliver the last intent if the process is
		// killed before the service stops.
		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void queueHasProgressed(int uploadTri) {
		ALog.out();
		// TODO: update notifications about queue progress and so on
	}

	@Override
	public void queueHasCompleted() {
		ALog.out();
		// clear the proxied upload files
		File uplDir = FileProxy.getUploadsFolder();
		FileProxy.deleteRecursive(uplDir);
		stopSelf();
	}

	@Override
	public void onDestroy() {
		ALog.out();
		super.onDestroy();
	}
}
