/*
 * Drives AppService downloads end to end. Each download starts from a provider record, as the
 * detail screen creates one, and is served by a local HTTP server that streams the bytes in small,
 * delayed chunks so a download can be caught partway through. The test checks that the service's
 * in-memory status and the provider's stored status agree after pause, resume and cancel. It also
 * checks that a resume requests the rest of the file with a Range header, and that a missing file
 * leads to the error status and its broadcast. The server, the first file and the service are
 * released in finally.
 */
package com.alvonor.mobile.appstore.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.provider.AppContentProvider;
import com.alvonor.mobile.appstore.service.download.entity.DownloadErrorInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AppService's downloads: the provider's states through pause, resume, cancel and an error.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServiceTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    private final Application mCtx = RuntimeEnvironment.getApplication();

    /** Serves the bytes slowly, from an HTTP Range "bytes=N-" when one comes, and notes the Range headers. */
    private static HttpServer slowServer(byte[] data, List<String> ranges) throws Exception {
        // Port 0 chooses a free loopback port, which the test reads back to build the URL.
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", x -> {
            String r = x.getRequestHeaders().getFirst("Range");
            // String.valueOf records a missing header as the text null; the test thread reads this
            // list while server threads add to it.
            ranges.add(String.valueOf(r));
            // The first number in the header is the start offset (bytes=81000- gives 81000, for
            // example); no header means 0.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D*(\\d+)-.*", "$1"));
            // A ranged request gets 206 and the remaining length, for example 200000 - 81000 =
            // 119000 bytes; a plain request gets 200 and all 200000.
            x.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
            try (OutputStream os = x.getResponseBody()) {
                // Chunks of 1000 bytes with 5 ms pauses spread 200000 bytes over at least one
                // second of sleeps, leaving time to pause or cancel partway.
                for (int i = from; i < data.length; i += 1000) {
                    os.write(data, i, Math.min(1000, data.length - i));
                    os.flush();
                    Thread.sleep(5);
                }
            } catch (Exception e) {
                // the client went away: paused or cancelled
            }
        });
        s.start();
        return s;
    }

    /** Records the app in the provider as the detail screen does and has the service download it. */
    private int download(AppService service, AppContentProvider provider, String pid, String url, String file) {
        App app = new App();
        app.setPid(pid);
        app.setName("app " + pid);
        app.setFileName(file);
        // The provider row comes first, and its id is the key both the service and the test use
        // for this download.
        int dbId = provider.createNewDownloadApp(app);
        service.downloadApp(dbId, url, file, "0", app.getName(), pid);
        return dbId;
    }

    @Test
    public void downloadStatesThroughPauseResumeCancelAndError() throws Exception {
        TestSupport.store();
        ServiceController<AppService> controller = Robolectric.buildService(AppService.class).create();
        AppService service = controller.get();
        AppContentProvider provider = AppContentProvider.getInstance(mCtx);
        byte[] data = new byte[200000];
        // A fixed seed, so every run downloads the same 200000 bytes.
        new Random(3).nextBytes(data);
        // Copy-on-write, because server handler threads append while the test reads.
        List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = slowServer(data, ranges);
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f.apk";
        File f = new File(mCtx.getFilesDir(), "f.apk");
        try {
            int dbId = download(service, provider, "1", url, "f.apk");
            // Status 1 is stored as soon as the download starts.
            assertEquals(1, provider.getDownloadStatus(dbId));
            // Waits until progress reaches at least 20 of 100, so the pause lands partway through.
            TestSupport.waitUntil(() -> service.getDownloadProgress(dbId) >= 20);
            // paused: the bytes so far stay on disk and in the record
            service.pauseResumeDownload(dbId);
            assertEquals(2, service.getDownloadStatus(dbId));
            assertEquals(2, provider.getDownloadStatus(dbId));
            // The record's downloaded size must equal the partial file on disk, for example 60000
            // bytes in both.
            long size = provider.getStoredApp(dbId).getDownloadedSize();
            assertEquals(size, f.length());
            // resumed from there with an HTTP Range, to the whole file
            service.pauseResumeDownload(dbId);
            assertEquals(1, provider.getDownloadStatus(dbId));
            TestSupport.waitUntil(() -> service.getDownloadStatus(dbId) == 3);
            assertEquals(3, provider.getDownloadStatus(dbId));
            // The last request's Range starts exactly at the size reached when paused.
            assertEquals("bytes=" + size + "-", ranges.get(ranges.size() - 1));
            assertArrayEquals(data, Files.readAllBytes(f.toPath()));
            // The stored size is the full 200000 bytes, and progress reads 100.
            assertEquals(data.length, provider.getStoredApp(dbId).getSize());
            assertEquals(100, service.getDownloadProgress(dbId));

            // cancelled: the file goes
            File g = new File(mCtx.getFilesDir(), "g.apk");
            // A second download of the same URL, under another pid and file name.
            int dbId2 = download(service, provider, "3", url, "g.apk");
            TestSupport.waitUntil(() -> service.getDownloadProgress(dbId2) >= 10);
            service.cancelDownload(dbId2);
            // Status 4 after cancel, in both the service and the provider; the partial g.apk is
            // then removed in the background.
            assertEquals(4, service.getDownloadStatus(dbId2));
            assertEquals(4, provider.getDownloadStatus(dbId2));
            TestSupport.waitUntil(() -> !g.exists());

            // a path the store does not have: error state and the download.error broadcast
            int dbId3 = download(service, provider, "4", "http://appstore.example/files/99/none.apk", "h.apk");
            // the error leaves the pool after its broadcast, which the worker sends
            TestSupport.waitUntil(() -> service.getCurrDownload(dbId3) == null);
            // The broadcast's DownloadErrorInfo carries the app id of the failed download, so only
            // this download's error matches.
            TestSupport.waitUntil(() -> shadowOf(mCtx).getBroadcastIntents().stream().anyMatch(i ->
                    AppService.BROADCAST_DOWNLOAD_ERROR.equals(i.getAction()) && ((DownloadErrorInfo) i
                    .getParcelableExtra(AppService.DOWNLOAD_ERROR_TYPE)).getAppDbId() == dbId3));
            // The provider keeps status 5 for the failed download.
            assertEquals(5, provider.getDownloadStatus(dbId3));
        } finally {
            server.stop(0);
            f.delete();
            controller.destroy();
        }
    }
}
