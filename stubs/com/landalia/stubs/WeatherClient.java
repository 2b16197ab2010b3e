/*
 * Stand-in for the weather client, another app that is not here. Its ContentProvider holds the
 * weather rows put into it and answers querycity, querycurweather and queryfutureweather with them,
 * notifying content://<authority>/dblisterner on every change. Its receiver answers the refresh
 * action (stamps the city's updateTime now) and the URI search action (replies with its own URIs).
 * install() does the host's part under Robolectric: it registers the provider, the receiver and
 * the package's launch activity.
 */
package com.landalia.stubs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class WeatherClient extends ContentProvider {

    public static final String DEFAULT_AUTHORITY = "com.landalia.app.cooeeweather.dataprovider";
    public static final String DEFAULT_PACKAGE = "com.landalia.widget.samweatherclock";
    public static final String REFRESH_WEATHER_ACTION = "com.landalia.app.weatherclientrefreshweather";
    public static final String URI_SEARCH_ACTION = "com.landalia.app.weatherclienturisearch";
    private static final String URI_SEARCH_RESULT = "com.landalia.app.weatherclienturisearchresult";

    private final Map<String, List<ContentValues>> tables = new HashMap<>();
    private String authority;

    public static WeatherClient install(Context context, String authority, String packageName) throws Exception {
        WeatherClient client = Robolectric.setupContentProvider(WeatherClient.class, authority);
        client.authority = authority;
        IntentFilter filter = new IntentFilter(REFRESH_WEATHER_ACTION);
        filter.addAction(URI_SEARCH_ACTION);
        context.registerReceiver(new Receiver(authority, packageName), filter);

        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        ComponentName receiver = new ComponentName(packageName, Receiver.class.getName());
        packageManager.addReceiverIfNotPresent(receiver);
        packageManager.addIntentFilterForReceiver(receiver, filter);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, launcher);
        return client;
    }

    /**
     * Puts a city with today's weather and one row per day to come, as the client does once it has
     * fetched them. Temperatures are given in Celsius; highs and lows lie 4 degrees either side.
     */
    public void put(String city, String updateTime, String condition, int celsius, String... futureConditions) {
        ContentValues values = new ContentValues();
        values.put("nameChina", city);
        values.put("nameEnglish", city);
        values.put("updateTime", updateTime);
        insert(uri(authority, "querycity"), values);
        values = temperatures(condition, celsius);
        values.put("curTC", String.valueOf(celsius));
        values.put("curFC", String.valueOf(celsius * 9 / 5 + 32));
        insert(uri(authority, "querycurweather"), values);
        for (int day = 0; day < futureConditions.length; day++) {
            values = temperatures(futureConditions[day], celsius + day);
            values.put("dayOfWeek", String.valueOf(day + 1));
            insert(uri(authority, "queryfutureweather"), values);
        }
    }

    private static ContentValues temperatures(String condition, int celsius) {
        ContentValues values = new ContentValues();
        values.put("condition", condition);
        values.put("highTC", String.valueOf(celsius + 4));
        values.put("highFC", String.valueOf((celsius + 4) * 9 / 5 + 32));
        values.put("lowTC", String.valueOf(celsius - 4));
        values.put("lowFC", String.valueOf((celsius - 4) * 9 / 5 + 32));
        return values;
    }

    public static Uri uri(String authority, String path) {
        return Uri.parse("content://" + authority + "/" + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = rows(uri);
        // Projection, selection and sort order are ignored: every row comes back with the columns
        // of the first row's keys, and an empty table gives a cursor with no columns.
        String[] columns = rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues values : rows) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = values.get(columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows(uri).add(new ContentValues(values));
        changed(uri);
        // Returns the table URI itself, not one naming the new row.
        return uri;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Selection is ignored, so every row of the table takes the values.
        for (ContentValues row : rows(uri)) {
            row.putAll(values);
        }
        changed(uri);
        return rows(uri).size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = rows(uri).size();
        // Selection is ignored; the whole table is emptied.
        rows(uri).clear();
        changed(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; no MIME type is given for any URI.
        return null;
    }

    private List<ContentValues> rows(Uri uri) {
        // Tables are keyed by the last path segment only.
        return tables.computeIfAbsent(uri.getLastPathSegment(), path -> new ArrayList<>());
    }

    private void changed(Uri uri) {
        // Every change notifies the authority's one dblisterner URI, not the changed URI.
        getContext().getContentResolver().notifyChange(uri(uri.getAuthority(), "dblisterner"), null);
    }

    static class Receiver extends BroadcastReceiver {
        private final String authority;
        private final String packageName;

        Receiver(String authority, String packageName) {
            this.authority = authority;
            this.packageName = packageName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (REFRESH_WEATHER_ACTION.equals(intent.getAction())) {
                ContentValues values = new ContentValues();
                // The refresh stamp is epoch milliseconds, not the date form that put() writes.
                values.put("updateTime", String.valueOf(System.currentTimeMillis()));
                context.getContentResolver().update(uri(authority, "querycity"), values, null, null);
            } else {
                context.sendBroadcast(new Intent(URI_SEARCH_RESULT)
                        .putExtra(URI_SEARCH_RESULT + ".tag", packageName)
                        .putExtra(URI_SEARCH_RESULT + ".listaneruri", uri(authority, "dblisterner").toString())
                        .putExtra(URI_SEARCH_RESULT + ".cityuri", uri(authority, "querycity").toString())
                        .putExtra(URI_SEARCH_RESULT + ".weathertodayuri", uri(authority, "querycurweather").toString())
                        .putExtra(URI_SEARCH_RESULT + ".weatherforecasturi", uri(authority, "queryfutureweather").toString()));
            }
        }
    }
}
