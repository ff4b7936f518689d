/*
 * Robolectric tests of the top bar and the back key, plus static helpers that the list and detail
 * tests import. The helpers form a chain: main() builds MainActivity on a running store with an
 * empty screen list; open() clicks an item and builds the target from the intent that started()
 * takes from the shadow's queue of started activities; rows, names and byDownloads turn lists and
 * the server catalogue into name lists that can be compared. The Searchables shadow replaces
 * SearchManager.getSearchableInfo so the search dialog can be shown. The screen list of
 * ActivitysStackUtil is shared by every screen and is cleared after each test.
 */
package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.view.ItemInfoView.ItemInfoViewData;
import com.alvonor.mobile.appstore.view.TopMainView;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import store.StoreServer;

/** The top bar: its screens, the back key over them, and the search it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BrowseTopBarTest.Searchables.class)
public class BrowseTopBarTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    /** Gives a screen the searchable data of the manifest, as the platform does: the search dialog then shows. */
    @Implements(SearchManager.class)
    public static class Searchables {
        /**
         * Reads the activity's meta-data and passes it, through reflection, to the hidden static
         * SearchableInfo.getActivityMetaData, which parses the searchable XML it points to.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName screen)
                throws PackageManager.NameNotFoundException {
            Context app = RuntimeEnvironment.getApplication();
            // GET_META_DATA is needed, or the returned ActivityInfo carries no meta-data for the
            // parser to read.
            ActivityInfo info = app.getPackageManager().getActivityInfo(screen, PackageManager.GET_META_DATA);
            return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                    ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, info),
                    ClassParameter.from(int.class, 0));
        }
    }

    /** The recorded screens are shared by all tests: leave none behind. */
    @After
    public void forgetScreens() {
        ActivitysStackUtil.getInstance().clearList();
    }

    /** The main screen as the splash opens it, with nothing recorded before it. */
    static ActivityController<MainActivity> main() {
        TestSupport.store();
        // Also cleared here so a test that calls main() a second time starts with nothing
        // recorded.
        ActivitysStackUtil.getInstance().clearList();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The first intent that the screen (or its tabs) started for the type, skipping the others. */
    static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so intents for other types read
        // before the match are lost to later calls; a null result ends the loop and raises the
        // AssertionError.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // Intents without a component, such as a share chooser, are skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Clicks the top-bar item of the screen and builds the screen it opens. */
    static <T extends Activity> T open(Activity from, int item, Class<T> type) {
        from.findViewById(item).performClick();
        // Building from the recorded intent hands the new screen the extras the click set.
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    static AppListAdapter rows(ListView list) {
        // A list with header or footer views wraps its adapter in HeaderViewListAdapter;
        // unwrapping returns the AppListAdapter in both cases.
        ListAdapter rows = list.getAdapter();
        return (AppListAdapter) (rows instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) rows).getWrappedAdapter() : rows);
    }

    /**
     * Together with the overload below, turns the screen's rows and the expected catalogue apps
     * into name lists that assertEquals compares in order.
     */
    static List<String> names(AppListAdapter rows) {
        return rows.getDatas().stream().map(d -> d.name).collect(Collectors.toList());
    }

    static List<String> names(List<StoreServer.App> apps) {
        return apps.stream().map(a -> a.name).collect(Collectors.toList());
    }

    /** The catalogue's apps that pass the filter, most downloaded first. */
    static List<StoreServer.App> byDownloads(Predicate<StoreServer.App> filter) {
        // A copy, so removeIf and sort leave the store's own list untouched.
        List<StoreServer.App> apps = new ArrayList<>(TestSupport.store().apps);
        // Removing whatever fails the negated filter keeps exactly the apps that pass it.
        apps.removeIf(filter.negate());
        // Highest downloads first; the sort is stable, so apps with 120 downloads each keep their
        // catalogue order after one with 500.
        apps.sort(Comparator.comparingInt((StoreServer.App a) -> a.downloads).reversed());
        return apps;
    }

    /** Clicks the row and checks the detail intent that it starts (from the screen, or its tab screen). */
    static void opensDetail(ListView list, int position, Activity recorder, StoreServer.App app) {
        ItemInfoViewData row = rows(list).getDatas().get(position);
        // The row's view is built first so the click passes a real view, as a tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent detail = started(recorder, AppDetailActivity.class);
        assertEquals(app.id, detail.getStringExtra("app_pid"));
        assertEquals(app.name, detail.getCharSequenceExtra("app_name").toString());
        assertEquals(app.slogan, detail.getCharSequenceExtra("app_slogan").toString());
        assertEquals(app.pkg, detail.getCharSequenceExtra("app_packagename").toString());
        assertEquals(row.state, detail.getCharSequenceExtra("app_state").toString());
        // The icon path is always "icons/" plus the app id plus ".png".
        assertEquals("icons/" + app.id + ".png", detail.getStringExtra("IMAGE_URL"));
        // The default of -1 makes a missing rating extra fail against a row rating; 0.01 allows
        // float rounding.
        assertEquals(row.rating, detail.getFloatExtra("app_rating", -1), 0.01);
        // Only the presence of the bitmap extra is checked, not its pixels.
        assertTrue(detail.hasExtra("app_bitmap"));
    }

    static void back(Activity screen) {
        // Calls onKeyDown directly with a back key-down event, without going through key dispatch.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachItemOpensItsScreenWhichMarksItsItemAndPassesOnASearch() {
        int[] items = {R.id.hot_item, R.id.app_item, R.id.game_item, R.id.theme_item, R.id.business_item,
                R.id.download_item, R.id.ranking_item};
        Class<?>[] types = {MainActivity.class, GeneralToolsActivity.class, GameActivity.class, FunActivity.class,
                BusinessActivity.class, MyLockerActivity.class, RankingActivity.class};
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(main());
        Activity main = screens.get(0).get();
        // Index 0 is the main screen already built; every other item is clicked on the main
        // screen.
        for (int i = 1; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            screens.add(Robolectric.buildActivity(types[i].asSubclass(Activity.class), started(main, types[i]))
                    .setup());
        }
        // The games screen's hot item must start MainActivity; started() throws if it did not.
        Activity games = screens.get(2).get();
        games.findViewById(R.id.hot_item).performClick();
        started(games, MainActivity.class);
        for (int i = 0; i < items.length; i++) {
            Activity shown = screens.get(i).get();
            // Each screen marks its own item with the focused background resource.
            assertEquals(R.drawable.top_main_item_focus_bk,
                    shadowOf(shown.findViewById(items[i]).getBackground()).getCreatedFromResId());
            // A search intent delivered through onNewIntent must start SearchActivity, passing the
            // query under "value".
            screens.get(i).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "word " + i));
            assertEquals("word " + i, started(shown, SearchActivity.class).getStringExtra("value"));
        }
    }

    @Test
    public void backReturnsToTheScreenRecordedBeforeOrToMainWhenNoneIs() {
        ActivityController<MainActivity> mainScreen = main();
        GameActivity games = open(mainScreen.get(), R.id.game_item, GameActivity.class);
        GeneralToolsActivity tools = open(games, R.id.app_item, GeneralToolsActivity.class);
        // Tools was opened from games, so back finishes tools and starts games again.
        back(tools);
        assertTrue(tools.isFinishing());
        GameActivity gamesAgain = Robolectric.buildActivity(GameActivity.class, started(tools, GameActivity.class))
                .setup().get();
        back(gamesAgain);
        // Games was opened from main, so back from it starts MainActivity.
        started(gamesAgain, MainActivity.class);

        GameActivity lone = open(mainScreen.get(), R.id.game_item, GameActivity.class);
        // Destroying main leaves the new games screen with no screen recorded before it, the case
        // where back still starts MainActivity.
        mainScreen.pause().stop().destroy();
        back(lone);
        started(lone, MainActivity.class);
    }

    @Test
    public void theSearchDialogsQueryListsMatchingAppsPageByPageOrNothingWasFound() {
        ActivityController<MainActivity> mainScreen = main();
        mainScreen.get().findViewById(R.id.search_item).performClick();
        // The latest dialog is the search dialog that the shadow above lets show.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((SearchView) dialog.findViewById(dialog.getContext().getResources().getIdentifier("search_view", "id",
                "android"))).setQuery("e", true);
        // The submitted query comes back to MainActivity as a new intent, which then starts
        // SearchActivity.
        mainScreen.newIntent(started(mainScreen.get(), MainActivity.class));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                started(mainScreen.get(), SearchActivity.class)).setup().get();
        ListView list = (ListView) search.findViewById(R.id.search_list);
        AppListAdapter found = rows(list);
        // Expected results: every app whose lower-cased name contains "e", most downloaded first.
        List<StoreServer.App> named = byDownloads(a -> a.name.toLowerCase().contains("e"));
        // The first page has at least ten rows; only those ten are compared.
        TestSupport.waitUntil(() -> found.getCount() >= 10);
        assertEquals(names(named).subList(0, 10), names(found).subList(0, 10));
        // Reporting the last visible row as the list's last one is what makes the screen ask for
        // the next page.
        search.onScroll(list, 0, list.getCount(), list.getCount());
        TestSupport.waitUntil(() -> found.getCount() > 10);
        assertEquals(names(named), names(found));
        // With every match loaded there are no footer views left.
        assertEquals(0, list.getFooterViewsCount());
        // Row 10, the first of the second page, needs its icon before its detail intent is
        // checked.
        TestSupport.waitUntil(() -> found.getDatas().get(10).img != null);
        opensDetail(list, 10, search, named.get(10));

        // Both words must match, so "sky wall" finds a single app.
        assertEquals(List.of("Sky Wallpapers"), names(searchFor("sky wall")));
        assertEquals(0, searchFor("no such app").getCount());
        assertTrue(ShadowToast.showedToast(search.getString(R.string.nothing_was_found)));
    }

    private static AppListAdapter searchFor(String words) {
        // Reset so the toast count below counts only this search.
        ShadowToast.reset();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra("value", words)).setup().get();
        AppListAdapter found = rows((ListView) search.findViewById(R.id.search_list));
        // Ends on either outcome: rows found, or a toast saying nothing was found.
        TestSupport.waitUntil(() -> found.getCount() > 0 || ShadowToast.shownToastCount() > 0);
        return found;
    }

    @Test
    public void theTopBarCountsItsAddedItemsAndIsBuiltOnceWhenTurned() {
        ActivityController<MainActivity> mainScreen = main();
        TopMainView top = (TopMainView) mainScreen.get().findViewById(R.id.top_main_part);
        top.addItemTo(new TextView(mainScreen.get()));
        top.addItemTo(new TextView(mainScreen.get()));
        // Removing by index, the last item first, brings the count from 2 to 0.
        top.removeItem(1);
        assertEquals(1, top.getItemNum());
        top.removeItem(0);
        assertEquals(0, top.getItemNum());
        top.addItemTo(new TextView(mainScreen.get()));
        Configuration turned = new Configuration(mainScreen.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The turn rebuilds the bar; the test expects three children and an item count of 0,
        // although one item was added before the turn.
        mainScreen.configurationChange(turned);
        assertEquals(3, top.getChildCount());
        assertEquals(0, top.getItemNum());
    }
}
