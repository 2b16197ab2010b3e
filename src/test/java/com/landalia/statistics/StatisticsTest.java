/*
 * Robolectric tests of statistics reporting, driven by unlock broadcasts. Each ACTION_USER_PRESENT
 * goes through Host.run, so the report's network work ends before the test asserts.
 * StubServers.statistics records each body it receives in reports, and journal() reads
 * CustomJournalDB back as strings, so a test checks both what was sent and what was recorded. The
 * server binds the fixed port named in the manifest settings, so a test starts it itself and
 * stopServer must free it afterwards; a test that starts it late sees the earlier send fail.
 */
package com.landalia.statistics;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.landalia.statistics.databaseNew.CustomJournalDB;
import com.landalia.stubs.Host;
import com.landalia.stubs.StubServers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the server's handler thread appends bodies while the test thread reads
     * the list.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @After
    public void stopServer() {
        // Null in tests that never start the server.
        if (server != null) {
            // A zero delay frees the fixed port at once, so the next test can bind it again.
            server.stop(0);
        }
    }

    private void userPresent() throws InterruptedException {
        Host.run(() -> app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT)));
    }

    private List<String> journal() {
        CustomJournalDB db = new CustomJournalDB(app).open();
        List<String> rows = new ArrayList<>();
        Cursor cursor = db.getAllTitles();
        while (cursor.moveToNext()) {
            // Columns 1 to 3 joined as one string, for example attendance|2,a|1: the row's first
            // text, the type,name product and its count.
            rows.add(cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getInt(3));
        }
        cursor.close();
        db.close();
        return rows;
    }

    @Test
    public void eachProductOfTheMetaDataIsReportedOnceADay() throws Exception {
        server = StubServers.statistics(app, reports);
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, StatisticsSignReciever.class), 0);
        receiver.metaData = new Bundle();
        // Products are separated by semicolons, each written as type,name; the entry bad has no
        // comma, and the test expects it to give no report.
        receiver.metaData.putString("statistics_products", "2,a;3,b;bad");
        // Registered back so that later lookups of the receiver see the new metadata.
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        // This serial must appear as the iccid field of every report.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8986001");

        userPresent();
        // A second unlock must add no report: each product is sent once a day, so the count stays
        // at two.
        userPresent();

        assertEquals(2, reports.size());
        assertTrue(reports.contains("type=2&name=a&opversion=1&package=com.landalia&iccid=8986001"));
        assertTrue(reports.contains("type=3&name=b&opversion=1&package=com.landalia&iccid=8986001"));
        assertEquals(2, journal().size());
        // Only the first product's row is checked in full; its count is 1 after the one successful
        // send.
        assertTrue(journal().contains("attendance|2,a|1"));
    }

    @Test
    public void withoutMetaDataThePackageIsReportedAsType1() throws Exception {
        server = StubServers.statistics(app, reports);
        userPresent();
        // With no metadata the package itself is the product, with type 1; with no SIM serial set,
        // iccid is empty.
        assertEquals(Collections.singletonList("type=1&name=com.landalia&opversion=1&package=com.landalia&iccid="), reports);
    }

    @Test
    public void aFailedSendRecordsNothingSoTheNextBroadcastRetries() throws Exception {
        // No server is listening yet, so the send fails and the test expects no journal row, which
        // leaves the product free to be sent again.
        userPresent();
        assertEquals(0, journal().size());

        server = StubServers.statistics(app, reports);
        userPresent();
        assertEquals(1, reports.size());
        // The retry is journaled as the package product of type 1 with count 1.
        assertEquals(Collections.singletonList("attendance|1,com.landalia|1"), journal());
    }

    @Test
    public void iccidIsTheSimSerialOrEmpty() {
        // Empty, not null, while no SIM serial is set.
        assertEquals("", StatisticsUtil.getIccid(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8986002");
        assertEquals("8986002", StatisticsUtil.getIccid(app));
    }

    @Test
    public void journalInsertsListsUpdatesAndDeletes() {
        CustomJournalDB db = new CustomJournalDB(app).open();
        // A null fourth value is accepted and the row id is returned; a null first value gives -1
        // instead.
        long id = db.insertAllInfo("e", "t", 1, null, "20260101000000");
        assertEquals(-1, db.insertAllInfo(null, "t", 1, "x", "20260101000000"));
        assertTrue(db.updateCount(id, 5));
        // Updating an id that has no row gives false.
        assertFalse(db.updateAllInfo(id + 1, 1, "20260101000000"));

        Cursor cursor = db.getAllTitles();
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(5, cursor.getInt(3));
        assertNull(cursor.getString(4));
        // Column 5 is a 14-digit stamp, and the test expects it no longer to hold the value given
        // at insert.
        assertTrue(cursor.getString(5).matches("\\d{14}") && !cursor.getString(5).equals("20260101000000"));
        cursor.close();

        assertTrue(db.deleteTitle(id));
        // Deleting a row that is already gone gives false.
        assertFalse(db.deleteTitle(id));
        db.close();
    }
}
