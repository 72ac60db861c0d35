/*
 * Robolectric tests of device queries and of the location blob, run with the shadowed system
 * services of the test application. Two tests call the EvsaDexFind plugin through WebLayer after
 * setting shadow camera, Bluetooth, connectivity and Wi-Fi state, and check the returned JSObject
 * fields. The third encrypts with FindLocCrypto and opens the blob with decryptLoc, which repeats
 * the key derivation independently.
 */
package com.evsadex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The owner's side of FindLocCrypto's blob. */
    static JSONObject decryptLoc(String blob, String name, String roomKey, String secret) throws Exception {
        // The blob layout is the 12-byte IV followed by ciphertext and its tag, so both are sliced
        // from the one decoded array.
        byte[] raw = Base64.decode(blob, Base64.NO_WRAP);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Uses name and roomKey as given, matching encryption only for non-null values; a
        // different string gives a different AES key.
        byte[] key = mac.doFinal(("evsadex-find-loc|" + name + "|" + roomKey).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, Arrays.copyOf(raw, 12)));
        // GCM verifies the 128-bit tag in doFinal, so a wrong key throws here before any plaintext
        // is returned.
        return new JSONObject(new String(cipher.doFinal(raw, 12, raw.length - 12), StandardCharsets.UTF_8));
    }

    @Test
    public void torchAndCapabilitiesWithAndWithoutFlash() throws Exception {
        WebLayer web = WebLayer.start();
        // Turns off advertising support so isAvailable reports bleAdvertise false in the first
        // phase.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setIsMultipleAdvertisementSupported(false);
        // With no flash camera registered, setTorch finds no camera and reports ok false.
        assertFalse(web.call("EvsaDexFind", "setTorch", new JSObject().put("enabled", true)).getBool("ok"));
        JSObject none = web.call("EvsaDexFind", "isAvailable", new JSObject());
        assertFalse(none.getBool("torch"));
        assertFalse(none.getBool("bleAdvertise"));

        // Registers camera "0" with a flash, so setTorch below acts on camera 0, whose mode the
        // shadow camera manager records.
        FindAlertTest.addFlashCamera();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setIsMultipleAdvertisementSupported(true);
        assertTrue(web.call("EvsaDexFind", "setTorch", new JSObject().put("enabled", true)).getBool("ok"));
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        assertTrue(web.call("EvsaDexFind", "setTorch", new JSObject().put("enabled", false)).getBool("ok"));
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        JSObject caps = web.call("EvsaDexFind", "isAvailable", new JSObject());
        assertTrue(caps.getBool("torch"));
        assertTrue(caps.getBool("bleAdvertise"));
    }

    @Test
    public void networkInfoOnWifi() throws Exception {
        WebLayer web = WebLayer.start();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Makes the active network report Wi-Fi transport, so getNetworkInfo takes the Wi-Fi
        // branch.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setBSSID("02:00:00:aa:bb:cc");
        // Bytes 10, 0, 2, 15 check that the integer address is printed lowest byte first.
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[] {10, 0, 2, 15}));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);

        JSObject net = web.call("EvsaDexFind", "getNetworkInfo", new JSObject());
        assertEquals("wifi", net.getString("type"));
        assertTrue(net.getBool("connected"));
        assertEquals("HomeNet", net.getString("ssid"));
        assertEquals("02:00:00:aa:bb:cc", net.getString("bssid"));
        assertEquals("10.0.2.15", net.getString("ip"));
    }

    @Test
    public void locBlobOpensOnlyWithTheOwnersSecret() throws Exception {
        String blob = FindLocCrypto.encryptLocBlob("phone", "room-1", "s3cret", 52.52, 13.405, 8f, 1000L);
        JSONObject loc = decryptLoc(blob, "phone", "room-1", "s3cret");
        assertEquals(52.52, loc.getDouble("lat"), 1e-9);
        assertEquals(13.405, loc.getDouble("lon"), 1e-9);
        assertEquals(1000L, loc.getLong("ts"));
        // A different secret derives a different key, so the tag check fails rather than returning
        // wrong data.
        assertThrows(AEADBadTagException.class, () -> decryptLoc(blob, "phone", "room-1", "other"));
        // An empty secret yields null without encrypting.
        assertEquals(null, FindLocCrypto.encryptLocBlob("phone", "room-1", "", 1, 2, 3f, 4L));
    }
}
