package com.obtarex.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Android 端 GPS 防作弊遥测。
 * <p>
 * 收集定位、Mock/模拟器/VPN 特征与设备信息，序列化为 JSON 串。
 *
 * <p><b>各字段含义</b>：
 * <ul>
 *   <li>{@code isMockGps}: 定位是否来自 Mock（API 31+ 用 {@code Location.isMock()}；
 *       另查 {@code isFromMockProvider()}、API &lt; 23 的 mock_location 设置项及常见作弊 App）</li>
 *   <li>{@code isEmulator}: 是否跑在模拟器里（读 {@code Build.FINGERPRINT} /
 *       {@code Build.MODEL} / {@code Build.PRODUCT} 等典型 emulator 印记）</li>
 *   <li>{@code isVpn}: 是否开了 VPN（{@code NetworkCapabilities.TRANSPORT_VPN}、接口名或系统代理）</li>
 *   <li>{@code countryHint}: 基于网络 / SIM 国家码的国家（ISO 3166-1 alpha-2）</li>
 *   <li>{@code lat}/{@code lon}/{@code accuracy}: 最近一次定位</li>
 *   <li>{@code capturedAtMs}: 定位时间戳（毫秒）</li>
 *   <li>{@code deviceModel}: 设备型号</li>
 *   <li>{@code osVersion}: Android 系统版本</li>
 * </ul>
 */
public final class VvAntiSpoof {

    private VvAntiSpoof() { }

    /** 常见 Mock 定位 App 包名清单（黑名单匹配）。 */
    private static final String[] MOCK_GPS_PACKAGES = new String[]{
        "com.lexa.fakegps",
        "com.incorporateapps.fakegps.fre",
        "com.blogspot.newapphorizons.fakegps",
        "com.gsmartstudio.fakegps",
        "com.fakegps.mock",
        "org.hola.gpslocation"
    };

    /**
     * 判断最近一次定位是否来自 Mock Provider。
     * API 31+ 用 {@code Location.isMock()}；另走 {@code isFromMockProvider()} +
     * mock_location 设置项（API &lt; 23）+ 包名黑名单。
     *
     * @param ctx  上下文。
     * @param loc  最新一次定位。
     * @return true 表示疑似 Mock。
     */
    public static boolean isMockLocation(Context ctx, Location loc) {
        // API 31+ 主动判定;再走 isFromMockProvider() + 设置项
        if(loc != null){
            try {
                if(Build.VERSION.SDK_INT >= 31){
                    // Called through reflection, so the class still links when built against an
                    // SDK without isMock(). Any failure falls through to the next check.
                    Method m = Location.class.getMethod("isMock");
                    Object r = m.invoke(loc);
                    if(r instanceof Boolean && (Boolean) r) return true;
                }
            } catch(Throwable ignored) { }
            try {
                // Still checked on API 31+, so a fix flagged by either API counts as mock.
                if(loc.isFromMockProvider()) return true;
            } catch(Throwable ignored) { }
        }
        // These checks look only at the device, not the fix, so they still run when loc is null.
        if(ctx != null){
            // 1. ALLOW_MOCK_LOCATION 设置（仅 API < 23）
            try {
                if(Build.VERSION.SDK_INT < 23){
                    String opt = Settings.Secure.getString(ctx.getContentResolver(),
                        "mock_location");
                    // A null value means the setting is absent. Any value other than "0" counts as
                    // enabled.
                    if(opt != null && !"0".equals(opt)) return true;
                }
            } catch(Throwable ignored) { }
            // 2. 已安装的常见 mock 定位 App(包名黑名单)
            try {
                PackageManager pm = ctx.getPackageManager();
                for(String pkg : MOCK_GPS_PACKAGES){
                    try {
                        // Throws NameNotFoundException when the package is absent. Returning here
                        // means one installed package from the list is enough.
                        pm.getPackageInfo(pkg, 0);
                        return true;
                    } catch(PackageManager.NameNotFoundException ignored) { }
                }
            } catch(Throwable ignored) { }
        }
        return false;
    }
    /**
     * Build values do not change while the process runs, so the first result is reused. A race
     * only recomputes the same value. If detection throws, false is cached for the rest of the
     * process.
     */
    private static volatile Boolean sEmulatorCached = null;

    /**
     * 判断是否运行在模拟器。任一信号命中即返回 true，结果会缓存。
     * 信号:
     * <ul>
     *   <li>{@code Build.FINGERPRINT} 以 generic / unknown 开头或含 emulator / vbox</li>
     *   <li>{@code Build.MODEL} 含 google_sdk / emulator / android sdk built for / bluestacks / mumu / ldplayer</li>
     *   <li>{@code Build.MANUFACTURER} 含 genymotion，或含 netease 且型号含 mumu</li>
     *   <li>{@code Build.HARDWARE} 含 goldfish / ranchu / vbox / nox / ttvm_x86</li>
     *   <li>{@code Build.PRODUCT} 为 sdk / google_sdk 或含 sdk_gphone / vbox86p / emulator / simulator</li>
     *   <li>{@code Build.BRAND} 与 {@code Build.DEVICE} 均以 generic 开头</li>
     *   <li>存在 qemu 设备文件</li>
     * </ul>
     *
     * @return true=模拟器
     */
    public static boolean isEmulator() {
        if(sEmulatorCached != null) return sEmulatorCached;
        boolean r = false;
        try {
            // safeLower uses Locale.US so a Turkish default locale cannot turn "I" into a dotless
            // i and break these matches. Null fields become "", which match none of the tests.
            String fp = safeLower(Build.FINGERPRINT);
            String model = safeLower(Build.MODEL);
            String manu = safeLower(Build.MANUFACTURER);
            String hw = safeLower(Build.HARDWARE);
            String prod = safeLower(Build.PRODUCT);
            String brand = safeLower(Build.BRAND);
            String device = safeLower(Build.DEVICE);
            boolean sus =
                fp.startsWith("generic") || fp.startsWith("unknown") ||
                fp.contains("vbox") || fp.contains("emulator") ||
                model.contains("google_sdk") || model.contains("emulator") ||
                model.contains("android sdk built for") ||
                model.contains("bluestacks") || model.contains("mumu") ||
                model.contains("ldplayer") ||
                manu.contains("genymotion") ||
                (manu.contains("netease") && model.contains("mumu")) ||
                hw.contains("goldfish") || hw.contains("ranchu") ||
                hw.contains("vbox") || hw.contains("nox") ||
                hw.contains("ttvm_x86") ||
                prod.equals("sdk") || prod.equals("google_sdk") ||
                prod.contains("sdk_gphone") ||
                prod.contains("vbox86p") || prod.contains("emulator") ||
                prod.contains("simulator") ||
                (brand.startsWith("generic") && device.startsWith("generic"));
            // The qemu device files are checked only when no Build field has matched.
            if(sus) {
                r = true;
            } else {
                // 检查典型 qemu 文件
                if(new File("/dev/socket/qemud").exists()) r = true;
                else if(new File("/dev/qemu_pipe").exists()) r = true;
            }
        } catch(Throwable ignored) { }
        sEmulatorCached = r;
        return r;
    }

    /**
     * 是否检测到 VPN（{@code TRANSPORT_VPN}）或 VPN 类网络接口（tun/ppp/wg/pptp/l2tp）。
     * 同时检测系统代理设置（{@code http.proxyHost} 系统属性）——代理也归为 VPN，统一上报。
     *
     * @param ctx 上下文。
     * @return true=检测到 VPN/代理
     */
    @SuppressWarnings("deprecation")
    public static boolean isVpnActive(Context ctx) {
        // 1. ConnectivityManager VPN transport
        if(ctx != null && Build.VERSION.SDK_INT >= 23){
            try {
                ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
                if(cm != null){
                    Network n = cm.getActiveNetwork();
                    if(n != null){
                        NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                        if(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                            return true;
                        }
                    }
                    // 兜底遍历所有网络
                    Network[] all = cm.getAllNetworks();
                    if(all != null) {
                        for(Network e : all){
                            NetworkCapabilities caps = cm.getNetworkCapabilities(e);
                            if(caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                                return true;
                            }
                        }
                    }
                }
            } catch(Throwable ignored) { }
        }
        // 2. 已启用的网络接口名以 tun/ppp/wg/pptp/l2tp 开头
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            if(ifs != null){
                for(NetworkInterface iface : Collections.list(ifs)){
                    // Interfaces that are down or have no addresses are skipped, so an idle tun0
                    // does not count.
                    if(!iface.isUp() || iface.getInterfaceAddresses().isEmpty()) continue;
                    String nm = safeLower(iface.getName());
                    // A prefix match, so names like tun0 or wg1 count.
                    if(nm.startsWith("tun") || nm.startsWith("ppp") ||
                        nm.startsWith("wg") || nm.startsWith("pptp") ||
                        nm.startsWith("l2tp")){
                        return true;
                    }
                }
            }
        } catch(Throwable ignored) { }
        // 3. 系统代理设置（http.proxyHost 系统属性）——所有代理归为 VPN
        try {
            String proxyHost = System.getProperty("http.proxyHost");
            // A non-blank proxy host reports true even when no VPN exists.
            if(proxyHost != null && !proxyHost.trim().isEmpty()) return true;
        } catch(Throwable ignored) { }
        return false;
    }

    /**
     * 基于网络 / SIM 国家码猜测国家。
     * 优先级:TelephonyManager.getNetworkCountryIso() > simCountryIso。
     *
     * @param ctx 上下文。
     * @return ISO 3166-1 alpha-2,如 "HK" / "US";取不到时为空串。
     */
    public static String getCountryHint(Context ctx) {
        if(ctx != null){
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(
                    Context.TELEPHONY_SERVICE);
                if(tm != null){
                    String iso = tm.getNetworkCountryIso();
                    // Only a value exactly two characters long after trimming is accepted.
                    // Example: " hk" becomes "HK". Network country is preferred over the SIM
                    // country.
                    if(iso != null && iso.trim().length() == 2) {
                        return iso.trim().toUpperCase(Locale.US);
                    }
                    iso = tm.getSimCountryIso();
                    if(iso != null && iso.trim().length() == 2) {
                        return iso.trim().toUpperCase(Locale.US);
                    }
                }
            } catch(Throwable ignored) { }
        }
        return "";
    }

    /**
     * 把以上字段序列化为 JSON 串。
     *
     * @param ctx 上下文。
     * @param lastFix 最近一次定位(可为 null = 还没拿到 fix)。
     * @return JSON 串;出错时为 "{}"。
     */
    public static String getTelemetryJson(Context ctx, Location lastFix) {
        try {
            JSONObject o = new JSONObject();
            // 定位 + 反欺诈
            if(lastFix != null){
                o.put("lat", lastFix.getLatitude());
                o.put("lon", lastFix.getLongitude());
                // 0 is sent when the fix has no accuracy, so 0 means unknown rather than exact.
                o.put("accuracy", lastFix.hasAccuracy() ? lastFix.getAccuracy() : 0d);
                o.put("capturedAtMs", lastFix.getTime());
            } else {
                // With no fix, lat and lon are JSON null and capturedAtMs is 0.
                o.put("lat", JSONObject.NULL);
                o.put("lon", JSONObject.NULL);
                o.put("accuracy", 0d);
                o.put("capturedAtMs", 0L);
            }
            o.put("isMockGps", isMockLocation(ctx, lastFix));
            o.put("isEmulator", isEmulator());
            o.put("isVpn", isVpnActive(ctx));
            o.put("countryHint", getCountryHint(ctx));
            // 设备信息
            o.put("deviceModel", Build.MODEL == null ? "" : Build.MODEL);
            o.put("osVersion", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");
            return o.toString();
        } catch(Throwable t) {
            // On any failure consumers get "{}" with no keys at all, so they must treat every
            // field as optional.
            return "{}";
        }
    }

    private static String safeLower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.US);
    }
}
