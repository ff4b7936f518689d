/*
 * Robolectric tests of the shared options menu and the explorer screen. The menu test builds the
 * main screen and, from its top-bar clicks, each screen those clicks start, plus a game/theme
 * screen built directly. Once the StoreServer knows the user's session, it checks that each
 * screen's menu opens the profile, the site, a self-update request to AppService, help and about.
 * The other tests check that the explorer keeps store links in its WebView and sends other sites
 * to the browser, and that the main screen reads back a setting it wrote.
 */
package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.User;
import com.alvonor.mobile.appstore.service.AppService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    /** The top-bar items that open the other top-bar screens from the main screen. */
    private static final int[] TOP_BAR = {R.id.app_item, R.id.game_item, R.id.theme_item,
            R.id.business_item, R.id.download_item, R.id.ranking_item};

    @Test
    public void everyTopBarScreenMenuOpensProfileSiteUpdateHelpAndAbout() throws Exception {
        // The returned StoreServer's sessions and uids maps are what the profile URL is checked
        // against below.
        StoreServer store = TestSupport.store();
        // A new User is set before any screen is built, so the sid awaited below is the one the
        // screens obtain in this test.
        GeneralUtil.user = new User();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Activity> screens = new ArrayList<>();
        screens.add(main);
        for (int item : TOP_BAR) {
            main.findViewById(item).performClick();
            // Each click queues the started intent on main. Its component class name is loaded by
            // reflection, so one loop builds every top-bar screen whatever its type.
            Intent next = shadowOf((Activity) main).getNextStartedActivity();
            screens.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get());
        }
        // This screen is not reached through the top bar, so it is built from its own intent, with
        // loadcat1 set to games and loadcat2 empty.
        Intent theme = new Intent(main, GameThemeGeneralActivity.class).putExtra("loadcat1", "games")
                .putExtra("loadcat2", "");
        screens.add(Robolectric.buildActivity(GameThemeGeneralActivity.class, theme).setup().get());
        // the profile page carries the session, so the menu is opened once the screens have logged in
        TestSupport.waitUntil(() -> store.sessions.containsKey(GeneralUtil.user.getSid()));
        // Services started while the screens were created are dropped, so the next started service
        // read in the loop is the one the update item asks for.
        shadowOf((Activity) main).clearStartedServices();

        for (Activity screen : screens) {
            String name = screen.getClass().getSimpleName();
            RoboMenu menu = new RoboMenu(screen);
            assertTrue(screen.onCreateOptionsMenu(menu));
            // The screen's class name is the assertion message, so a failure names the screen
            // whose menu differs.
            assertEquals(name, 5, menu.size());

            Intent profile = click(screen, menu, R.id.menu_personal_info);
            assertEquals(name, AppStoreExplorer.class.getName(), profile.getComponent().getClassName());
            Uri url = Uri.parse(profile.getStringExtra("url"));
            assertEquals(name, "/myprofile.php", url.getPath());
            String imei = url.getQueryParameter("imei");
            // The uid in the profile URL must be the one the store gave to the IMEI sent beside
            // it.
            assertEquals(name, store.uids.get(imei), url.getQueryParameter("uid"));
            assertTrue(name, store.sessions.containsKey(url.getQueryParameter("sid")));
            assertEquals(name, Build.MODEL, url.getQueryParameter("pn"));
            // Width and height in pixels, e.g. 480x854.
            assertTrue(name, url.getQueryParameter("screen").matches("\\d+x\\d+"));

            Intent site = click(screen, menu, R.id.menu_wap);
            assertEquals(name, Intent.ACTION_VIEW, site.getAction());
            assertEquals(name, Uri.parse("http://appstore.example"), site.getData());

            ((RoboMenuItem) menu.findItem(R.id.menu_update)).click();
            Intent update = shadowOf(screen).getNextStartedService();
            assertEquals(name, AppService.class.getName(), update.getComponent().getClassName());
            assertEquals(name, AppService.UPDATE_SELF, update.getStringExtra(AppService.CHECK_CMD));

            Intent help = click(screen, menu, R.id.menu_help);
            assertEquals(name, AppStoreExplorer.class.getName(), help.getComponent().getClassName());
            assertEquals(name, "http://appstore.example/help.php", help.getStringExtra("url"));

            Intent about = click(screen, menu, R.id.menu_about);
            assertEquals(name, AboutMotoAppStore.class.getName(), about.getComponent().getClassName());

            // The explorer is built only for the main screen's intents; it checks that the URL in
            // the extra is the one its WebView loads.
            if (screen == main) {
                assertEquals(profile.getStringExtra("url"), loadedUrl(profile));
                assertEquals("http://appstore.example/help.php", loadedUrl(help));
            }
        }
    }

    /**
     * Reading the next started activity also removes it, so each call sees only the intent its own
     * click produced.
     */
    private static Intent click(Activity screen, RoboMenu menu, int item) {
        ((RoboMenuItem) menu.findItem(item)).click();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The URL that the explorer opened with this intent asks its WebView to load. */
    private static String loadedUrl(Intent intent) {
        AppStoreExplorer explorer = Robolectric.buildActivity(AppStoreExplorer.class, intent).setup().get();
        return shadowOf((WebView) explorer.findViewById(R.id.explorer)).getLastLoadedUrl();
    }

    @Test
    public void explorerKeepsItsBridgeToTheStoresPages() {
        Intent help = GeneralUtil.gotoHelpActivity(RuntimeEnvironment.getApplication());
        AppStoreExplorer explorer = Robolectric.buildActivity(AppStoreExplorer.class, help).setup().get();
        WebView view = (WebView) explorer.findViewById(R.id.explorer);
        assertNotNull(shadowOf(view).getJavascriptInterface("jsExtend"));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A page on the store's host loads inside the same WebView.
        client.shouldOverrideUrlLoading(view, "http://appstore.example/faq.php");
        assertEquals("http://appstore.example/faq.php", shadowOf(view).getLastLoadedUrl());
        // a link to another site opens in the browser, not beside the bridge
        client.shouldOverrideUrlLoading(view, "http://elsewhere.example/");
        // The last loaded URL is unchanged, which shows the foreign link was not loaded in the
        // WebView.
        assertEquals("http://appstore.example/faq.php", shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://elsewhere.example/"), browser.getData());

        // Same help intent with only the url extra changed; for a page off the store's host the
        // explorer registers no jsExtend interface.
        Intent other = new Intent(help).putExtra("url", "http://elsewhere.example/");
        explorer = Robolectric.buildActivity(AppStoreExplorer.class, other).setup().get();
        assertNull(shadowOf((WebView) explorer.findViewById(R.id.explorer)).getJavascriptInterface("jsExtend"));
    }

    @Test
    public void mainScreenReadsBackTheFlowWarningFlagItWrote() {
        TestSupport.store();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Writing and then reading on the same activity checks that the flag round-trips as the
        // same string.
        main.writeSettings(main, "1");
        assertEquals("1", main.readSettings(main));
    }
}
