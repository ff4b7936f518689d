/*
 * Checks the main screen's Update menu item against the client version the store advertises. The
 * AppService is built by hand and registered as the answer to any bind for its component, so
 * activities that bind reach the same instance the test reads. Its start commands are handed to it
 * directly through pressUpdate. The first test offers a newer client, downloads it through the
 * window activity and then the dialog activity, and then sees a same-version check end in a toast.
 * The second test taps OK before the window's binding connects. Both tests delete the downloaded
 * file and destroy the service in finally, and the first also restores the client version.
 */
package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.alvonor.mobile.appstore.ActivitysStackUtil;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.service.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/**
 * The options menu's Update item against the store stand-in's client version.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateSelfTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    /**
     * The application context, whose shadow records the activities started through it.
     */
    private final Application mCtx = RuntimeEnvironment.getApplication();

    /** Presses the main screen's Update menu item and runs the service command it starts. */
    private static void pressUpdate(MainActivity main, AppService service) {
        // Empties both queues of earlier starts. The non-short-circuit | calls both getters on
        // each pass, so neither queue keeps stale entries, and the next started service read below
        // is the Update command.
        while (shadowOf((Activity) main).getNextStartedService() != null
                | shadowOf((Activity) main).getNextStartedActivity() != null) {
            // earlier starts and binds, which all components share here
        }
        // The activity inflates its own menu into a fresh RoboMenu so that the Update item exists
        // to click.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.menu_update)).click();
        Intent command = shadowOf((Activity) main).getNextStartedService();
        assertEquals(AppService.UPDATE_SELF, command.getStringExtra(AppService.CHECK_CMD));
        // Robolectric records started services but does not run them, so the command goes to
        // onStartCommand directly, with flags 0 and startId 1.
        service.onStartCommand(command, 0, 1);
    }

    @Test
    public void updateItemOffersANewerClientOrSaysThereIsNone() throws Exception {
        StoreServer store = TestSupport.store();
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
        AppService service = controller.get();
        // Any bindService call for AppService now receives this service's binder, so the screens
        // drive the same instance the test inspects.
        shadowOf(mCtx).setComponentNameAndServiceForBindService(new ComponentName(mCtx, AppService.class),
                service.onBind(null));
        ActivitysStackUtil.getInstance().clearList(); // a new start, whatever ran before
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView hot = (ListView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.hot_list);
        // More than one entry is required because the ListView count includes its footer.
        TestSupport.waitUntil(() -> hot.getCount() > 1); // the start's list has loaded
        // Kept so the store's client version can be restored in finally, leaving it unchanged for
        // later tests.
        int version = store.client.version;
        File file = new File(mCtx.getFilesDir(), store.client.file());
        try {
            // One above the installed version code (installed 7 makes 8, for example), so the
            // check finds a newer client.
            store.client.version = GeneralUtil.getVersionCode(mCtx) + 1;
            pressUpdate(main, service);
            // The offer is started on the application rather than on Main; peek leaves it queued
            // for the get below.
            TestSupport.waitUntil(() -> shadowOf(mCtx).peekNextStartedActivity() != null);
            Intent window = shadowOf(mCtx).getNextStartedActivity();
            assertEquals(UpdateSelfWindowActivity.class.getName(), window.getComponent().getClassName());
            // The offer names the file the store serves for the client.
            assertEquals(store.client.file(), window.getStringExtra("client_file_name"));
            // OK downloads the new client like any app (appDbId 0)
            UpdateSelfWindowActivity offer = Robolectric.buildActivity(UpdateSelfWindowActivity.class, window)
                    .setup().get();
            offer.findViewById(R.id.update_self_window_okbtn).performClick();
            // Status 3 for the download with appDbId 0 is the point after which the file is
            // compared in full.
            TestSupport.waitUntil(() -> service.getDownloadStatus(0) == 3);
            // The expected bytes are StoreServer.rc4, keyed with the UTF-8 bytes of this device's
            // IMEI, applied to StoreServer.original(client).
            byte[] served = StoreServer.rc4(GeneralUtil.getIMEI(mCtx).getBytes("UTF-8"),
                    StoreServer.original(store.client));
            assertArrayEquals(served, Files.readAllBytes(file.toPath()));
            // the dialog form of the window starts the same download at once
            file.delete();
            // Kept so the wait below can tell the dialog's new download apart from the finished
            // one, whose status is already 3.
            DownloadManager first = service.getCurrDownload(0);
            Robolectric.buildActivity(UpdateSelfDialogActivity.class, window).create();
            TestSupport.waitUntil(() -> service.getCurrDownload(0) != first && service.getDownloadStatus(0) == 3);
            assertEquals(served.length, file.length());

            // Equal to the installed version, so no update is offered and the update_msg toast
            // appears instead.
            store.client.version = GeneralUtil.getVersionCode(mCtx);
            pressUpdate(main, service);
            TestSupport.waitUntil(() -> mCtx.getString(R.string.update_msg).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            store.client.version = version;
            file.delete();
            controller.destroy();
        }
    }

    @Test
    public void okTappedBeforeTheServiceConnectsStillDownloads() throws Exception {
        StoreServer store = TestSupport.store();
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
        AppService service = controller.get();
        shadowOf(mCtx).setComponentNameAndServiceForBindService(new ComponentName(mCtx, AppService.class),
                service.onBind(null));
        // Carries the same extra as the offer the service starts, without a menu press.
        Intent window = new Intent(mCtx, UpdateSelfWindowActivity.class).putExtra("client_file_name",
                store.client.file());
        File file = new File(mCtx.getFilesDir(), store.client.file());
        try {
            // OK closes the window before its own binding (made in onStart) has connected
            UpdateSelfWindowActivity offer = Robolectric.buildActivity(UpdateSelfWindowActivity.class, window)
                    .create().get();
            // create() alone does not run onStart, so no binding exists when OK is clicked, yet
            // the download for appDbId 0 must still reach status 3.
            offer.findViewById(R.id.update_self_window_okbtn).performClick();
            TestSupport.waitUntil(() -> service.getDownloadStatus(0) == 3);
            assertTrue(file.exists());
        } finally {
            file.delete();
            controller.destroy();
        }
    }
}
