package com.alvonor.mobile.appstore.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.R;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.provider.MotoAppStore;
import com.alvonor.mobile.appstore.service.AppService;
import com.alvonor.mobile.appstore.view.DetailView;
import com.alvonor.mobile.appstore.view.ItemInfoView;
import com.alvonor.mobile.appstore.view.util.AppListAdapter;
import com.paypal.android.MEP.PayPalActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

/**
 * Download, install and payment, from a list row's detail screen against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    private final Application mCtx = RuntimeEnvironment.getApplication();
    private StoreServer mStore;
    private ServiceController<AppService> mService;
    private SearchActivity mSearch;
    private AppContentProvider mProvider;

    @Before
    public void setUp() {
        mStore = TestSupport.store();
        // the system binds AppService for the screens
        mService = Robolectric.buildService(AppService.class).create();
        shadowOf(mCtx).setComponentNameAndServiceForBindService(new ComponentName(mCtx, AppService.class),
                mService.get().onBind(null));
        mProvider = AppContentProvider.getInstance(mCtx);
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    /** Searches the store for the word and opens the first row's detail screen, as a user would. */
    private AppDetailActivity openDetail(String word) {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word).putExtra("value", word);
        mSearch = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        ListView list = (ListView) mSearch.findViewById(R.id.search_list);
        TestSupport.waitUntil(() -> list.getAdapter() != null && ((AppListAdapter) ((HeaderViewListAdapter) list
                .getAdapter()).getWrappedAdapter()).getDatas().size() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent next = shadowOf(mSearch).getNextStartedActivity();
        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, next).setup().get();
        TestSupport.waitUntil(() -> ok(detail).isEnabled());
        return detail;
    }

    private static Button ok(AppDetailActivity detail) {
        return (Button) detail.findViewById(R.id.bottom_button_view).findViewById(R.id.ok);
    }

    /** Presses the detail screen's OK button on a free or bought app and waits for the end of its download. */
    private App download(AppDetailActivity detail, String pid) {
        ok(detail).performClick();
        waitForDownload(pid);
        return mProvider.getStoredApp(mProvider.getInstallingAppDbId(pid));
    }

    /** Waits until the service has finished the app's download, its notification included. */
    private void waitForDownload(String pid) {
        TestSupport.waitUntil(() -> downloaded(pid));
    }

    private boolean downloaded(String pid) {
        return mService.get().getDownloadStatus(mProvider.getInstallingAppDbId(pid)) == 3;
    }

    /** Empties the record of activities started for a result, which all screens share here. */
    private static void forgetStarts(Activity screen) {
        while (shadowOf(screen).getNextStartedActivityForResult() != null) {
            // started earlier, e.g. the detail screen from its list row
        }
    }

    /** Takes back what a download left: the file and the stand-in's record in My Locker. */
    private void forget(StoreServer.App app) {
        new File(mCtx.getFilesDir(), app.file()).delete();
        mStore.downloads.getOrDefault(GeneralUtil.getUser(mCtx).getUid(), new HashSet<>()).remove(app.id);
    }

    @Test
    public void freeAppDownloadsToTheEndFromItsDetailScreen() {
        StoreServer.App app = mStore.find("1");
        int size = app.size;
        // large enough to give the progress row several values
        app.size = 60000000;
        try {
            AppDetailActivity detail = openDetail("ledger");
            ListView rows = (ListView) ((DetailView) detail.findViewById(R.id.center_app_detail)).getChildAt(0);
            Set<String> shown = new HashSet<>();
            ok(detail).performClick();
            // the progress row on screen shows the values as they come, then tells of the install
            TestSupport.waitUntil(() -> {
                TextView text = (TextView) rows.getChildAt(1).findViewById(R.id.daowload_progress_text);
                if (text != null && text.getText().toString().matches("\\d+%")) {
                    shown.add(text.getText().toString());
                }
                return downloaded("1");
            });
            assertTrue(shown.toString(), shown.size() > 1);
            assertEquals(mCtx.getString(R.string.init_installing),
                    ((TextView) rows.getChildAt(1).findViewById(R.id.daowload_progress_text)).getText().toString());
            App stored = mProvider.getStoredApp(mProvider.getInstallingAppDbId("1"));
            assertEquals(app.size, stored.getSize());
            assertEquals(app.size, new File(mProvider.getInstallingAppLocalPath(stored.getDbPid())).length());
            assertEquals(app.pkg, stored.getPackageName());
            assertTrue(mStore.downloads.get(GeneralUtil.getUser(mCtx).getUid()).contains("1"));
            // the complete broadcast refreshes the list the app was found in
            ListView list = (ListView) mSearch.findViewById(R.id.search_list);
            TestSupport.waitUntil(() -> mCtx.getString(R.string.may_install_item_state_str).equals(
                    ((ItemInfoView) list.getAdapter().getView(0, null, list)).getMAppState().getText().toString()));
        } finally {
            app.size = size;
            forget(app);
        }
    }

    @Test
    public void downloadedAppDecryptsForThisDeviceAndInstalls() throws Exception {
        StoreServer.App app = mStore.find("1");
        int downloads = app.downloads;
        try {
            download(openDetail("ledger"), "1");
            String downloadId = mProvider.getAppDownloadId("1");
            // the user taps the notification of the finished download
            NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent tap = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
            // on another device (another IMEI) the file does not decrypt
            TelephonyManager phone = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(mCtx).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf(phone).setDeviceId("358240051111110");
            assertFalse(Arrays.equals(StoreServer.original(app), installerBytes(tap)));
            shadowOf(phone).setDeviceId(null);
            assertArrayEquals(StoreServer.original(app), installerBytes(tap));

            // the system reports the package added: installed, the apk goes and the store hears of it
            mCtx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.pkg)));
            TestSupport.waitUntil(() -> "installed".equals(mStore.records.get(downloadId)[2]));
            assertEquals(6, mProvider.getDownloadStatus("1"));
            assertFalse(new File(mCtx.getFilesDir(), app.file()).exists());
        } finally {
            app.downloads = downloads;
            forget(app);
        }
    }

    /** Opens DecryptActivity as the notification does and gives the bytes of the file it has installed. */
    private byte[] installerBytes(Intent tap) throws Exception {
        DecryptActivity decrypt = Robolectric.buildActivity(DecryptActivity.class, tap).setup().get();
        TestSupport.waitUntil(() -> shadowOf(decrypt).peekNextStartedActivity() != null);
        Intent install = shadowOf(decrypt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        return Files.readAllBytes(new File(install.getData().getPath()).toPath());
    }

    @Test
    public void paidAppDownloadsOnlyOnceBought() {
        StoreServer.App app = mStore.find("12");
        AppDetailActivity detail = openDetail("battery");
        String uid = GeneralUtil.getUser(mCtx).getUid();
        try {
            // unpaid: the PayPal stand-in answers cancelled, the user goes back, nothing downloads
            PaymentActivity pay = pay(detail);
            forgetStarts(pay);
            ((PaymentActivity.JavaScriptInterface) shadowOf((WebView) pay.findViewById(R.id.pay_webview))
                    .getJavascriptInterface("jsExtend")).showPaypal();
            TestSupport.waitUntil(() -> shadowOf(pay).peekNextStartedActivityForResult() != null);
            Intent paypal = shadowOf(pay).getNextStartedActivityForResult().intent;
            PayPalActivity pp = Robolectric.buildActivity(PayPalActivity.class, paypal).create().get();
            shadowOf(pay).receiveResult(paypal, shadowOf(pp).getResultCode(), shadowOf(pp).getResultIntent());
            pay.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            TestSupport.waitUntil(pay::isFinishing);
            returnTo(detail, pay);
            assertEquals(mCtx.getString(R.string.error_in_paying), ShadowToast.getTextOfLatestToast());
            assertEquals(-1, mProvider.getInstallingAppDbId("12"));
            assertFalse(mStore.downloads.getOrDefault(uid, Set.of()).contains("12"));

            // bought at the billing side while the pay page is open: Done verifies and the download starts
            PaymentActivity pay2 = pay(detail);
            mStore.purchases.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add("12");
            ((PaymentActivity.JavaScriptInterface) shadowOf((WebView) pay2.findViewById(R.id.pay_webview))
                    .getJavascriptInterface("jsExtend")).exit();
            TestSupport.waitUntil(pay2::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(pay2).getResultCode());
            returnTo(detail, pay2);
            waitForDownload("12");
            assertEquals(app.size, new File(mCtx.getFilesDir(), app.file()).length());
        } finally {
            mStore.purchases.getOrDefault(uid, new HashSet<>()).remove("12");
            forget(app);
        }
    }

    @Test
    public void failedVerifiesEndThePaymentCancelled() {
        PaymentActivity pay = pay(openDetail("battery"));
        long lifetime = mStore.sidLifetime;
        mStore.sidLifetime = -1;
        try {
            // the store answers reqsuccess false (session expired) to both of two quick back presses:
            // the first shows the retry dialog, the second gives up
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            pay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            pay.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            TestSupport.waitUntil(pay::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        } finally {
            mStore.sidLifetime = lifetime;
        }
    }

    /** Presses OK on the detail screen of an unpaid app and opens the payment page it asks for. */
    private PaymentActivity pay(AppDetailActivity detail) {
        forgetStarts(detail);
        ok(detail).performClick();
        TestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
        return Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
    }

    private static void returnTo(AppDetailActivity detail, PaymentActivity pay) {
        shadowOf(detail).receiveResult(pay.getIntent(), shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        TestSupport.waitUntil(() -> true);
    }

    @Test
    public void storedAppsListOldestFirstInAscendingOrder() {
        for (String pid : new String[] {"1", "2"}) {
            ContentValues row = new ContentValues();
            row.put(MotoAppStore.Apps.PID, pid);
            mCtx.getContentResolver().insert(MotoAppStore.Apps.CONTENT_URI, row);
        }
        try (Cursor stored = mCtx.getContentResolver().query(MotoAppStore.Apps.CONTENT_URI, null, null, null,
                MotoAppStore.Apps.ASC_SORT_ORDER)) {
            assertTrue(stored.moveToFirst());
            assertEquals("1", stored.getString(stored.getColumnIndexOrThrow(MotoAppStore.Apps.PID)));
        }
    }
}
