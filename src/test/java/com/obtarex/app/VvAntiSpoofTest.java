/*
 * Checks VvAntiSpoof's device signals: the telemetry JSON built from an optional location fix,
 * mock location from the fix or an installed package, the emulator check and its per-process
 * cache, VPN from a proxy property or a VPN transport, and the two-letter country hint. Each test
 * launches the app for a context, and the proxy property is cleared after each so it cannot reach
 * later tests.
 */
package com.obtarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.cocos2dx.javascript.AppHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class VvAntiSpoofTest {

    private Context mCtx;

    @Before
    public void start() {
        mCtx = AppHost.launch();
    }

    @After
    public void clearProxy() {
        System.clearProperty("http.proxyHost");
    }

    @Test
    public void telemetryCarriesTheFixAndEveryCheck() throws Exception {
        // With a null fix, lat and lon come out as JSON null and accuracy and capturedAtMs as
        // zero, while the device checks are still filled in.
        JSONObject none = new JSONObject(VvAntiSpoof.getTelemetryJson(mCtx, null));
        assertTrue(none.isNull("lat"));
        assertTrue(none.isNull("lon"));
        assertEquals(0d, none.getDouble("accuracy"), 0d);
        assertEquals(0L, none.getLong("capturedAtMs"));
        assertFalse(none.getBoolean("isMockGps"));
        assertFalse(none.getBoolean("isVpn"));
        // Compared with isEmulator() itself rather than a constant, so this holds whatever that
        // check answers here.
        assertEquals(VvAntiSpoof.isEmulator(), none.getBoolean("isEmulator"));
        assertEquals("", none.getString("countryHint"));
        assertEquals(Build.MODEL, none.getString("deviceModel"));
        assertEquals(Build.VERSION.RELEASE, none.getString("osVersion"));

        Location fix = new Location("gps");
        fix.setLatitude(22.3);
        fix.setLongitude(114.2);
        fix.setAccuracy(12f);
        fix.setTime(1700000000000L);
        JSONObject o = new JSONObject(VvAntiSpoof.getTelemetryJson(mCtx, fix));
        assertEquals(22.3, o.getDouble("lat"), 1e-9);
        assertEquals(114.2, o.getDouble("lon"), 1e-9);
        assertEquals(12d, o.getDouble("accuracy"), 1e-6);
        assertEquals(1700000000000L, o.getLong("capturedAtMs"));
    }

    @Test
    public void mockLocationFromTheFixOrAnInstalledApp() {
        Location fix = new Location("gps");
        // A fresh fix not flagged as mock, with the listed package absent, gives false;
        // setMock(true) alone turns it true.
        assertFalse(VvAntiSpoof.isMockLocation(mCtx, fix));
        fix.setMock(true);
        assertTrue(VvAntiSpoof.isMockLocation(mCtx, fix));

        PackageInfo app = new PackageInfo();
        app.packageName = "org.hola.gpslocation";
        shadowOf(mCtx.getPackageManager()).installPackage(app);
        // With a null fix only installed packages decide, and installing a package under the
        // listed name is enough.
        assertTrue(VvAntiSpoof.isMockLocation(mCtx, null));
    }

    @Test
    public void emulatorIsReadFromBuildOnceAProcess() throws Exception {
        // The cache field is reached by reflection and set to null so the next isEmulator() call
        // reads Build again.
        Field cached = VvAntiSpoof.class.getDeclaredField("sEmulatorCached");
        cached.setAccessible(true);
        cached.set(null, null);
        assertFalse(VvAntiSpoof.isEmulator());
        ShadowBuild.setHardware("ranchu");
        // The first answer stands for the rest of the process.
        assertFalse(VvAntiSpoof.isEmulator());
        // Clearing the cache lets the hardware value set above be read, which then counts as an
        // emulator.
        cached.set(null, null);
        assertTrue(VvAntiSpoof.isEmulator());

        cached.set(null, null);
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic_x86");
        // A generic brand with a generic_x86 device counts as an emulator even with other
        // hardware, so more than one Build field is consulted.
        assertTrue(VvAntiSpoof.isEmulator());
        // Cleared again so the shadowed Build values are not left cached.
        cached.set(null, null);
    }

    @Test
    public void vpnFromAVpnTransportOrAProxy() {
        assertFalse(VvAntiSpoof.isVpnActive(mCtx));
        System.setProperty("http.proxyHost", "proxy.local");
        assertTrue(VvAntiSpoof.isVpnActive(mCtx));
        System.clearProperty("http.proxyHost");

        ConnectivityManager cm = mCtx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The VPN transport is attached to the capabilities of the active network, which the check
        // reads.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        assertTrue(VvAntiSpoof.isVpnActive(mCtx));
    }

    @Test
    public void countryHintPrefersTheNetworkAndTakesOnlyTwoLetters() {
        TelephonyManager tm = mCtx.getSystemService(TelephonyManager.class);
        // The leading space is trimmed and the code upper-cased, so the network's " hk" gives HK
        // ahead of the SIM's us.
        shadowOf(tm).setNetworkCountryIso(" hk");
        shadowOf(tm).setSimCountryIso("us");
        assertEquals("HK", VvAntiSpoof.getCountryHint(mCtx));
        shadowOf(tm).setNetworkCountryIso("hkg");
        // A three-letter network code is rejected and the SIM's two-letter code is used instead.
        assertEquals("US", VvAntiSpoof.getCountryHint(mCtx));
        shadowOf(tm).setSimCountryIso("");
        // With neither source giving two letters, the hint is empty.
        assertEquals("", VvAntiSpoof.getCountryHint(mCtx));
    }
}
