/*
 * Exercises both features end to end under Robolectric and prints each outcome instead of
 * asserting. statistics sets up a stub report server, the receiver's product meta-data and a SIM
 * serial, sends USER_PRESENT twice and dumps the journal. weather walks one WeatherProvider
 * through a query with no client, the APK download with its notification and installer intent,
 * installing a stub client, a second widget's query, a change to the client's data, a cancel and a
 * refresh, and opening the client. A new provider then queries while only a second client holds
 * data.
 */
package com.landalia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.landalia.statistics.StatisticsSignReciever;
import com.landalia.statistics.StatisticsUtil;
import com.landalia.statistics.databaseNew.CustomJournalDB;
import com.landalia.stubs.Host;
import com.landalia.stubs.StubServers;
import com.landalia.stubs.WeatherClient;
import com.landalia.weather.FutureWeatherInfoEntity;
import com.landalia.weather.WeatherEntity;
import com.landalia.weather.WeatherProvider;
import com.landalia.weather.WeatherQueryItem;
import com.landalia.weather.WeatherQueryItem.WeatherQueryCallBackListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs every job once, as an app with a widget would, and prints what came back:
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Rule
    public TemporaryFolder apkFolder = new TemporaryFolder();

    /**
     * Every context in the test is this application, so receivers, notifications and started
     * activities all land on its shadows, where the later steps read them back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        statistics();
        weather();
    }

    private void statistics() throws Exception {
        System.out.println("== daily attendance on USER_PRESENT");
        // Synchronized because the stub server may write to it from its own handler thread while
        // this thread reads it.
        List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = StubServers.statistics(app, reports);
        // The embedding app lists its products in the receiver's meta-data
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
                new ComponentName(app, StatisticsSignReciever.class), 0);
        // A fresh Bundle replaces any meta-data the receiver already had. Each entry has the
        // type,name form that dailyAttendance uses as its journal logtext, e.g. type 2 and name
        // clock give "2,clock".
        receiver.metaData = new Bundle();
        receiver.metaData.putString("statistics_products", "2,clock;3,weather");
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        // Gives the shadow a SIM serial so StatisticsUtil.getIccid, whose result goes into each
        // report's iccid field, has something to return; the same value is printed again at the
        // end.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimSerialNumber("89860012345678901234");

        Host.run(() -> app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)));
        System.out.println("statistics server received: " + reports);
        printJournal();
        System.out.println("a second USER_PRESENT today:");
        // dailyAttendance returns early for a product whose journal row already carries today's
        // yyyyMMdd in uploadtime. Any report accepted after the first broadcast is therefore not
        // posted again, and the total printed next does not grow.
        Host.run(() -> app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)));
        System.out.println("statistics server received: " + reports.size() + " reports in all");
        server.stop(0);

        System.out.println("== ICCID: " + StatisticsUtil.getIccid(app));
    }

    /**
     * Reads columns by position, so it relies on getAllTitles returning them in the order the
     * header line names; the cursor is closed before the database.
     */
    private void printJournal() {
        System.out.println("== journal rows (_id, event, logtext, count, append, uploadtime):");
        CustomJournalDB journal = new CustomJournalDB(app).open();
        Cursor cursor = journal.getAllTitles();
        while (cursor.moveToNext()) {
            System.out.println("  " + cursor.getLong(0) + ", " + cursor.getString(1) + ", " + cursor.getString(2)
                    + ", " + cursor.getInt(3) + ", " + cursor.getString(4) + ", " + cursor.getString(5));
        }
        cursor.close();
        journal.close();
    }

    private void weather() throws Exception {
        System.out.println("== query with no weather client installed");
        WeatherProvider provider = new WeatherProvider();
        int index = provider.queryWeather(widget("widget"));

        System.out.println("== the widget downloads the client");
        // 200000 zero bytes under the name <package>.apk, which is the name fetch requests, so the
        // download runs through many percentage steps.
        Files.write(new File(apkFolder.getRoot(), WeatherClient.DEFAULT_PACKAGE + ".apk").toPath(), new byte[200000]);
        HttpServer downloads = StubServers.download(app, apkFolder.getRoot());
        // The resource ids follow initResId's parameter order. "Weather" becomes the notification
        // title, and DEFAULT_PACKAGE is the package whose APK is fetched and installed.
        Host.run(() -> provider.downloadWeatherClient(index, R.layout.download_notification,
                R.id.download_title, R.id.download_percent, R.id.download_progress,
                R.string.download_no_sdcard, R.string.download_no_network, R.string.download_already_downloading,
                R.string.download_notify_downloading, R.string.download_notify_fail, R.string.download_notify_finish,
                R.drawable.ic_download, "Weather", WeatherClient.DEFAULT_PACKAGE));
        downloads.stop(0);
        // showNotification uses packname.hashCode() as the id, so a successful download leaves a
        // single notification carrying the finish message and 100%.
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            TextView percent = notification.contentView.apply(app, null).findViewById(R.id.download_percent);
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ", "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + ", " + percent.getText());
        }
        // install starts an ACTION_VIEW of the downloaded file with the APK MIME type; its data is
        // the file: URI printed here.
        Intent installer = shadowOf(app).getNextStartedActivity();
        System.out.println("installer: " + installer + " on " + installer.getData());

        System.out.println("the installer adds the package, whose provider holds Shenzhen's weather:");
        WeatherClient client = WeatherClient.install(app, WeatherClient.DEFAULT_AUTHORITY, WeatherClient.DEFAULT_PACKAGE);
        client.put("Shenzhen", "2026-12-15 08:00:00", "Sunny", 20, "Cloudy", "Rain", "Sunny", "Snow");
        // The package: URI's scheme-specific part equals DEFAULT_PACKAGE, so the receiver that
        // install registered matches, unregisters itself and calls onInstallSuccess.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + WeatherClient.DEFAULT_PACKAGE)));
        Host.idle(Duration.ZERO);
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
        Host.idle(Duration.ofSeconds(3));

        System.out.println("== a second widget is served from the cache");
        int second = provider.queryWeather(widget("second widget"));

        System.out.println("== the client's weather changes to a thunderstorm");
        ContentValues thunder = new ContentValues();
        thunder.put("condition", "Thunderstorm");
        app.getContentResolver().update(WeatherClient.uri(WeatherClient.DEFAULT_AUTHORITY, "querycurweather"), thunder, null, null);
        Host.idle(Duration.ZERO);

        System.out.println("== the second widget cancels; the first refreshes");
        // second is used only to cancel, while index keeps serving the first widget's refresh and
        // its entry into the client.
        provider.cancleQuery(second);
        provider.refreshWeather(index);
        Host.idle(Duration.ZERO);

        System.out.println("== open the client");
        provider.enterWeatherClient(index);
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());

        System.out.println("== the default client is empty; another client holds Beijing's weather");
        for (String path : new String[] {"querycity", "querycurweather", "queryfutureweather"}) {
            app.getContentResolver().delete(WeatherClient.uri(WeatherClient.DEFAULT_AUTHORITY, path), null, null);
        }
        WeatherClient.install(app, "com.example.otherweather", "com.example.otherweather")
                .put("Beijing", "1765785600000", "Snow", -5, "Snow", "Fog", "Sunny", "Overcast");
        // third belongs to this new instance and is passed back only to it.
        WeatherProvider other = new WeatherProvider();
        int third = other.queryWeather(widget("third widget"));
        System.out.println("waiting 3 s for the clients' replies");
        Host.idle(Duration.ofSeconds(3));
        other.enterWeatherClient(third);
        System.out.println("started: " + shadowOf(app).getNextStartedActivity());
    }

    /**
     * Each callback prints the widget's name so the output shows which query produced it; the
     * handler is bound to the main looper.
     */
    private WeatherQueryItem widget(final String name) {
        WeatherQueryItem item = new WeatherQueryItem();
        item.setContext(app);
        item.setHandler(new Handler(Looper.getMainLooper()));
        item.setListener(new WeatherQueryCallBackListener() {
            @Override
            public void querySuccess(WeatherEntity weather) {
                StringBuilder days = new StringBuilder();
                for (FutureWeatherInfoEntity day : weather.getFutureWeatherInfoList()) {
                    days.append(" ").append(day.getDayOfWeek()).append(":").append(day.getConditionType())
                            .append(" ").append(day.getLowTC()).append("~").append(day.getHighTC());
                }
                System.out.println(name + " querySuccess: " + weather.getCurrentSelectCityEntity().getNameEnglish()
                        + " updated " + weather.getCurrentSelectCityEntity().getUpdateTime()
                        + ", today " + weather.getCurrentWeatherInfo().getConditionType()
                        + " (" + weather.getCurrentWeatherInfo().getCondition() + ") "
                        + weather.getCurrentWeatherInfo().getCurTC() + "C, days to come:" + days);
            }

            @Override
            public void queryFail(ErrorType errorType) {
                System.out.println(name + " queryFail: " + errorType);
            }

            @Override
            public void showDownloadWeatherClientDialog() {
                System.out.println(name + " showDownloadWeatherClientDialog");
            }

            @Override
            public void downloadWeatherClientProgress(int progress) {
                System.out.println(name + " download progress " + progress + "%");
            }
        });
        return item;
    }
}
