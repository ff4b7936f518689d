/*
 * Calls NetworkManager's request, picture and HTTP helpers directly against the store from
 * TestSupport.store() and checks what they return. The first test covers login, the client version
 * check, and the package-to-app lookup with its error fields. The second covers the SMS payment
 * path. The third fetches one icon through every helper and expects the same bytes each time,
 * posts a lookup form, and reads the network state.
 */
package com.alvonor.mobile.appstore.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.alvonor.mobile.appstore.App;
import com.alvonor.mobile.appstore.ConstantValues;
import com.alvonor.mobile.appstore.GeneralUtil;
import com.alvonor.mobile.appstore.TestSupport;
import com.alvonor.mobile.appstore.User;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    @Rule
    public final TestRule testHost = TestSupport.host();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void storeAnswersLoginVersionAndPackageLookup() throws Exception {
        StoreServer store = TestSupport.store();
        // A fresh user, so the login below starts without a session.
        GeneralUtil.user = new User();
        User user = (User) NetworkManager.getUserLogin(ctx).get("user");
        assertEquals(store.uids.get(GeneralUtil.getIMEI(ctx)), user.getUid());
        // The returned sid must be a session the store now holds.
        assertTrue(store.sessions.containsKey(user.getSid()));

        App client = (App) NetworkManager.getSelfVerUpgrade(ctx).get("client_app");
        assertEquals(store.client.version, client.getVersion());
        assertEquals("com.alvonor.mobile.appstore.apk", client.getFileName());

        // Package com.example.chess maps to app 9; an unknown package gives reqsuccess false,
        // errno e06 and its message.
        assertEquals("9", NetworkManager.getAppMarket(ctx, "com.example.chess").get("appid"));
        HashMap<String, Object> unknown = NetworkManager.getAppMarket(ctx, "org.unknown.app");
        assertEquals(Boolean.FALSE, unknown.get("reqsuccess"));
        assertEquals("e06", unknown.get("errno"));
        assertEquals("unknown package", unknown.get("errmsg"));
    }

    @Test
    public void smsPaidAppStaysUnpaidOnTheSmsPath() throws Exception {
        TestSupport.store();
        // App 5 is sold by SMS: the plain path leaves it unpaid and sets the static paywayValue to
        // SMS.
        HashMap<String, Object> path = NetworkManager.getDownloadPath(ctx, "5");
        assertEquals(Boolean.FALSE, path.get("paid"));
        assertEquals("SMS", ConstantValues.paywayValue);
        // The SMS path also reports it unpaid and returns the static spcode and a non-empty hint.
        HashMap<String, Object> sms = NetworkManager.getSMSDownloadPath(ctx, "5");
        assertEquals(Boolean.FALSE, sms.get("paid"));
        assertEquals(ConstantValues.spcode, sms.get("spcode"));
        assertTrue(((String) sms.get("smshint")).length() > 0);
    }

    @Test
    public void pictureAndHttpHelpersFetchFromTheStore() throws Exception {
        TestSupport.store();
        String icon = "http://appstore.example/icons/9.png";
        byte[] png = NetworkManager.getPicInByte(icon);
        // Bytes 1 to 3 of a PNG file spell PNG, following the first signature byte.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        // Both bitmap helpers decode the icon to 24 by 24 pixels.
        assertEquals(24, NetworkManager.getPicInBitmap(icon).getWidth());
        assertEquals(24, NetworkManager.getPicBitmap(icon).getHeight());
        // no picture for an empty URL or a missing file
        for (String none : new String[] {"", "http://appstore.example/icons/none.png"}) {
            assertNull(NetworkManager.getPicInByte(none));
            assertNull(NetworkManager.getPicInBitmap(none));
            assertNull(NetworkManager.getPicBitmap(none));
        }

        // connect returns the HttpResponse itself, so its status line can be read before the body.
        assertEquals(200, NetworkManager.connect(icon).getStatusLine().getStatusCode());
        assertArrayEquals(png, readAll(NetworkManager.getInputStream(NetworkManager.connect(icon))));
        assertArrayEquals(png, readAll(NetworkManager.getInputStream(icon)));
        assertArrayEquals(png, readAll(NetworkManager.getHttpGetInputStream(icon)));
        // Writes the icon under a pics directory in the cache dir and returns the written file.
        File saved = NetworkManager.downloadToFile(icon,
                new File(ctx.getCacheDir(), "pics/9.png").getPath());
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));

        // The form fields become name-value pairs for the POST; proto 18 with a package name is
        // the same lookup getAppMarket makes.
        Bundle form = new Bundle();
        form.putString("proto", "18");
        form.putString("packagename", "com.example.chess");
        List<NameValuePair> pairs = NetworkManager.getPostRequestParams(form);
        String market = "http://appstore.example/appmarketproto.php";
        assertEquals("9", NetworkManager.getJsonObject(NetworkManager.getHttpPostResponse(market, pairs))
                .getString("appid"));
        // The raw POST stream, read as text, parses to JSON that echoes proto 18.
        JSONObject streamed = new JSONObject(NetworkManager.convertStreamToString(
                NetworkManager.getHttpPostInputStream(market, pairs)));
        assertEquals(18, streamed.getInt("proto"));

        assertTrue(NetworkManager.getNetworkInfo(ctx).length > 0);
        // the screens' set-up: this network is not CMWAP, so no proxy
        NetworkManager.setCMWAP(GeneralUtil.isCMWAP(ctx));
        assertNull(NetworkManager.getCMWAP());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources on an existing variable closes the stream even if reading fails.
        try (in) {
            return in.readAllBytes();
        }
    }
}
