/*
 * Downloads one APK per package on a background thread, reporting through a DownloadListener and a
 * notification. download first checks the network, external storage and the in-flight set, and
 * answers with a message if any check fails. The thread then fetches the file, replaces one
 * notification per package as the percentage changes, and on success may open the installer and
 * wait for the package-added broadcast. initResId must run first, since every message, layout and
 * icon comes from the ids it stores.
 */
package com.landalia.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads a package's APK from <download base URL><package>.apk on its own thread, shows its
 * progress in a notification, opens the installer and tells when the package is added.
 */
public class BaseDownloadHelper {

	/**
	 * showMessage is called on the caller's thread only when download refuses to start. Progress,
	 * success and fail come from the download thread, and onInstallSuccess comes from the
	 * package-added receiver on the main thread.
	 */
	public interface DownloadListener {
		void showMessage(String message);

		void setProxy(Object proxy);

		void onInstallSuccess(String packageName);

		void onDownloadSuccess();

		void onDownloadProgress(int progress);

		void onDownloadFail();
	}

	/**
	 * fetch appends package + ".apk" to this value with nothing in between, so the base must end
	 * with its own separator, e.g. a base ending in "/apks/" and package p fetch ".../apks/p.apk".
	 */
	public static final String BASE_URL_META_DATA = "com.landalia.download.BASE_URL";
	private static final String CHANNEL_ID = "download";

	private static int notificationLayoutId;
	private static int notificationTitleId;
	private static int notificationPercentId;
	private static int notificationProgressId;
	private static int msgInsertSD;
	private static int msgInternetErr;
	private static int msgDownloading;
	private static int msgNotifyDownloading;
	private static int msgNotifyDownloadFail;
	private static int msgNotifyDownloadFinish;
	private static int icDownloadDrawable;

	// Packages being downloaded now
	private static final Set<String> downloading = new HashSet<String>();

	public static void initResId(int notificationLayoutId, int notificationTitleId, int notificationPercentId,
			int notificationProgressId, int msgInsertSD, int msgInternetErr, int msgDownloading,
			int msgNotifyDownloading, int msgNotifyDownloadFail, int msgNotifyDownloadFinish, int icDownloadDrawable) {
		BaseDownloadHelper.notificationLayoutId = notificationLayoutId;
		BaseDownloadHelper.notificationTitleId = notificationTitleId;
		BaseDownloadHelper.notificationPercentId = notificationPercentId;
		BaseDownloadHelper.notificationProgressId = notificationProgressId;
		BaseDownloadHelper.msgInsertSD = msgInsertSD;
		BaseDownloadHelper.msgInternetErr = msgInternetErr;
		BaseDownloadHelper.msgDownloading = msgDownloading;
		BaseDownloadHelper.msgNotifyDownloading = msgNotifyDownloading;
		BaseDownloadHelper.msgNotifyDownloadFail = msgNotifyDownloadFail;
		BaseDownloadHelper.msgNotifyDownloadFinish = msgNotifyDownloadFinish;
		BaseDownloadHelper.icDownloadDrawable = icDownloadDrawable;
	}

	/**
	 * context runs the download; resContext's package holds the ids given to initResId. Listener
	 * calls after the checks come from the download thread.
	 */
	public static void download(final Context context, final Context resContext, final DownloadListener listener,
			final String title, final String packname, final boolean install) {
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			listener.showMessage(resContext.getString(msgInternetErr));
			return;
		}
		// No external storage, so nowhere the installer can read the APK from
		final File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			listener.showMessage(resContext.getString(msgInsertSD));
			return;
		}
		// Set.add returns false for a package already in flight. Checking and adding under one
		// lock keeps two callers from both starting the same package.
		synchronized (downloading) {
			if (!downloading.add(packname)) {
				listener.showMessage(resContext.getString(msgDownloading));
				return;
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, resContext.getString(msgNotifyDownloading),
							NotificationManager.IMPORTANCE_LOW));
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				File apk = new File(dir, packname + ".apk");
				boolean ok = fetch(context, resContext, listener, title, packname, apk);
				// Removed before the final notification and install, so a new request for the
				// package is accepted as soon as the fetch ends.
				synchronized (downloading) {
					downloading.remove(packname);
				}
				if (!ok) {
					// A failed fetch may leave a partial file, which is deleted here; if no file
					// was created, delete just returns false.
					apk.delete();
					showNotification(context, resContext, title, packname, msgNotifyDownloadFail, 0);
					listener.onDownloadFail();
					return;
				}
				showNotification(context, resContext, title, packname, msgNotifyDownloadFinish, 100);
				listener.onDownloadSuccess();
				if (install) {
					install(context, listener, packname, apk);
				}
			}
		}).start();
	}

	/**
	 * Worked example: 200000 bytes read in full 8192-byte chunks give 4, 8 and 12 after the first
	 * three reads (8192*100/200000 = 4.096, truncated) and 100 after the 25th. Each change yields
	 * one notification and one progress call.
	 */
	private static boolean fetch(Context context, Context resContext, DownloadListener listener, String title,
			String packname, File apk) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			String base = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(BASE_URL_META_DATA);
			conn = (HttpURLConnection) new URL(base + packname + ".apk").openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// This is -1 when the server sends no length; percent then stays 0 throughout, and the
			// call after the loop reports 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long done = 0;
			int shown = -1;
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// Computed in long, so done * 100 cannot overflow on files past about 21 MB.
				int percent = total > 0 ? (int) (done * 100 / total) : 0;
				if (percent != shown) {
					shown = percent;
					showNotification(context, resContext, title, packname, msgNotifyDownloading, percent);
					listener.onDownloadProgress(percent);
				}
			}
			// Makes the last progress call 100 whenever the loop ended on another value, e.g. with
			// an unknown length or an empty body.
			if (shown != 100) {
				listener.onDownloadProgress(100);
			}
			return true;
		} catch (IOException | PackageManager.NameNotFoundException e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// nothing left to do with a stream that will not close
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// Opens the installer and tells the listener once the package is added
	private static void install(Context context, final DownloadListener listener, final String packname, File apk) {
		final Context appContext = context.getApplicationContext();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// A filter with no data scheme matches only intents without data, and PACKAGE_ADDED
		// carries a package: URI, so the scheme is needed.
		filter.addDataScheme("package");
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For data package:p the scheme-specific part is p. Other packages are ignored,
				// and the receiver stays registered until its own package arrives.
				if (intent.getData() != null && packname.equals(intent.getData().getSchemeSpecificPart())) {
					appContext.unregisterReceiver(this);
					listener.onInstallSuccess(packname);
				}
			}
		}, filter);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// The context may not be an activity, and starting an activity from any other context
		// requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The id is packname.hashCode(), so every update for one package replaces a single entry, e.g.
	 * 4% is replaced by 8% and in the end by the finish or fail message. setOnlyAlertOnce keeps
	 * those updates from alerting again.
	 */
	private static void showNotification(Context context, Context resContext, String title, String packname,
			int messageId, int percent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String message = resContext.getString(messageId);
		RemoteViews views = new RemoteViews(resContext.getPackageName(), notificationLayoutId);
		views.setTextViewText(notificationTitleId, title);
		views.setTextViewText(notificationPercentId, percent + "%");
		views.setProgressBar(notificationProgressId, 100, percent, false);
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		builder.setSmallIcon(icDownloadDrawable)
				.setContent(views)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(message)
				.setOnlyAlertOnce(true);
		manager.notify(packname.hashCode(), builder.build());
	}
}
