/*
 * Drives the category screens against the store's cates. Each cate is a String array of category,
 * sub-category id, display name and hex icon colour, and the pixel at (1,1) of its icon matches
 * that colour. The tests cover the list and the screens its rows open, the kept icon files under
 * ICONS with their SubCategory records, a retry after a failed first load, an adapter with fewer
 * icons than names, and the SubCategory sort order. Screen helpers come from BrowseTopBarTest, and
 * each test clears ActivitysStackUtil's list of screens afterwards.
 */
package com.alvonor.mobile.appstore.activity;

import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.byDownloads;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.main;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.names;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.open;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.rows;
import static com.alvonor.mobile.appstore.activity.BrowseTopBarTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.SubCate;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.provider.MotoAppStore;
import com.alvonor.mobile.appstore.view.util.AppItemAdapter;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import store.StoreServer;

/** The category screens: their sub-categories with icons, and the screen a sub-category opens. */
@RunWith(RobolectricTestRunner.class)
public class BrowseCategoryTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    /**
     * Kept icons are saved here as the sub-category id plus .png.
     */
    private static final File ICONS = new File("/data/data/com.alvonor.mobile.appstore/scicons");

    @After
    public void forgetScreens() {
        ActivitysStackUtil.getInstance().clearList();
    }

    private static ListView subCategories(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.top_main_content);
        // Waits up to ten seconds, running the main looper, until the sub-categories have arrived.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row with no convert view, so each call reflects the adapter's current
        // data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.app_item_txt)).getText().toString();
    }

    /** The colour of the row's icon, or 0 while it has none. */
    private static int colour(ListView list, int position) {
        Drawable icon = ((ImageView) row(list, position).findViewById(R.id.app_item_img)).getDrawable();
        Bitmap bitmap = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
        // The mask drops alpha: an opaque pixel 0xffff8f00 gives 0xff8f00.
        return bitmap == null ? 0 : bitmap.getPixel(1, 1) & 0xffffff;
    }

    @Test
    public void gamesListsItsSubCategoriesWithIconsAndOneOpensItsFreeApps() {
        StoreServer store = TestSupport.store();
        ActivityController<MainActivity> main = main();
        GameActivity games = open(main.get(), R.id.game_item, GameActivity.class);
        ListView list = subCategories(games);
        List<String[]> cates = store.cates.stream().filter(c -> c[0].equals("games")).collect(Collectors.toList());
        // Row 0 is the all-categories entry, so sub-category i sits at row i + 1.
        assertEquals(cates.size() + 1, list.getCount());
        assertEquals(games.getString(R.string.all_categories), text(list, 0));
        // Icons can come after the names, so the last row's icon is awaited before all of them are
        // checked.
        TestSupport.waitUntil(() -> colour(list, cates.size()) != 0);
        for (int i = 0; i < cates.size(); i++) {
            assertEquals(cates.get(i)[2], text(list, i + 1));
            assertEquals(Integer.parseInt(cates.get(i)[3], 16), colour(list, i + 1));
        }

        // Row 1 opens the first sub-category, passing its category as loadcat1 and its id as
        // loadcat2.
        list.performItemClick(null, 1, 1);
        Intent single = started(games, GameThemeGeneralActivity.class);
        assertEquals("games", single.getStringExtra("loadcat1"));
        assertEquals(cates.get(0)[1], single.getStringExtra("loadcat2"));
        ActivityController<GameThemeGeneralActivity> tabs = Robolectric.buildActivity(GameThemeGeneralActivity.class,
                single).setup();
        TextView title = (TextView) tabs.get().findViewById(R.id.secondary_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(cates.get(0)[2], title.getText().toString());
        // Each tab is a child activity, and the current one holds the free apps list.
        ListView free = (ListView) tabs.get().getLocalActivityManager().getCurrentActivity()
                .findViewById(R.id.hot_list);
        AppListAdapter apps = rows(free);
        TestSupport.waitUntil(() -> apps.getCount() > 0);
        // Expected: the store's free apps in that category and sub-category, as
        // BrowseTopBarTest.byDownloads selects and orders them.
        assertEquals(names(byDownloads(a -> a.cat.equals("games") && a.sub.equals(cates.get(0)[1]) && a.free())),
                names(apps));
        // A search delivered to the tab screen starts SearchActivity with the same category pair,
        // under the keys loadCat1 and loadCat2.
        tabs.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "chess"));
        Intent search = started(tabs.get(), SearchActivity.class);
        assertEquals("chess", search.getStringExtra("value"));
        assertEquals("games", search.getStringExtra("loadCat1"));
        assertEquals(cates.get(0)[1], search.getStringExtra("loadCat2"));

        // Row 0 opens the whole category, with an empty loadcat2.
        list.performItemClick(null, 0, 0);
        Intent all = started(games, GameThemeGeneralActivity.class);
        assertEquals("games", all.getStringExtra("loadcat1"));
        assertEquals("", all.getStringExtra("loadcat2"));

        BusinessActivity business = open(main.get(), R.id.business_item, BusinessActivity.class);
        // The business screen finishes itself after starting the whole-category screen for
        // business.
        TestSupport.waitUntil(business::isFinishing);
        Intent whole = started(business, GameThemeGeneralActivity.class);
        assertEquals("business", whole.getStringExtra("loadcat1"));
        assertEquals("", whole.getStringExtra("loadcat2"));
    }

    @Test
    public void subCategoryIconsAreKeptAndReusedWhileTheirAddressStaysTheSame() throws Exception {
        StoreServer store = TestSupport.store();
        GameActivity first = Robolectric.buildActivity(GameActivity.class).setup().get();
        ListView fetched = subCategories(first);
        // Row 2 is the last games sub-category, so once its icon shows, both icons are in.
        TestSupport.waitUntil(() -> colour(fetched, 2) != 0);
        int singleColour = colour(fetched, 1);
        List<SubCate> kept = AppContentProvider.getInstance(first).getDesiredSubCate("games");
        // Sorted by id, since the order of the provider's list is not what is checked here.
        kept.sort(Comparator.comparing(SubCate::getCateInternal));
        assertEquals(List.of("network", "single"), kept.stream().map(SubCate::getCateInternal)
                .collect(Collectors.toList()));
        assertEquals("icons/games_single.png", kept.get(1).getCateIconUrl());
        File single = new File(ICONS, "single.png");
        // The record keeps both the icon's address and the path of its file under ICONS.
        assertEquals(single.getPath(), kept.get(1).getCateIconFilePath());

        // the kept file is shown again, not fetched again: here it holds the other icon; a
        // sub-category new to the store, with no kept record, has its icon fetched
        Files.copy(new File(ICONS, "network.png").toPath(), single.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Its icon should come out as 0xff8f00, the fourth field, in row 3.
        String[] puzzle = {"games", "puzzle", "Puzzle", "ff8f00"};
        store.cates.add(puzzle);
        try {
            ListView reused = subCategories(Robolectric.buildActivity(GameActivity.class).setup().get());
            TestSupport.waitUntil(() -> colour(reused, 3) != 0);
            // Row 1 shows row 2's colour, which proves the copied file was read instead of being
            // fetched.
            assertEquals(colour(reused, 2), colour(reused, 1));
            assertEquals(0xff8f00, colour(reused, 3));
        } finally {
            // Removed so that later tests see the catalogue as it was.
            store.cates.remove(puzzle);
        }

        ContentValues moved = new ContentValues();
        // A different address for the single record makes the next load fetch its icon again, so
        // row 1 gets back its original colour.
        moved.put("icon_url", "icons/old_single.png");
        first.getContentResolver().update(MotoAppStore.SubCategory.CONTENT_URI, moved, "scid=?",
                new String[] {"single"});
        ListView refetched = subCategories(Robolectric.buildActivity(GameActivity.class).setup().get());
        TestSupport.waitUntil(() -> colour(refetched, 2) != 0);
        assertEquals(singleColour, colour(refetched, 1));
    }

    @Test
    public void aFailedFirstLoadOffersRetryWhichLoadsAgain() throws Exception {
        StoreServer store = TestSupport.store();
        String host = System.getProperty("appstore.host");
        int closed;
        // Port 0 picks a free port; once the socket closes nothing listens there, so connections
        // to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        GeneralToolsActivity tools;
        AlertDialog retry;
        System.setProperty("appstore.host", "127.0.0.1:" + closed);
        try {
            tools = Robolectric.buildActivity(GeneralToolsActivity.class).setup().get();
            // A ProgressDialog is also an AlertDialog, so the wait stops only at the other dialog,
            // the retry prompt.
            TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            retry = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(retry.isShowing());
        } finally {
            // Restored before the retry so that the second load reaches the store.
            System.setProperty("appstore.host", host);
        }
        ListView list = (ListView) tools.findViewById(R.id.top_main_content);
        assertEquals(0, list.getCount());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the retry, the list holds the tools sub-categories plus the all-categories row.
        assertEquals(store.cates.stream().filter(c -> c[0].equals("tools")).count() + 1,
                subCategories(tools).getCount());
    }

    @Test
    public void aRowPastTheLoadedIconsShowsItsName() {
        Context app = RuntimeEnvironment.getApplication();
        // One icon slot, holding null, for two names, so row 1 has no icon entry at all.
        AppItemAdapter rows = new AppItemAdapter(app, new ArrayList<Bitmap>(Arrays.asList((Bitmap) null)),
                new ArrayList<CharSequence>(List.of("All", "Single")));
        View row = rows.getView(1, null, new ListView(app));
        assertEquals("Single", ((TextView) row.findViewById(R.id.app_item_txt)).getText().toString());
    }

    @Test
    public void keptSubCategoriesListOldestFirstInAscendingOrder() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserted as single, then network; the ascending order still lists single first, matching
        // oldest-first rather than alphabetical order, in which network would lead.
        for (String scid : new String[] {"single", "network"}) {
            ContentValues row = new ContentValues();
            row.put(MotoAppStore.SubCategory.SCID, scid);
            resolver.insert(MotoAppStore.SubCategory.CONTENT_URI, row);
        }
        try (Cursor kept = resolver.query(MotoAppStore.SubCategory.CONTENT_URI, null, null, null,
                MotoAppStore.SubCategory.ASC_SORT_ORDER)) {
            assertTrue(kept.moveToFirst());
            assertEquals("single", kept.getString(kept.getColumnIndexOrThrow(MotoAppStore.SubCategory.SCID)));
        }
    }
}
