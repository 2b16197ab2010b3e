/*
 * On each broadcast, starts a background thread that reads this receiver's manifest meta-data and
 * reports daily attendance to StatisticsExpandNew once per product entry. Each report carries the
 * app's version code as a string. The static isRunning flag is tested before the thread starts and
 * again under the class lock, so passes never overlap.
 */
package com.landalia.statistics;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

public class StatisticsSignReciever extends BroadcastReceiver {

	/**
	 * Shared by the receiver and every worker thread; volatile so the unlocked check in onReceive
	 * sees the latest write.
	 */
	public static volatile boolean isRunning = false;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.v("zjp", "action = " + intent.getAction());
		// Broadcasts arriving while a pass is under way are dropped. The flag is checked again
		// inside the thread and set in the same locked step.
		if (isRunning) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (StatisticsSignReciever.class) {
					if (isRunning) {
						return;
					}
					isRunning = true;
				}
				try {
					ComponentName cn = new ComponentName(context, StatisticsSignReciever.class);
					ActivityInfo info = context.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);

					//客户端OPVERSION
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					// The integer version code becomes text, e.g. 12 becomes "12".
					String opversion = packageInfo.versionCode + "";

					Bundle bundle = info.metaData;
					if (bundle != null) {
						Set<String> keys = bundle.keySet();
						for (String key : keys) {
							// Only keys beginning with "statistics" are read, and their values are
							// split first on ";" and then on ",", e.g. "2,foo;3,bar" yields two
							// reports.
							if (key.startsWith("statistics")) {
								String msg = bundle.getString(key);
								String[] signs = msg.split(";");
								for (String item : signs) {
									String[] temp = item.split(",");
									// Entries that do not split into exactly two parts are
									// skipped.
									if (temp.length != 2) {
										continue;
									}
									int producttype = Integer.parseInt(temp[0]);
									String productname = temp[1];
									Log.v("zjp", " producttype = " + producttype + " productname = " + productname);
									StatisticsExpandNew.dailyAttendance(context, producttype, productname, opversion);
								}
							}
						}
					}
					else {
						//没有签名(相当于type = 1)
						Log.v("zjp", " producttype = " + 1 + " productname = " + context.getPackageName());
						// With no meta-data at all, the package itself is reported as product type
						// 1.
						StatisticsExpandNew.dailyAttendance(context, 1, context.getPackageName(), opversion);
					}
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Cleared after the pass so the next broadcast can start a new one.
				isRunning = false;
			}
		}).start();
	}

}
