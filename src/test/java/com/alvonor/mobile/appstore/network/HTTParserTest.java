/*
 * Exercises HTTParser's session handling, its cached picks and its mapping of stored download
 * states, against the store from TestSupport.store() and one local HTTP server that refuses every
 * login. The tests steer HTTParser through static state in GeneralUtil. They zero the user's sid
 * assign time before requests and clear the isPicksCacheUpdatable flag, which they set back to
 * true in finally. The picks tests first delete their cache files so that pages from an earlier
 * test are not read back.
 */
package com.alvonor.mobile.appstore.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.MatrixCursor;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.User;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class HTTParserTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    private final Context mCtx = RuntimeEnvironment.getApplication();

    @Test
    public void loginIssuesAKeptSessionAndIsRepeatedAfterE04() throws Exception {
        StoreServer store = TestSupport.store();
        // With a new, empty User stored, checkUserLogin has to log in.
        GeneralUtil.setUser(mCtx, new User());
        assertTrue(HTTParser.checkUserLogin(mCtx));
        User user = GeneralUtil.getUser(mCtx);
        // The uid is the one the store assigned to this device's IMEI.
        assertEquals(store.uids.get(GeneralUtil.getIMEI(mCtx)), user.getUid());
        String sid = user.getSid();
        // The sid is also saved in the general_util preferences, so it outlives the in-memory
        // user.
        assertEquals(sid, mCtx.getSharedPreferences("general_util", 0).getString("sid", null));

        // Dropping the session on the store makes the next call answer e04.
        store.sessions.remove(sid);
        // The refused call hands the e04 result back to its caller but replaces the sid, so
        // repeating the same request succeeds.
        HashMap<String, Object> refused = HTTParser.getAuthorInfo(mCtx, "1");
        assertEquals("e04", refused.get("errno"));
        assertNotEquals(sid, GeneralUtil.getUser(mCtx).getSid());
        assertTrue((Boolean) HTTParser.getAuthorInfo(mCtx, "1").get("reqsuccess"));
    }

    @Test
    public void storedDownloadStatesMapToAppStates() throws Exception {
        File kept = File.createTempFile("app", ".apk");
        // Columns as getAppStatus reads them: pid, stored download status and local path.
        MatrixCursor stored = new MatrixCursor(new String[] {"pid", "download_status", "local_path"});
        stored.addRow(new Object[] {"1", 1, null});
        stored.addRow(new Object[] {"2", 3, kept.getPath()});
        stored.addRow(new Object[] {"3", 3, kept.getPath() + ".gone"});
        stored.addRow(new Object[] {"4", 6, null});
        stored.addRow(new Object[] {"5", 2, null});
        // The mapping checked here: status 1 gives 0; status 3 with its file present gives 4;
        // status 3 with the file gone gives -1; status 6 gives 1; status 2 gives -1; and a pid
        // with no row gives -1.
        assertEquals(0, HTTParser.getAppStatus(stored, "1"));
        assertEquals(4, HTTParser.getAppStatus(stored, "2"));
        assertEquals(-1, HTTParser.getAppStatus(stored, "3"));
        assertEquals(1, HTTParser.getAppStatus(stored, "4"));
        assertEquals(-1, HTTParser.getAppStatus(stored, "5"));
        assertEquals(-1, HTTParser.getAppStatus(stored, "9"));
        kept.delete();
    }

    @Test
    public void picksCacheServesAllAppsUntilTheLoginsCounterChanges() throws Exception {
        StoreServer store = TestSupport.store();
        // Removes the cached first page so the first fetch below goes to the store.
        new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_down_cache").delete();
        // The most-downloaded app heads page one under SORT_TYPE[1].
        StoreServer.App top = store.apps.stream().max((a, b) -> a.downloads - b.downloads).get();
        String name = top.name;
        try {
            GeneralUtil.user.setSidAssignTime(0);
            // With renewal allowed, the fetch returns the store's current top app and leaves the
            // flag set.
            assertEquals(name, firstHot());
            assertTrue(GeneralUtil.isPicksCacheUpdatable);

            // With renewal off, a fresh login with the same counter, and a renamed app, the cache
            // still answers with the old name and the flag stays false.
            GeneralUtil.isPicksCacheUpdatable = false;
            GeneralUtil.user.setSidAssignTime(0);
            assertTrue(HTTParser.checkUserLogin(mCtx));
            top.name = "Renamed";
            assertEquals(name, firstHot());
            assertFalse(GeneralUtil.isPicksCacheUpdatable);

            // Zeroing the assign time once more makes the next fetch return the store's new name,
            // even though the flag is still false.
            GeneralUtil.user.setSidAssignTime(0);
            assertEquals("Renamed", firstHot());
        } finally {
            top.name = name;
            GeneralUtil.isPicksCacheUpdatable = true;
        }
    }

    @SuppressWarnings("unchecked")
    private String firstHot() throws Exception {
        HashMap<String, Object> picks = HTTParser.getAppMotoPicks(mCtx, ConstantValues.LOAD_TYPE[0], "",
                "yes", "10", "1", ConstantValues.SORT_TYPE[1]);
        return ((ArrayList<App>) picks.get("app_list")).get(0).getName();
    }

    @Test
    public void allAppsListPageTwoIsNotTheCachedFirstPage() throws Exception {
        TestSupport.store();
        // Clears the cached list so that page one comes from the store.
        new File("/data/data/com.alvonor.mobile.appstore/datacache/pick_free_cache").delete();
        GeneralUtil.user.setSidAssignTime(0);
        assertTrue(HTTParser.checkUserLogin(mCtx));
        GeneralUtil.isPicksCacheUpdatable = false;
        try {
            // With page size 2, page 2 must report page_no 2 and not the cached page 1.
            for (int page = 1; page <= 2; page++) {
                assertEquals(page, HTTParser.getAppList(mCtx, ConstantValues.LOAD_TYPE[0], "", "yes", "2",
                        "" + page, ConstantValues.SORT_TYPE[3]).get("page_no"));
            }
        } finally {
            GeneralUtil.isPicksCacheUpdatable = true;
        }
    }

    @Test
    public void aLoginAnsweredE04IsNotRepeatedFromWithinItself() throws Exception {
        AtomicInteger logins = new AtomicInteger();
        // Port 0 lets the system choose a free loopback port.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request, whatever its path, is counted as a login and gets an e04 answer.
        s.createContext("/", x -> {
            logins.incrementAndGet();
            byte[] b = "{\"proto\":1,\"reqsuccess\":false,\"errno\":\"e04\",\"errmsg\":\"expired\"}".getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        String host = System.getProperty("appstore.host");
        // Points HTTParser at this server through the appstore.host property, which is restored in
        // finally.
        System.setProperty("appstore.host", "127.0.0.1:" + s.getAddress().getPort());
        try {
            assertEquals("e04", HTTParser.getUserLogin(mCtx).get("errno"));
            // Exactly one request is made: an e04 answer to the login itself does not trigger
            // another login.
            assertEquals(1, logins.get());
        } finally {
            System.setProperty("appstore.host", host);
            s.stop(0);
        }
    }
}
