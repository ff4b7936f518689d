/*
 * Checks the about screen and where the EULA text comes from. The first test starts the
 * self-update service by hand to load the EULA, then opens the about screen's pages. The second
 * calls NetworkManager directly to walk the sources in turn: the store, the cache file, the copy
 * in assets, and a renewed store copy after login. Both rely on static fields in GeneralUtil, with
 * "N/A" marking a EULA not yet loaded, and on the cache file, so each test deletes the file first
 * and the second resets everything in finally.
 */
package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.User;
import com.alvonor.mobile.appstore.network.NetworkManager;
import com.alvonor.mobile.appstore.service.AppService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    /**
     * Deleted at the start of each test so that the first fetch has to go to the store.
     */
    private static final File EULA_CACHE = new File("/data/data/com.alvonor.mobile.appstore/datacache/eula_cache");

    @Test
    public void aboutShowsVersionAndOpensTheStoreEulaAndOpenSourcePages() throws Exception {
        StoreServer store = TestSupport.store();
        EULA_CACHE.delete();
        GeneralUtil.systemEula = "N/A";
        // the main screen's start runs the quiet self-update check, which fetches the store's EULA
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The service that the main screen asked for is only recorded, not run, so the test builds
        // and starts it with that intent.
        Intent check = shadowOf((Activity) main).getNextStartedService();
        ServiceController<AppService> service = Robolectric.buildService(AppService.class, check).create()
                .startCommand(0, 1);
        TestSupport.waitUntil(() -> !"N/A".equals(GeneralUtil.systemEula));
        // Destroyed once the EULA is in, before the about screen reads it.
        service.destroy();

        AboutMotoAppStore about = Robolectric.buildActivity(AboutMotoAppStore.class,
                new Intent(main, AboutMotoAppStore.class)).setup().get();
        assertEquals("Version: 1.0 (101115-1)",
                ((TextView) about.findViewById(R.id.version_label)).getText().toString());
        Typeface title = ((TextView) about.findViewById(R.id.about_activity_title_name)).getTypeface();
        // The title uses a font from the app's assets, and ShadowTypeface records the family name
        // it was made from.
        assertEquals("UniversLTStd-BoldCnObl.ttf",
                ((ShadowTypeface) Shadow.extract(title)).getFontDescription().getFamilyName());

        about.findViewById(R.id.clickable_layout_copyright).performClick();
        assertEquals("\n" + store.eula, pageText(shadowOf(about).getNextStartedActivity()));
        about.findViewById(R.id.clickable_layout_opensource).performClick();
        assertEquals(about.getString(R.string.open_source_info_content),
                pageText(shadowOf(about).getNextStartedActivity()));

        about.findViewById(R.id.close_activity).performClick();
        assertTrue(about.isFinishing());
        // A fresh screen checks that the back key is handled and finishes the screen, as the close
        // button did.
        AboutMotoAppStore again = Robolectric.buildActivity(AboutMotoAppStore.class).setup().get();
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_BACK)));
        assertTrue(again.isFinishing());
    }

    @Test
    public void eulaComesFromItsCacheUntilTheCounterChangesAndFromTheAppWhenTheStoreIsDown() throws Exception {
        StoreServer store = TestSupport.store();
        Context ctx = RuntimeEnvironment.getApplication();
        String host = System.getProperty("appstore.host");
        String text = store.eula;
        EULA_CACHE.delete();
        try {
            // A new user makes the next request log in first.
            GeneralUtil.user = new User();
            NetworkManager.getSystemEula(ctx);
            assertEquals(text, GeneralUtil.systemEula);
            assertTrue(EULA_CACHE.length() > 0);

            // a later run whose login brings the same counter reads the cache, store or not
            GeneralUtil.isEulaCacheUpdatable = false;
            GeneralUtil.systemEula = "N/A";
            System.setProperty("appstore.host", "127.0.0.1:1");
            NetworkManager.getSystemEula(ctx);
            assertEquals(text, GeneralUtil.systemEula);

            // no cache and no store: the terms show the copy that the app ships
            EULA_CACHE.delete();
            GeneralUtil.systemEula = "N/A";
            try {
                // With neither a cache nor a store, the fetch throws IOException.
                NetworkManager.getSystemEula(ctx);
                fail("the store is down");
            } catch (IOException expected) {
            }
            // The terms page then shows the asset copy, also after a leading newline.
            assertEquals("\n" + new String(asset("eula.txt"), StandardCharsets.UTF_8),
                    pageText(new Intent(ctx, TermConditionsActivity.class)));

            // with the cache back, a changed EULA changes the login's counter, which renews it
            System.setProperty("appstore.host", host);
            // Refills the cache from the store before the EULA changes.
            NetworkManager.getSystemEula(ctx);
            store.eula = text + " Changed.";
            GeneralUtil.isEulaCacheUpdatable = false;
            // The login sees the changed counter and sets the flag again, so the next fetch
            // replaces the cache with the store's new text.
            NetworkManager.getUserLogin(ctx);
            NetworkManager.getSystemEula(ctx);
            assertEquals(store.eula, GeneralUtil.systemEula);
        } finally {
            System.setProperty("appstore.host", host);
            store.eula = text;
            GeneralUtil.systemEula = "N/A";
            EULA_CACHE.delete();
        }
    }

    /**
     * Builds and fully sets up the activity that the intent names, and returns the text of its
     * R.id.text view.
     */
    private static String pageText(Intent intent) throws ClassNotFoundException {
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        return ((TextView) page.findViewById(R.id.text)).getText().toString();
    }

    private static byte[] asset(String name) throws IOException {
        // Read relative to the working directory, where the assets folder is expected.
        return Files.readAllBytes(Path.of("assets", name));
    }
}
