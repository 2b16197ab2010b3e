/*
 * Robolectric tests of WeatherProvider, which answers WeatherQueryItem callers with weather read
 * from a weather client's content provider, here WeatherClient. widget() builds a caller whose
 * listener turns each callback into a string in events or otherEvents, and the tests assert on
 * those lists. queryWeather returns an index that refreshWeather, enterWeatherClient, cancleQuery
 * and downloadWeatherClient then take. The main looper is paused, so posted work, change
 * notifications, broadcasts and the 3-second search timer run only when Host.idle or Host.run
 * advances it, and each test chooses how far. Download tests serve files from a temporary folder
 * through StubServers.download.
 */
package com.landalia.weather;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.landalia.R;
import com.landalia.stubs.Host;
import com.landalia.stubs.StubServers;
import com.landalia.stubs.WeatherClient;
import com.landalia.weather.WeatherQueryItem.WeatherQueryCallBackListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.landalia.stubs.WeatherClient.DEFAULT_AUTHORITY;
import static com.landalia.stubs.WeatherClient.DEFAULT_PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherProviderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new provider per test, since JUnit builds a fresh instance for each test method.
     */
    private final WeatherProvider provider = new WeatherProvider();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> otherEvents = Collections.synchronizedList(new ArrayList<String>());

    // A widget that records its callbacks as "city condition updateTime", "fail ...", "dialog", "n%"
    private WeatherQueryItem widget(final List<String> record) {
        WeatherQueryItem item = new WeatherQueryItem();
        item.setContext(app);
        // A handler on the paused main looper, whose posts run only when the test idles it.
        item.setHandler(new Handler(Looper.getMainLooper()));
        item.setListener(new WeatherQueryCallBackListener() {
            public void querySuccess(WeatherEntity weather) {
                // For example Shenzhen, sunny, its update time and 4: the condition arrives
                // lower-cased, and the last field counts the days to come.
                record.add(weather.getCurrentSelectCityEntity().getNameEnglish() + " "
                        + weather.getCurrentWeatherInfo().getConditionType() + " "
                        + weather.getCurrentSelectCityEntity().getUpdateTime() + " "
                        + weather.getFutureWeatherInfoList().size());
            }

            public void queryFail(ErrorType errorType) {
                record.add("fail " + errorType);
            }

            public void showDownloadWeatherClientDialog() {
                record.add("dialog");
            }

            public void downloadWeatherClientProgress(int progress) {
                record.add(progress + "%");
            }
        });
        return item;
    }

    private WeatherClient shenzhen() throws Exception {
        // The client under the default authority and package, holding one city, Sunny at 20
        // degrees and four future days.
        WeatherClient client = WeatherClient.install(app, DEFAULT_AUTHORITY, DEFAULT_PACKAGE);
        client.put("Shenzhen", "2026-12-15 08:00:00", "Sunny", 20, "Cloudy", "Rain", "Sunny", "Snow");
        return client;
    }

    private void setCondition(String condition) {
        ContentValues values = new ContentValues();
        values.put("condition", condition);
        // Changes the current condition of every row; idling then delivers the change notification
        // to whoever observes the client.
        app.getContentResolver().update(WeatherClient.uri(DEFAULT_AUTHORITY, "querycurweather"), values, null, null);
        Host.idle(Duration.ZERO);
    }

    @Test
    public void queryReadsTheClientAndALaterCallerGetsTheCache() throws Exception {
        shenzhen();
        // Answered without idling: the test expects the client's rows to be read and reported at
        // once.
        provider.queryWeather(widget(events));
        assertEquals(Arrays.asList("Shenzhen sunny 2026-12-15 08:00:00 4"), events);

        // Emptied, but its change is not delivered yet: the second caller is served from the cache
        app.getContentResolver().delete(WeatherClient.uri(DEFAULT_AUTHORITY, "querycity"), null, null);
        provider.queryWeather(widget(otherEvents));
        assertEquals(Arrays.asList("Shenzhen sunny 2026-12-15 08:00:00 4"), otherEvents);
    }

    @Test
    public void aChangeOfTheClientQueriesAgainUntilCancelled() throws Exception {
        shenzhen();
        WeatherQueryItem item = widget(events);
        // The index names this caller in later calls; the second caller stays registered beside
        // it.
        int index = provider.queryWeather(item);
        provider.queryWeather(widget(otherEvents));
        // Querying again with the same item gives back the same index rather than a new one.
        assertEquals(index, provider.queryWeather(item));
        setCondition("Snow");
        // The change reaches the first caller as a fresh query carrying the new condition.
        assertEquals("Shenzhen snow 2026-12-15 08:00:00 4", events.get(events.size() - 1));

        provider.cancleQuery(index);
        int count = events.size();
        setCondition("Fog");
        // After cancelling, a further change gives the first caller no callback.
        assertEquals(count, events.size());
    }

    @Test
    public void refreshSendsTheBroadcastAndTheClientsAnswerIsRead() throws Exception {
        shenzhen();
        int index = provider.queryWeather(widget(events));
        provider.refreshWeather(index);
        // refreshWeather sends the client's refresh broadcast, and the first broadcast recorded is
        // expected to be it.
        assertEquals(WeatherClient.REFRESH_WEATHER_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Idling lets the client's receiver stamp a new update time, whose change notification
        // gives the caller a second report that differs from the first.
        Host.idle(Duration.ZERO);
        assertEquals(2, events.size());
        assertNotEquals(events.get(0), events.get(1));
    }

    @Test
    public void enterWeatherClientStartsTheClientInUse() throws Exception {
        shenzhen();
        provider.enterWeatherClient(provider.queryWeather(widget(events)));
        assertEquals(DEFAULT_PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void withoutAnyClientTheDownloadDialogIsShown() {
        int index = provider.queryWeather(widget(events));
        // Cancelling the dialog does not drop the caller: entering the client afterwards shows the
        // dialog again.
        provider.downloadWeatherClientCancel();
        provider.enterWeatherClient(index);
        // With no client installed at all, both dialogs come at once, without any idling.
        assertEquals(Arrays.asList("dialog", "dialog"), events);
    }

    @Test
    public void theUriSearchFindsAnotherClientAfter3Seconds() throws Exception {
        // A client under another authority and package, known only through its answer to the URI
        // search broadcast; three future days give a count of 3.
        WeatherClient.install(app, "com.example.other", "com.example.other")
                .put("Beijing", "2026-12-15 09:00:00", "Fog", -5, "Snow", "Snow", "Snow");
        int index = provider.queryWeather(widget(events));
        // Idling adds up on the looper clock: 2900 ms gives nothing, and the extra 100 ms reaches
        // the 3-second mark where the search result is used.
        Host.idle(Duration.ofMillis(2900));
        assertEquals(0, events.size());

        Host.idle(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Beijing fog 2026-12-15 09:00:00 3"), events);
        provider.enterWeatherClient(index);
        // Entering now starts the package found by the search, not the default one.
        assertEquals("com.example.other", shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void aCallerCancelledDuringTheUriSearchLeavesTheNextQueryFree() throws Exception {
        WeatherClient.install(app, "com.example.other", "com.example.other");
        // Cancelled at once, while its search is still running.
        provider.cancleQuery(provider.queryWeather(widget(otherEvents)));
        Host.idle(Duration.ofSeconds(3));
        // Queried only after the first search's 3 seconds are over.
        provider.queryWeather(widget(events));
        Host.idle(Duration.ofSeconds(3));
        // The test expects the second caller to reach an end of its own, the dialog (the only
        // client holds no rows), and the cancelled caller to hear nothing.
        assertEquals(Arrays.asList("dialog"), events);
        assertEquals(0, otherEvents.size());
    }

    @Test
    public void convertConditionGivesTypeAndTextForTheCountry() {
        WeatherUtils utils = WeatherUtils.build.getWeatherUtilsInstance();
        // The result is the type, then the text; for CN the text is localized, unlike the English
        // text given for US.
        assertArrayEquals(new String[] {"rain", "雨"}, utils.convertCondition("Light Rain", "CN"));
        assertArrayEquals(new String[] {"rain", "Rain"}, utils.convertCondition("showers", "US"));
        // A condition with no match gives type unknown and keeps the given text.
        assertArrayEquals(new String[] {"unknown", "Hail"}, utils.convertCondition("Hail", "CN"));
    }

    private void download() throws InterruptedException {
        // Runs inside Host.run, so the download thread is joined and its posted progress callbacks
        // are delivered before asserting.
        final int index = provider.queryWeather(widget(events));
        // Layout and view ids for the notification, strings for its messages, an icon, the title,
        // and the package to fetch.
        Host.run(() -> provider.downloadWeatherClient(index, R.layout.download_notification,
                R.id.download_title, R.id.download_percent, R.id.download_progress,
                R.string.download_no_sdcard, R.string.download_no_network, R.string.download_already_downloading,
                R.string.download_notify_downloading, R.string.download_notify_fail, R.string.download_notify_finish,
                R.drawable.ic_download, "Weather", DEFAULT_PACKAGE));
    }

    @Test
    public void theDownloadedClientIsInstalledStartedAndQueried() throws Exception {
        // 100000 zero bytes named after the package with .apk; only the length is checked, against
        // the file handed to the installer.
        Files.write(new File(folder.getRoot(), DEFAULT_PACKAGE + ".apk").toPath(), new byte[100000]);
        HttpServer server = StubServers.download(app, folder.getRoot());
        try {
            download();
        } finally {
            server.stop(0);
        }
        assertEquals("100%", events.get(events.size() - 1));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The saved file has the full served length, so the whole body was written.
        assertEquals(100000, new File(installer.getData().getPath()).length());

        shenzhen();
        // The platform's broadcast for a newly installed package, naming the downloaded one.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + DEFAULT_PACKAGE)));
        Host.idle(Duration.ZERO);
        // The test expects the new client to be started once the broadcast is delivered.
        assertEquals(DEFAULT_PACKAGE, shadowOf(app).getNextStartedActivity().getPackage());
        // After the 3-second search, the caller is served from the newly installed client.
        Host.idle(Duration.ofSeconds(3));
        assertEquals("Shenzhen sunny 2026-12-15 08:00:00 4", events.get(events.size() - 1));
    }

    @Test
    public void aMissingFileFailsTheDownload() throws Exception {
        HttpServer server = StubServers.download(app, folder.getRoot());
        try {
            download();
        } finally {
            server.stop(0);
        }
        // The server answers 404 because no file was written; the caller saw the dialog, then this
        // failure, with the enum spelled as it is.
        assertEquals(Arrays.asList("dialog", "fail DOWNLAOD_WEATHER_CLIENT_FAIL"), events);
    }

    @Test
    public void withoutNetworkTheDownloadSaysSo() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download();
        // The text of download_no_network, shown as a toast.
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
