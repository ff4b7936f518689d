/*
 * Drives the splash screen and the main screen under Robolectric against the store from
 * TestSupport.store(). The first test fills the picks cache by fetching two pages under two sort
 * orders and turns off cache renewal. It then lets the splash start MainActivity and checks that
 * the download-ranked tab fills ten rows at a time until the whole catalogue shows, and that the
 * time-ranked tab's first page is correct. The second test presses back on the splash and checks
 * that nothing is started. The @After method resets the two static flags both tests touch.
 */
package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.view.ItemInfoView.ItemInfoViewData;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    @Test
    public void splashOpensMainWhoseTabsListTheCataloguePageByPage() throws Exception {
        StoreServer store = TestSupport.store();
        // an earlier process: its login kept the store's picks counter, and both tabs went on to
        // page 2; this process's login brings the same counter
        GeneralUtil.user.setSidAssignTime(0);
        // Four fetches: pages 1 and 2, each under SORT_TYPE[1] and then SORT_TYPE[0], with
        // LOAD_TYPE[0] and a page size of 10.
        for (String page : new String[] {"1", "2"}) {
            for (String sort : new String[] {ConstantValues.SORT_TYPE[1], ConstantValues.SORT_TYPE[0]}) {
                NetworkManager.getAppMotoPicks(RuntimeEnvironment.getApplication(), ConstantValues.LOAD_TYPE[0],
                        "", "yes", "10", page, sort);
            }
        }
        // Turned off so that the pages fetched above are served from the cache rather than
        // renewed; the @After method turns it back on.
        GeneralUtil.isPicksCacheUpdatable = false;
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Lets real time pass, then idles the main looper so whatever the splash posted in the
        // meantime runs before the next started activity is read.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        // Main is built from the intent the splash started, so any extras that intent carried
        // reach it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The first tab is hosted as a local activity, and the local activity manager's current
        // activity is the download-ranked list.
        HotDownloadAppActivity byDownloads = (HotDownloadAppActivity) main.getLocalActivityManager()
                .getCurrentActivity();
        ListView list = (ListView) byDownloads.findViewById(R.id.hot_list);
        AppListAdapter rows = adapter(list);
        // Rows load in the background, so the test polls until the first page arrives.
        TestSupport.waitUntil(() -> rows.getCount() > 0);
        List<StoreServer.App> byHot = new ArrayList<>(store.apps);
        byHot.sort(Comparator.comparingInt((StoreServer.App a) -> a.downloads).reversed());
        // Page one must be the store's ten most-downloaded apps in order; with 12 apps, for
        // example, only the top 10 show.
        assertEquals(names(byHot).subList(0, 10), names(rows));
        ItemInfoViewData first = rows.getDatas().get(0);
        assertEquals(byHot.get(0).slogan, first.slogan);
        // Each row also carries an install state and a positive rating.
        assertTrue(first.state != null && first.rating > 0);
        // One footer is shown while more pages remain.
        assertEquals(1, list.getFooterViewsCount());

        // Reports the last row as visible (first 0, visible and total both equal to the count),
        // which makes the activity request the next page.
        byDownloads.onScroll(list, 0, list.getCount(), list.getCount());
        TestSupport.waitUntil(() -> rows.getCount() == byHot.size());
        assertEquals(names(byHot), names(rows));
        // Once every app is listed, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());

        // Switching to the second tab brings up the list ranked by upload time, newest first.
        main.getTabHost().setCurrentTab(1);
        HotDateAppActivity byTime = (HotDateAppActivity) main.getLocalActivityManager().getCurrentActivity();
        AppListAdapter timeRows = adapter((ListView) byTime.findViewById(R.id.hot_list));
        TestSupport.waitUntil(() -> timeRows.getCount() > 0);
        List<StoreServer.App> newest = new ArrayList<>(store.apps);
        newest.sort(Comparator.comparing((StoreServer.App a) -> a.uploaded).reversed());
        assertEquals(names(newest).subList(0, 10), names(timeRows));
    }

    /** The next test is another process: it has not pressed back, and its picks cache is renewed. */
    @After
    public void endTheProcess() {
        // Both flags are static, so they would otherwise carry over into the next test.
        ConstantValues.isExit = false;
        GeneralUtil.isPicksCacheUpdatable = true;
    }

    @Test
    public void backOnTheSplashExitsWithoutOpeningMain() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ConstantValues.isExit);
        // Waits as long as the first test does, so a pending start would already have happened;
        // none may happen here.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /**
     * The footer makes the ListView hand back a HeaderViewListAdapter, and the rows live in the
     * AppListAdapter it wraps.
     */
    private static AppListAdapter adapter(ListView list) {
        return (AppListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Names are kept in list order, so the comparisons check order as well as membership.
     */
    private static List<String> names(List<StoreServer.App> apps) {
        return apps.stream().map(a -> a.name).collect(Collectors.toList());
    }

    private static List<String> names(AppListAdapter rows) {
        return rows.getDatas().stream().map(d -> d.name).collect(Collectors.toList());
    }
}
