/*
 * Checks what a connectivity broadcast sets off: a background run that logs in, reports the
 * installed packages to the store and, on success, sets the static ConstantValues.isUpdateChecked,
 * after which later broadcasts send nothing. The tests share static state with the app: that flag,
 * GeneralUtil.user and the appstore.host property, which some tests point at an unreachable
 * address to make requests fail. setUp clears this state and installs five packages, and tearDown
 * restores the host. broadcast() waits for each run to end before a test looks at the store's
 * records.
 */
package com.alvonor.mobile.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.alvonor.mobile.appstore.activity.AppDetailActivity;
import com.alvonor.mobile.appstore.activity.HotRenewableAppActivity;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectiveNetReceiverTest {

    /**
     * Puts the host in touch mode and, after each test, ends the threads it started and waits for
     * its AsyncTasks.
     */
    @Rule
    public final TestRule testHost = TestSupport.host();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StoreServer store;
    private String host;

    @Before
    public void setUp() {
        store = TestSupport.store();
        host = System.getProperty("appstore.host");
        // Cleared so that the first broadcast of each test runs a full check.
        ConstantValues.isUpdateChecked = false;
        // a new user: the first request logs in
        GeneralUtil.user = new User();
        // catalogue: ledger 3, jokes 7, chess 12, notes 5
        install("org.sample.ledger", "1.0", 1, false);
        // A null versionName is reported as the text "null", as the first test expects.
        install("net.example.jokes", null, 5, false);
        install("com.example.chess", "3.1", 12, false);
        // Flagged as a system package: the broadcast still reports it, but the updates screen in
        // the third test leaves it out.
        install("org.sample.notes", "1.0", 1, true);
        // Absent from the catalogue above, so it is reported but never returned as an update.
        install("org.other.tool", "2.0", 1, false);
    }

    @After
    public void tearDown() {
        System.setProperty("appstore.host", host);
        ConstantValues.isUpdateChecked = false;
    }

    @Test
    public void connectivityChangeSendsInstalledPackagesAndOlderOnesAreListedForUpdate() throws Exception {
        broadcast();
        assertTrue(ConstantValues.isUpdateChecked);
        // The store keeps the last package string it was sent, under the uid of the user the run
        // logged in as.
        String sent = store.reported.get(GeneralUtil.user.getUid());
        // every package but this app, as "name,versionName,versionCode|"
        assertTrue(sent.endsWith("|"));
        // Compared as sets so that order does not matter; splitting on the bar drops the empty
        // piece after the final one, so five entries give five strings.
        assertEquals(new HashSet<>(Arrays.asList("org.sample.ledger,1.0,1", "net.example.jokes,null,5",
                "com.example.chess,3.1,12", "org.sample.notes,1.0,1", "org.other.tool,2.0,1")),
                new HashSet<>(Arrays.asList(sent.split("\\|"))));

        // Sending the same string straight to the store shows which apps it counts as newer:
        // ledger 1 < 3, jokes 5 < 7 and notes 1 < 5 are listed, chess 12 = 12 is not, and the tool
        // has no catalogue entry.
        @SuppressWarnings("unchecked")
        List<App> apps = (List<App>) NetworkManager.getAppManage(ctx, "", "", "yes", "100", "0", sent)
                .get("app_list");
        assertEquals(Arrays.asList("Pocket Ledger", "Daily Jokes", "Simple Notes"), names(apps));
        assertEquals("15230", apps.get(0).getDownloads());
    }

    @Test
    public void onlyASucceededRunWhileConnectedStopsLaterRuns() throws Exception {
        // the store is down: the run fails and the flag stays clear
        System.setProperty("appstore.host", "127.0.0.1:1");
        broadcast();
        assertFalse(ConstantValues.isUpdateChecked);
        System.setProperty("appstore.host", host);

        // not connected: nothing is sent
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the connection can be put back once the disconnected case has been checked.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A mobile network that is available but in the DISCONNECTED state, so the receiver starts
        // no run.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        broadcast();
        assertFalse(ConstantValues.isUpdateChecked);
        shadowOf(cm).setActiveNetworkInfo(connected);

        broadcast();
        assertTrue(ConstantValues.isUpdateChecked);
        String uid = GeneralUtil.user.getUid();
        assertTrue(store.reported.containsKey(uid));

        // once a run has succeeded, later changes send nothing
        store.reported.remove(uid);
        broadcast();
        assertNull(store.reported.get(uid));
    }

    @Test
    public void updatesListShowsInstalledUserAppsWithNewerVersionsAndOpensTheirDetail() throws Exception {
        // A download record for pid 4 that names the jokes apk, with status 1, makes the jokes row
        // show the begin-downloading state instead of the update state; finally deletes it so
        // later tests do not see it.
        AppContentProvider provider = AppContentProvider.getInstance(ctx);
        App downloading = new App();
        downloading.setPid("4");
        downloading.setFileName("net.example.jokes.apk");
        downloading.setDownloadedStatus(1);
        provider.createNewDownloadApp(downloading);
        try {
            // a first load that fails offers a retry
            System.setProperty("appstore.host", "127.0.0.1:1");
            HotRenewableAppActivity screen = Robolectric.buildActivity(HotRenewableAppActivity.class,
                    new Intent(ctx, HotRenewableAppActivity.class)).setup().get();
            // A ProgressDialog is also an AlertDialog, so the wait skips it and stops at the retry
            // dialog.
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            // The host is restored before the retry so that the second load reaches the store.
            System.setProperty("appstore.host", host);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ListView list = (ListView) screen.findViewById(R.id.search_list);
            // The list carries header or footer views, so its adapter is a HeaderViewListAdapter
            // wrapped around the app list adapter.
            AppListAdapter adapter = (AppListAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
                    .getWrappedAdapter();
            TestSupport.waitUntil(() -> adapter.getCount() > 0);
            // the system package (notes) is not sent, so it is not listed
            List<String> names = new ArrayList<>();
            List<String> states = new ArrayList<>();
            for (ItemInfoView.ItemInfoViewData row : adapter.getDatas()) {
                names.add(row.name);
                states.add(row.state);
            }
            assertEquals(Arrays.asList("Pocket Ledger", "Daily Jokes"), names);
            assertEquals(Arrays.asList(screen.getString(R.string.update_item_state_str),
                    screen.getString(R.string.begain_downloading)), states);

            // Row 0 is the ledger app, whose detail screen receives its pid, name, package and
            // download count as extras.
            list.performItemClick(adapter.getView(0, null, list), 0, 0);
            Intent detail = shadowOf(screen).getNextStartedActivity();
            assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
            assertEquals("1", detail.getStringExtra("app_pid"));
            assertEquals("Pocket Ledger", detail.getCharSequenceExtra("app_name").toString());
            assertEquals("org.sample.ledger", detail.getCharSequenceExtra("app_packagename").toString());
            assertEquals("15230", detail.getCharSequenceExtra("app_downloads").toString());
        } finally {
            provider.deleteApp("4");
        }
    }

    /**
     * Registers a package with the shadow package manager; system sets FLAG_SYSTEM on its
     * application info.
     */
    private void install(String name, String versionName, int versionCode, boolean system) {
        PackageInfo p = new PackageInfo();
        p.packageName = name;
        p.versionName = versionName;
        p.versionCode = versionCode;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = name;
        p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(ctx.getPackageManager()).installPackage(p);
    }

    /** Sends the connectivity broadcast and waits until the run it starts, if any, has ended. */
    private void broadcast() throws InterruptedException {
        // Threads are snapshotted before the broadcast, and idle() runs the receiver on the main
        // looper; any new thread with a default "Thread-" name is taken as the run and joined for
        // up to ten seconds.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(10000);
            }
        }
    }

    private static List<String> names(List<App> apps) {
        List<String> names = new ArrayList<>();
        for (App app : apps) {
            names.add(app.getName());
        }
        return names;
    }

    @Test
    public void aRunBroadcastsTheCountOfUpdatesAndANewerClient() throws Exception {
        int version = store.client.version;
        // One above the app's own version code, so the store offers a newer client; the saved
        // value is put back even if the broadcast throws.
        store.client.version = GeneralUtil.getVersionCode(ctx) + 1;
        try {
            broadcast();
        } finally {
            store.client.version = version;
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // An appSize of 3 matches the three apps the store returns as newer in the first test.
        assertEquals(3, sent.stream().filter(i -> "com.alvonor.mobile.appstore.check.appupdate".equals(i.getAction()))
                .findFirst().get().getIntExtra("appSize", 0));
        assertTrue(sent.stream().anyMatch(i -> "com.alvonor.mobile.appstore.check.update_notifiction"
                .equals(i.getAction())));
    }

    @Test
    public void aFailedAppListLeavesTheCheckToALaterBroadcast() throws Exception {
        // The slogan is restored in finally so that the second broadcast gets a full answer.
        StoreServer.App ledger = store.apps.stream().filter(a -> a.pkg.equals("org.sample.ledger")).findFirst().get();
        String slogan = ledger.slogan;
        // the store fails while answering the app list, and answers the client's version
        ledger.slogan = null;
        try {
            broadcast();
        } finally {
            ledger.slogan = slogan;
        }
        assertFalse(ConstantValues.isUpdateChecked);
        // The flag stayed clear, so this broadcast starts a new run, which now succeeds.
        broadcast();
        assertTrue(ConstantValues.isUpdateChecked);
    }
}
