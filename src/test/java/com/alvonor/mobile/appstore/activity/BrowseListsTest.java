/*
 * Robolectric tests that open the app-list screens against the test store server and check that
 * each list shows the server catalogue in the order computed locally by the BrowseTopBarTest
 * helpers. Each test starts the store, opens a screen by clicking a top-bar item and building the
 * activity from the intent that click recorded, then polls with TestSupport.waitUntil until the
 * background loads finish before asserting. Tests that change the server's downloads or purchases
 * maps copy them first and put them back in finally, because later tests read the same store
 * object. After each test the screen stack shared by all activities is emptied.
 */
package com.alvonor.mobile.appstore.activity;

import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.byDownloads;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.main;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.names;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.open;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.opensDetail;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.rows;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.provider.MotoAppStore;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.io.File;
import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;
import store.StoreServer.App;

/** The app lists: a category's Free/Paid/Upload tabs, the ranking and My Locker. */
@RunWith(RobolectricTestRunner.class)
public class BrowseListsTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    @After
    public void forgetScreens() {
        // Empties the shared screen list so back navigation in the next test cannot land on a
        // screen built in this one.
        ActivitysStackUtil.getInstance().clearList();
    }

    /** Shows the tab and waits for its list's first page, and the icons of its rows. */
    private static ListView tab(TabActivity screen, int index) {
        // Switching tabs makes the TabActivity's LocalActivityManager bring up that tab's child
        // activity, so the lookup below finds the list of the tab just shown, not the previous
        // one.
        screen.getTabHost().setCurrentTab(index);
        ListView list = (ListView) screen.getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.hot_list);
        AppListAdapter apps = rows(list);
        // Waiting for every row's icon as well as a non-zero count keeps later detail clicks from
        // racing the icon loader; an empty page would never end this wait.
        TestSupport.waitUntil(() -> apps.getCount() > 0 && apps.getDatas().stream().allMatch(d -> d.img != null));
        return list;
    }

    /**
     * The row's state text is the price on a paid list and a fixed label on the others, so a test
     * can compare it with prices or with a string resource.
     */
    private static List<String> states(ListView list) {
        return rows(list).getDatas().stream().map(d -> d.state).collect(Collectors.toList());
    }

    @Test
    public void aCategorysTabsListItsFreeAppsItsPaidAppsWithPricesAndItsNewestApps() {
        TestSupport.store();
        GeneralToolsActivity tools = open(main().get(), R.id.app_item, GeneralToolsActivity.class);
        ListView categories = (ListView) tools.findViewById(R.id.top_main_content);
        TestSupport.waitUntil(() -> categories.getCount() > 0);
        // The assertions below filter on the "tools" category, so this expects the first category
        // row to be that one.
        categories.performItemClick(null, 0, 0);
        // The click only records an intent; building the tab screen from it passes on whatever
        // extras the category screen put there.
        GameThemeGeneralActivity tabs = Robolectric.buildActivity(GameThemeGeneralActivity.class,
                started(tools, GameThemeGeneralActivity.class)).setup().get();
        Predicate<App> isTool = a -> a.cat.equals("tools");

        ListView free = tab(tabs, 0);
        assertEquals(names(byDownloads(isTool.and(App::free))), names(rows(free)));
        // Every free row must carry the default state label, not a price.
        assertTrue(states(free).stream().allMatch(tools.getString(R.string.default_item_state_str)::equals));
        ListView paid = tab(tabs, 1);
        List<App> paidTools = byDownloads(isTool.and(a -> !a.free()));
        assertEquals(names(paidTools), names(rows(paid)));
        // Paid rows show their prices as state, in the same download order as the names.
        assertEquals(paidTools.stream().map(a -> a.price).collect(Collectors.toList()), states(paid));
        List<App> newest = byDownloads(isTool);
        // List.sort is stable, so apps uploaded at the same moment keep their download order on
        // the newest-first tab.
        newest.sort(Comparator.comparing((App a) -> a.uploaded).reversed());
        assertEquals(names(newest), names(rows(tab(tabs, 2))));

        // The tab screen is passed as the recorder because the helper reads the detail intent from
        // it, not from the child list activity.
        opensDetail(paid, 1, tabs, paidTools.get(1));
    }

    @Test
    public void theRankingListsFreeAndPaidAppsByDownloads() {
        TestSupport.store();
        RankingActivity ranking = open(main().get(), R.id.ranking_item, RankingActivity.class);
        // The first ranking tab holds the free apps, most downloaded first.
        assertEquals(names(byDownloads(App::free)), names(rows(tab(ranking, 0))));
        ListView paid = tab(ranking, 1);
        List<App> byPaid = byDownloads(a -> !a.free());
        assertEquals(names(byPaid), names(rows(paid)));
        opensDetail(paid, 0, ranking, byPaid.get(0));

        // Opened on its own, outside the tab host, the paid ranking must list the same apps as the
        // ranking's paid tab.
        RankingByPayActivity pay = Robolectric.buildActivity(RankingByPayActivity.class,
                new Intent().setClassName(ranking, RankingByPayActivity.class.getName())).setup().get();
        AppListAdapter payRows = rows((ListView) pay.findViewById(R.id.hot_list));
        // Only the names are compared here, so this waits for rows but not for their icons.
        TestSupport.waitUntil(() -> payRows.getCount() > 0);
        assertEquals(names(byPaid), names(payRows));
    }

    @Test
    public void myLockerListsWhatThisUserDownloadedOrBought() {
        StoreServer store = TestSupport.store();
        // Copies taken before clearing, so finally can restore what other tests expect.
        Map<String, Set<String>> downloads = new HashMap<>(store.downloads);
        Map<String, Set<String>> purchases = new HashMap<>(store.purchases);
        // With both maps empty the first locker has nothing to list.
        store.downloads.clear();
        store.purchases.clear();
        try {
            // Reset so the toast check below cannot match a toast from an earlier screen.
            ShadowToast.reset();
            ActivityController<MainActivity> main = main();
            MyLockerActivity empty = open(main.get(), R.id.download_item, MyLockerActivity.class);
            TestSupport.waitUntil(() -> ShadowToast.showedToast(empty.getString(R.string.nothing_was_found)));
            // An empty locker has no rows at all.
            assertEquals(0, ((ListView) empty.findViewById(R.id.hot_list)).getAdapter().getCount());

            String uid = GeneralUtil.user.getUid();
            // LinkedHashSet keeps "7" before "8", the order the locker is expected to list them
            // in.
            store.downloads.put(uid, new LinkedHashSet<>(List.of("7")));
            store.purchases.put(uid, new LinkedHashSet<>(List.of("8")));
            ContentValues installed = new ContentValues();
            installed.put("pid", "7");
            installed.put("download_status", 6);
            // This local provider row for "7" is what makes its state read as installed, as
            // asserted below, while "8" is only bought.
            empty.getContentResolver().insert(MotoAppStore.Apps.CONTENT_URI, installed);
            // A fresh locker is opened so the server is asked again after the maps changed.
            MyLockerActivity locker = open(main.get(), R.id.download_item, MyLockerActivity.class);
            ListView list = (ListView) locker.findViewById(R.id.hot_list);
            AppListAdapter apps = rows(list);
            // The second row's icon is awaited so both icon files below exist before they are
            // checked.
            TestSupport.waitUntil(() -> apps.getCount() == 2 && apps.getDatas().get(1).img != null);
            assertEquals(List.of(store.find("7").name, store.find("8").name), names(apps));
            assertEquals(List.of(locker.getString(R.string.installed_item_state_str),
                    locker.getString(R.string.paid_item_state_str)), states(list));
            // The icons are written under the app's files directory as cache/<pid>.png.
            assertTrue(new File(locker.getFilesDir(), "cache/7.png").length() > 0);
            assertTrue(new File(locker.getFilesDir(), "cache/8.png").length() > 0);
            opensDetail(list, 1, locker, store.find("8"));
        } finally {
            // Restore runs even when an assertion fails, so other tests see the original maps.
            store.downloads.clear();
            store.downloads.putAll(downloads);
            store.purchases.clear();
            store.purchases.putAll(purchases);
        }
    }

    @Test
    public void aRankingLeftAndReturnedToWhileItsFirstPageLoadsListsThePageOnce() {
        TestSupport.store();
        // Built without an intent, as the screen can be opened on its own.
        ActivityController<RankingByPayActivity> pay = Robolectric.buildActivity(RankingByPayActivity.class).setup();
        // Ten simulated milliseconds let the first page request start before the screen is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Leaving and returning while the page loads; exact list equality below fails if the
        // page's rows were added twice.
        pay.pause().stop().restart().resume();
        AppListAdapter apps = rows((ListView) pay.get().findViewById(R.id.hot_list));
        TestSupport.waitUntil(() -> apps.getCount() > 0 && apps.getDatas().stream().allMatch(d -> d.img != null));
        assertEquals(names(byDownloads(a -> !a.free())), names(apps));
    }

    @Test
    public void myLockerLeftWhileItsIconsLoadFetchesThemOnReturn() {
        StoreServer store = TestSupport.store();
        Map<String, Set<String>> downloads = new HashMap<>(store.downloads);
        // Blocks the serial executor below until the screen has been left.
        CountDownLatch held = new CountDownLatch(1);
        try {
            ActivityController<MainActivity> main = main();
            // Waits until the server holds the user's session, so the uid used next belongs to a
            // logged-in user.
            TestSupport.waitUntil(() -> store.sessions.containsKey(GeneralUtil.user.getSid()));
            store.downloads.put(GeneralUtil.user.getUid(), new LinkedHashSet<>(List.of("7", "8")));
            main.get().findViewById(R.id.download_item).performClick();
            ActivityController<MyLockerActivity> locker = Robolectric.buildActivity(MyLockerActivity.class,
                    started(main.get(), MyLockerActivity.class)).setup();
            // the icons' task waits behind this one until the user has left
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so any task queued after this
                // one waits until the latch opens.
                try {
                    held.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
            AppListAdapter apps = rows((ListView) locker.get().findViewById(R.id.hot_list));
            // Rows are listed but their icons are still queued behind the blocking task.
            TestSupport.waitUntil(() -> apps.getCount() >= 2);
            locker.pause().stop();
            // Releasing while the screen is stopped lets the icon work run while the user is away.
            held.countDown();
            // The wait below passes only if the icons are fetched after the screen comes back.
            locker.restart().resume();
            TestSupport.waitUntil(() -> apps.getDatas().stream().allMatch(d -> d.img != null));
        } finally {
            held.countDown();
            store.downloads.clear();
            store.downloads.putAll(downloads);
        }
    }
}
