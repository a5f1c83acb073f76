/*
 * Checks LogReportManager from outside, through its two record stores and the uploads the server
 * receives. Sent events become JSON records under one SharedPreferences key per store. They leave
 * through the main-looper timer, at once on an ad show, or through refreshCrashData. The timer and
 * the ad show upload only once a gate is open, which a stored OAID, an out-of-app event or a
 * finished OAID lookup each opens, while refreshCrashData uploads regardless. Each test starts
 * from the reset state LogServerTestBase gives it.
 */
package com.obdano.optimization.logreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obdano.optimization.LogServerTestBase;
import com.sen.basic.base.BaseApplication;
import com.sen.basic.constants.Constants;
import com.sen.basic.util.SPUtils;

import org.junit.Test;

import java.time.Duration;

public class LogReportManagerTest extends LogServerTestBase {

    /**
     * Keys of the inner and ad stores, each holding a JSON array of record strings.
     */
    private static final String INNER = "huosuqllog_crash_inner";
    private static final String AD = "huosuqllog_crash_ad";

    private final LogReportManager manager = LogReportManager.INSTANCE;
    private final Context context = BaseApplication.context;

    private static JSONArray stored(String key) {
        // A store that was never written reads back as the default and counts as empty.
        String json = SPUtils.get(BaseApplication.context, key, "");
        return json.isEmpty() ? new JSONArray() : JSON.parseArray(json);
    }

    private static JSONObject storedRecord(String key, int index) {
        // Records sit in the array as JSON text, so each element is parsed a second time.
        return JSON.parseObject(stored(key).getString(index));
    }

    private static void runTimer() {
        // Moves the main looper's clock 10 s ahead and runs every task due by then, the upload
        // timer included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private JSONObject uploaded(int upload, int record) {
        // upload indexes the server's uploads in order of arrival, and record indexes the entries
        // of that upload's batch.
        return server.uploads.get(upload).records.getJSONObject(record);
    }

    @Test
    public void innerEventIsStoredThenUploadedByTheTimerWithTheToken() throws Exception {
        SPUtils.put(context, "huosuqluser_oaid", "oaid-1");
        SPUtils.put(context, "huosuqluser_token", "tok-1");
        // The record copies the type's three codes and gets seq 1 as the process's first record;
        // since notFirst is false, its object data gains "first":1.
        manager.sendInnerEvent(LogInnerType.K_ALIVE, "{\"page\":3}");
        JSONObject record = storedRecord(INNER, 0);
        assertEquals("K0101", record.getString("type"));
        assertEquals("alive", record.getString("ocode"));
        assertEquals("inner", record.getString("otype"));
        assertEquals(1, record.getIntValue("seq"));
        assertEquals(JSON.parseObject("{\"page\":3,\"first\":1}"), JSON.parseObject(record.getString("data")));

        // The stored OAID opens the gate, so the timer sends the batch with the stored token and
        // empties the store.
        runTimer();
        awaitMain(() -> server.uploads.size() == 1);
        assertEquals("/log/inner", server.uploads.get(0).path);
        assertEquals("tok-1", server.uploads.get(0).token);
        assertEquals(record, uploaded(0, 0));
        assertEquals(0, stored(INNER).size());
    }

    @Test
    public void outOfAppEventOpensTheGate() throws Exception {
        // Called on the class, with no OAID stored; this alone opens the gate, and the data holds
        // only first.
        LogReportManager.sendOutInnerEvent(LogInnerType.K_ALIVE);
        runTimer();
        awaitMain(() -> server.uploads.size() == 1);
        assertEquals("{\"first\":1}", uploaded(0, 0).getString("data"));
    }

    @Test
    public void videoEventCarriesItsFields() throws Exception {
        manager.setGetUserOaidFinish(true);
        // Video overload: "group-7", 120 and 30 land in videogroupid, videotime and videopaytime.
        manager.sendInnerEvent(LogInnerType.K_ALIVE, "group-7", 120, 30);
        runTimer();
        awaitMain(() -> server.uploads.size() == 1);
        JSONObject record = uploaded(0, 0);
        assertEquals("group-7", record.getString("videogroupid"));
        assertEquals(120, record.getIntValue("videotime"));
        assertEquals(30, record.getIntValue("videopaytime"));
    }

    @Test
    public void adShowUploadsTheAdStoreAtOnceAndOtherAdEventsWaitForTheTimer() throws Exception {
        SPUtils.put(context, "huosuqluser_oaid", "oaid-1");
        SPUtils.put(context, "huosuqluser_uid", "user-9");
        // Three overloads: placement fields with null data and a task id, placement fields with
        // data, and an adInfo object in their place; none of them uploads.
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adTrigger, "native", "place-1", null, "task-5");
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adLoad, "native", "place-1", "{\"k\":1}");
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adClick, new Object(), "native");
        assertEquals(3, stored(AD).size());
        // With an always-true condition, awaitMain just runs the main looper once, so any posted
        // upload would show before the check.
        awaitMain(() -> true);
        assertTrue(server.uploads.isEmpty());

        // With the gate open through the stored OAID, an ad show uploads the whole ad store at
        // once, its own record included: 3 + 1 = 4 records.
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adShow, "native", "place-1");
        awaitMain(() -> server.uploads.size() == 1);
        assertEquals("/log/ad", server.uploads.get(0).path);
        JSONArray records = server.uploads.get(0).records;
        assertEquals(4, records.size());
        JSONObject trigger = records.getJSONObject(0);
        assertEquals(LogReportManager.adTrigger, trigger.getString("type"));
        assertEquals("A0101", trigger.getString("adcode"));
        assertEquals("splash", trigger.getString("adtype"));
        assertEquals("native", trigger.getString("toponadformat"));
        assertEquals("place-1", trigger.getString("toponplacementid"));
        // getIntValue also gives 0 when ecpm is absent; userkey is taken from the stored uid.
        assertEquals(0, trigger.getIntValue("ecpm"));
        assertEquals("user-9", trigger.getString("userkey"));
        // Null data with a task id still becomes an object, holding first and taskId.
        assertEquals(JSON.parseObject("{\"first\":1,\"taskId\":\"task-5\"}"), JSON.parseObject(trigger.getString("data")));
        // adInfo given: no placement fields
        assertFalse(records.getJSONObject(2).containsKey("toponadformat"));
        // seq runs 1 to 4 over the ad records in the order they were sent.
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, records.getJSONObject(i).getIntValue("seq"));
        }
        assertEquals(0, stored(AD).size());

        // The ad counter keeps going after the upload, so this record is seq 5, and it waits for
        // the timer.
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adFail, new Object(), "native", "task-6");
        runTimer();
        awaitMain(() -> server.uploads.size() == 2);
        assertEquals(5, uploaded(1, 0).getIntValue("seq"));
    }

    @Test
    public void heartbeatIsSentAtMostOncePerAliveTime() throws Exception {
        // Two quick calls store one heartbeat; with no alive_time stored, the interval is 60.
        manager.upAlive(context);
        manager.upAlive(context);
        assertEquals(1, stored(INNER).size());
        assertEquals(JSON.parseObject("{\"interval\":60,\"first\":1}"), JSON.parseObject(storedRecord(INNER, 0).getString("data")));

        // alive_time 1 shortens the interval to 1, so after a 1 s sleep a second heartbeat is
        // stored.
        SPUtils.put(context, "alive_time", 1);
        Thread.sleep(1000);
        manager.upAlive(context);
        assertEquals(JSON.parseObject("{\"interval\":1,\"first\":1}"), JSON.parseObject(storedRecord(INNER, 1).getString("data")));
    }

    @Test
    public void refreshUploadsBothStoresWithTheGateShut() throws Exception {
        // No OAID, no out-of-app event and no finished lookup: neither the timer nor the ad show
        // uploads.
        manager.sendInnerEvent(LogInnerType.K_ALIVE);
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adShow, "native", "place-1");
        runTimer();
        awaitMain(() -> true);
        assertTrue(server.uploads.isEmpty());
        assertEquals(1, stored(INNER).size());
        assertEquals(1, stored(AD).size());

        // refreshCrashData sends each store once, with the gate shut, and leaves both empty.
        manager.refreshCrashData(context);
        awaitMain(() -> server.uploads.size() == 2);
        assertEquals(0, stored(INNER).size());
        assertEquals(0, stored(AD).size());
    }

    @Test
    public void failedBatchIsWrittenBackAfterNewRecordsAndGoesOnALaterCycle() throws Exception {
        // With the server down, refresh's uploads fail; the inner batch (seq 1) is written back
        // after the later inner event (seq 2), giving the order 2, 1.
        server.stop();
        manager.sendInnerEvent(LogInnerType.K_ALIVE);
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adClick, "native", "place-1");
        manager.refreshCrashData(context);
        manager.sendInnerEvent(LogInnerType.K_ALIVE);
        awaitMain(() -> stored(INNER).size() == 2 && stored(AD).size() == 1);
        assertEquals(2, storedRecord(INNER, 0).getIntValue("seq"));
        assertEquals(1, storedRecord(INNER, 1).getIntValue("seq"));

        // A new server on the same port plus the opened gate let the timer send both stores.
        startLogServer();
        manager.setGetUserOaidFinish(true);
        runTimer();
        awaitMain(() -> server.uploads.size() == 2);
        assertEquals(0, stored(INNER).size());
        assertEquals(0, stored(AD).size());
    }

    @Test
    public void nullTypeStoresNothing() {
        // Every overload ignores a null type and stores nothing.
        manager.sendInnerEvent(null);
        LogReportManager.sendOutInnerEvent(null);
        manager.sendInnerEvent(null, "{}");
        manager.sendInnerEvent(null, "g", 1, 1);
        manager.sendAdEvent(null, LogReportManager.adShow, "native", "place-1");
        assertEquals(0, stored(INNER).size());
        assertEquals(0, stored(AD).size());
    }

    @Test
    public void dataKeepsItsFormOnceNotFirstOrWhenItIsNoObject() {
        // Text that is no JSON object is kept as it is, even while first is being added.
        manager.sendInnerEvent(LogInnerType.K_ALIVE, "plain text");
        // From here on, object data is stored unchanged, and a call without data leaves data
        // empty.
        Constants.notFirst = true;
        manager.sendInnerEvent(LogInnerType.K_ALIVE, "{\"page\":3}");
        manager.sendInnerEvent(LogInnerType.K_ALIVE);
        assertEquals("plain text", storedRecord(INNER, 0).getString("data"));
        assertEquals("{\"page\":3}", storedRecord(INNER, 1).getString("data"));
        assertNull(storedRecord(INNER, 2).get("data"));
    }

    @Test
    public void adDataTakesTheTaskIdOnlyWhenItIsAnObject() {
        // With notFirst set, only the task id is merged, and only into object data.
        Constants.notFirst = true;
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adLoad, "native", "place-1", "{\"k\":1}", "task-5");
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adLoad, "native", "place-1", "plain", "task-5");
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adLoad, "native", "place-1");
        assertEquals(JSON.parseObject("{\"k\":1,\"taskId\":\"task-5\"}"), JSON.parseObject(storedRecord(AD, 0).getString("data")));
        assertEquals("plain", storedRecord(AD, 1).getString("data"));
        assertNull(storedRecord(AD, 2).get("data"));
    }

    @Test
    public void innerAndAdEventsCountTheirOwnSeq() {
        // The stores count separately: the inner records get 1 and 2, while the ad record sent
        // between them gets 1.
        manager.sendInnerEvent(LogInnerType.K_ALIVE);
        manager.sendAdEvent(LogAdType.SPLASH, LogReportManager.adLoad, "native", "place-1");
        manager.sendInnerEvent(LogInnerType.K_ALIVE);
        assertEquals(2, storedRecord(INNER, 1).getIntValue("seq"));
        assertEquals(1, storedRecord(AD, 0).getIntValue("seq"));
    }
}
