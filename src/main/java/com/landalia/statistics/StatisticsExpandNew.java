/*
 * Reads the journal for the product's attendance row and returns if its uploadtime already starts
 * with today's yyyyMMdd. Otherwise it posts a form-encoded report to the server named in the app's
 * meta-data and, only after a 200 answer, inserts the row or raises its count. All database work
 * uses one CustomJournalDB opened here and closed in the finally, including on the early returns.
 */
package com.landalia.statistics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.landalia.statistics.databaseNew.CustomJournalDB;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sends the daily attendance report of a product to the statistics server, at most once a
 * calendar day, and keeps one journal row per product whose uploadtime tells when it last went out.
 */
public class StatisticsExpandNew {

	public static final String SERVER_URL_META_DATA = "com.landalia.statistics.SERVER_URL";
	public static final String EVENT_ATTENDANCE = "attendance";

	// Runs on the caller's thread: the receiver calls it from its own background thread.
	public static void dailyAttendance(Context context, int producttype, String productname, String opversion) {
		// The row is matched on this logtext together with the event, e.g. type 2 and name clock
		// give "2,clock". now has the form yyyyMMddHHmmss, so its first 8 characters are the date.
		String logtext = producttype + "," + productname;
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		CustomJournalDB journal = new CustomJournalDB(context).open();
		try {
			long rowId = -1;
			int count = 0;
			String uploadtime = null;
			Cursor cursor = journal.getAllTitles();
			// Scans every row; if several match, the last one read supplies rowId, count and
			// uploadtime.
			while (cursor.moveToNext()) {
				if (EVENT_ATTENDANCE.equals(cursor.getString(cursor.getColumnIndex(CustomJournalDB.KEY_EVENT)))
						&& logtext.equals(cursor.getString(cursor.getColumnIndex(CustomJournalDB.KEY_LOGTEXT)))) {
					rowId = cursor.getLong(cursor.getColumnIndex(CustomJournalDB.KEY_ID));
					count = cursor.getInt(cursor.getColumnIndex(CustomJournalDB.KEY_COUNT));
					uploadtime = cursor.getString(cursor.getColumnIndex(CustomJournalDB.KEY_UPLOADTIME));
				}
			}
			cursor.close();

			// Today's report already went out
			if (uploadtime != null && uploadtime.startsWith(now.substring(0, 8))) {
				return;
			}
			// getEncodedQuery yields the percent-encoded body in the order the parameters are
			// appended, e.g. type=2&name=clock&opversion=...&package=...&iccid=....
			String report = new Uri.Builder()
					.appendQueryParameter("type", String.valueOf(producttype))
					.appendQueryParameter("name", productname)
					.appendQueryParameter("opversion", opversion)
					.appendQueryParameter("package", context.getPackageName())
					.appendQueryParameter("iccid", StatisticsUtil.getIccid(context))
					.build().getEncodedQuery();
			// A failed send records nothing, so the next broadcast tries again
			if (!send(context, report)) {
				return;
			}
			if (rowId < 0) {
				journal.insertAllInfo(EVENT_ATTENDANCE, logtext, 1, null, now);
			} else {
				journal.updateCount(rowId, count + 1);
			}
		} finally {
			journal.close();
		}
	}

	/**
	 * Posts the body with 10-second connect and read timeouts and counts only HTTP 200 as sent. A
	 * missing own package or any I/O error is logged and returns false, and the connection is
	 * released in every case.
	 */
	private static boolean send(Context context, String report) {
		HttpURLConnection conn = null;
		try {
			String server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(SERVER_URL_META_DATA);
			conn = (HttpURLConnection) new URL(server).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(report.getBytes("UTF-8"));
			out.close();
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException | PackageManager.NameNotFoundException e) {
			Log.w("zjp", "attendance report not sent: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
