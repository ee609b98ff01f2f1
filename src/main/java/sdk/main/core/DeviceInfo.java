/*
 * Collects facts about the device, the installed app and the runtime and turns them into maps for
 * the SDK to report. getDeviceMetrics is the main path: it calls most of the small getters here,
 * mixes in values from CoreInternal's shared config, and adds the static campaign and deep-link
 * fields that callers fill through the setters beforehand. getPushMetrics does the same for the
 * push key and provider. checkAppUpdated compares the app's version code with the one kept in
 * appInfoPrefs and rewrites that stored value, so its answer changes after the first call that
 * sees a new version. All state here is static and shared by the whole process.
 */
package sdk.main.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {
    /**
     * Read by getDeviceMetrics on each call; while null, the deepLink key is left out of the
     * metrics.
     */
    static String deepLink = null;
    private static String pushKey = null;
    /**
     * Reported through getPushMetrics by its enum constant name; set only through setPushProvider.
     */
    private static CoreProxy.MessagingProvider pushProvider = null;
    /**
     * Campaign values stay null, and so absent from getDeviceMetrics, until the matching setter
     * stores a non-null value; each later call overwrites the earlier one.
     */
    private static String campaignSource = null;
    private static String campaignMedium = null;
    private static String campaignName = null;
    private static String campaignTerm = null;
    private static String campaignContent = null;

    public final static String APP_UPDATED_EVENT_KEY = "app_updated";

    /**
     * Compares the installed app version with the version previously saved in the app info preferences.
     * If no version was saved yet, the current version is saved and {@code null} is returned.
     * If the saved version code is lower than the current one, the current version is saved and
     * a {@code Map} containing the following keys is returned:
     * <ul>
     * <li> {@code version}: the version name of the updated app
     * <li> {@code build}: the version number of the updated app
     * <li> {@code previousVersion}: the old version name
     * <li> {@code previousBuild}: the old version number
     * </ul>
     * <p>
     * Otherwise it returns {@code null}.
     *
     * @param context app context object
     * @return {@code Map}: an Object containing 4 key-value pairs, if the app was updated;
     * {@code null}: if the app was NOT updated
     */
    public static Map<String, Object> checkAppUpdated(Context context) {
        final String savedAppVersionName = getSavedAppVersionName();
        final int savedAppVersionCode = getSavedAppVersionCode();
        final String currentVersionName = getAppVersion(context);
        final int currentVersionCode = getAppVersionCode(context);

        // -1 comes back both when nothing is stored and when reading the preference throws, so
        // either case counts as a first run: the current version is recorded and no update is
        // reported.
        if (savedAppVersionCode == -1) {
            // first time running the app
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionCode(currentVersionCode);
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionName(currentVersionName);
            return null;
        } else if (savedAppVersionCode < currentVersionCode) {
            // app was updated
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionCode(currentVersionCode);
            CoreInternal.sharedInstance().config_.appInfoPrefs.setLatestAppVersionName(currentVersionName);

            // Example: stored code 5 with name "1.4" and installed code 6 with name "1.5" give
            // {version: "1.5", build: 6, previousVersion: "1.4", previousBuild: 5};
            // previousVersion is null when the stored name was missing or empty.
            return new HashMap<String, Object>() {
                {
                    put("version", currentVersionName);
                    put("build", currentVersionCode);
                    put("previousVersion", savedAppVersionName);
                    put("previousBuild", savedAppVersionCode);
                }
            };
        } else {
            // An equal or lower code returns null and leaves the stored version as it was, so
            // after a downgrade later installs are measured against the older, higher code: stored
            // 6, installed 4 gives null, and a later install of 5 still gives null.
            return null;
        }
    }

    /**
     * Reads args as name/value pairs: args[0] is a key, args[1] its value, and so on. A zero or
     * odd count writes nothing. A pair whose value is null or empty is skipped, so
     * ("a","x","b","") adds only a. A JSONException is swallowed, and pairs already written stay
     * in json.
     */
    static void fillJSONIfValuesNotEmpty(JSONObject json, String... args) {
        try {
            if (args.length > 0 && args.length % 2 == 0) {
                for (int i = 0; i < args.length; i += 2) {
                    String name = args[i];
                    String value = args[i + 1];
                    if (value != null && value.length() > 0) {
                        json.put(name, value);
                    }
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Android API level as a decimal string; getOSVersionCode returns the same number as a long.
     */
    static String getApiVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * First install time in epoch milliseconds, as text; null when the package manager cannot find
     * this app's own package.
     */
    static String getAppInstallTime(final Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            return String.valueOf(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Falls back to "1.0" when the package has no version name or cannot be found, so the result
     * is never null.
     */
    static String getAppVersion(final Context context) {
        String appVersionName = "1.0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (packageInfo.versionName != null) {
                appVersionName = packageInfo.versionName;
                CoreInternal.sharedInstance().L.i("[DeviceInfo] app version name = " + appVersionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No app version name found");
        }

        return appVersionName;
    }

    /**
     * -1 when the package lookup fails; checkAppUpdated then works with -1 as the current code.
     * Reads the int versionCode field, unlike getSdkVersionCode.
     */
    static int getAppVersionCode(final Context context) {
        int appVersionCode = -1;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            if (packageInfo.versionCode != -1) {
                appVersionCode = packageInfo.versionCode;
                CoreInternal.sharedInstance().L.i("[DeviceInfo] app version code = " + appVersionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No app version code found");
        }

        return appVersionCode;
    }

    /**
     * Holds at most one entry, the network operator name passed through
     * UtilsNetworking.urlEncodeString; empty when there is no telephony service or the name is
     * null.
     */
    static JSONArray getCarriers(Context context) {
        final JSONArray carriers = new JSONArray();

        TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        if (tm != null) {
            if (tm.getNetworkOperatorName() != null) {
                carriers.put(UtilsNetworking.urlEncodeString(tm.getNetworkOperatorName()));
            }
        }

        return carriers;
    }

    /**
     * Matches densityDpi exactly against DisplayMetrics constants, folding the in-between buckets
     * into a named label: 280 dpi gives "XHDPI" and 400 gives "XXHDPI". Any dpi not listed in the
     * cases gives "other".
     */
    static String getDensity(Context context) {
        String densityLabel;
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        switch (densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityLabel = "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityLabel = "MDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
                densityLabel = "TVDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityLabel = "HDPI";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_300:
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_260:
                densityLabel = "XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_340:
                densityLabel = "XXHDPI";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
            case DisplayMetrics.DENSITY_560:
                densityLabel = "XXXHDPI";
                break;
            default:
                densityLabel = "other";
                break;
        }

        return densityLabel;
    }

    static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * Builds a new map on every call; putValue drops null values, so a key is present only when
     * its value is known. The advertising ID is read from the cached preference, and only when
     * collectAdvertisingId is on.
     */
    static Map<String, Object> getDeviceMetrics(Context context) {
        Map<String, Object> deviceMetrics = new HashMap<>();

        if (CoreInternal.sharedInstance().config_.collectAdvertisingId) {
            putValue(deviceMetrics, "advertisingId", CoreInternal.sharedInstance().config_.sharedPref.getCachedAdvertisingId());
        }

        putValue(deviceMetrics, "deviceManufacturer", getManufacturer());
        putValue(deviceMetrics, "deviceBrand", getDeviceBrand());
        putValue(deviceMetrics, "deviceModel", getDeviceModel());
        putValue(deviceMetrics, "carrier", DeviceInfo.getCarriers(context));
        putValue(deviceMetrics, "os", DeviceInfo.getOS());
        putValue(deviceMetrics, "androidId", null);
        putValue(deviceMetrics, "appId", DeviceInfo.getAppId(context));
        putValue(deviceMetrics, "appVersion", DeviceInfo.getAppVersion(context));
        putValue(deviceMetrics, "apiVersion", DeviceInfo.getApiVersion());
        putValue(deviceMetrics, "vendorId", null);
        putValue(deviceMetrics, "appInstalledDate", DeviceInfo.getAppInstallTime(context));
        putValue(deviceMetrics, "locale", DeviceInfo.getLocale());
        // Latitude and longitude are copied straight from config_, with no check here.
        putValue(deviceMetrics, "latitude", CoreInternal.sharedInstance().config_.latitude);
        putValue(deviceMetrics, "longitude", CoreInternal.sharedInstance().config_.longitude);
        putValue(deviceMetrics, "sdkVersion", CoreInternal.sharedInstance().INTRACK_SDK_VERSION_STRING);
        putValue(deviceMetrics, "sdkName", CoreInternal.sharedInstance().INTRACK_SDK_NAME);
        putValue(deviceMetrics, "osVersion", DeviceInfo.getOSVersion());
        putValue(deviceMetrics, "resolution", DeviceInfo.getResolution(context));
        putValue(deviceMetrics, "density", DeviceInfo.getDensity(context));
        putValue(deviceMetrics, "store", DeviceInfo.getStore(context));
        // deepLink and the campaign fields hold whatever the static setters last stored, shared by
        // every call in the process.
        putValue(deviceMetrics, "deepLink", deepLink);
        putValue(deviceMetrics, "deviceType", getDeviceType(context));
        putValue(deviceMetrics, "campaignMedium", campaignMedium);
        putValue(deviceMetrics, "campaignName", campaignName);
        putValue(deviceMetrics, "campaignSource", campaignSource);
        putValue(deviceMetrics, "campaignTerm", campaignTerm);
        putValue(deviceMetrics, "campaignContent", campaignContent);
        putValue(deviceMetrics, "acquisitionSource", null);
        putValue(deviceMetrics, "referrerHost", null);
        putValue(deviceMetrics, "referrerUrl", null);
        putValue(deviceMetrics, "inAppEnabled", getInAppEnabled());

        return deviceMetrics;
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * TV is checked first, so a device that passes both Utils checks reports "smarttv"; a device
     * passing neither is "mobile".
     */
    static String getDeviceType(final Context context) {
        if (Utils.isDeviceTv(context)) {
            return "smarttv";
        } else if (Utils.isDeviceTablet(context)) {
            return "tablet";
        } else {
            return "mobile";
        }
    }

    static boolean getInAppEnabled() {
        return CoreInternal.sharedInstance().config_.enableInAppMessaging;
    }

    /**
     * Joins language and country with an underscore, e.g. "en_US"; a locale without a country
     * gives "en_".
     */
    static String getLocale() {
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    static String getOS() {
        return "Android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static long getOSVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Only non-null values become keys, so an empty map means neither push value was set.
     */
    static Map<String, Object> getPushMetrics() {
        Map<String, Object> pushMetrics = new HashMap<>();

        DeviceInfo.putValue(pushMetrics, "pushKey", DeviceInfo.pushKey);
        DeviceInfo.putValue(pushMetrics, "pushProvider", pushProvider != null ? pushProvider.name() : null);

        return pushMetrics;
    }

    /**
     * Width by height in pixels of the default display, e.g. "1080x2400". Any Throwable, such as a
     * missing window service, yields an empty string instead of breaking the metrics call.
     */
    static String getResolution(Context context) {
        String resolution = "";

        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            resolution = outMetrics.widthPixels + "x" + outMetrics.heightPixels;
        } catch (Throwable t) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] Device resolution cannot be determined");
            resolution = "";
        }

        return resolution;
    }

    /**
     * Any exception from reading the preference is logged and becomes -1, the same value as no
     * stored code.
     */
    public static int getSavedAppVersionCode() {
        int appVersionCode = -1;

        try {
            appVersionCode = CoreInternal.sharedInstance().config_.appInfoPrefs.getLatestAppVersionCode();
            if (appVersionCode != -1) {
                CoreInternal.sharedInstance().L.i("[DeviceInfo] saved app version code = " + appVersionCode);
            }
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No saved app version code found");
        }

        return appVersionCode;
    }

    /**
     * An empty stored name is turned into null, so callers see null for a missing, empty or
     * unreadable name.
     */
    public static String getSavedAppVersionName() {
        String appVersionName = null;

        try {
            appVersionName = CoreInternal.sharedInstance().config_.appInfoPrefs.getLatestAppVersionName();
            if (appVersionName != null && !appVersionName.isEmpty()) {
                CoreInternal.sharedInstance().L.i("[DeviceInfo] saved app version name = " + appVersionName);
            } else {
                appVersionName = null;
            }
        } catch (Exception e) {
            CoreInternal.sharedInstance().L.i("[DeviceInfo] No saved app version name found");
        }

        return appVersionName;
    }

    /**
     * Returns this app's own version code; from Android P it uses getLongVersionCode, which also
     * carries versionCodeMajor in the upper 32 bits, so the value can exceed the int from
     * getAppVersionCode. -1 when the package is not found.
     */
    static long getSdkVersionCode(Context context) {
        long code = -1;

        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = pkgInfo.getLongVersionCode();
            } else {
                code = pkgInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return code;
    }


    /**
     * Installer package name of this app, or an empty string when none is recorded or the lookup
     * throws; it never returns null.
     */
    static String getStore(final Context context) {
        String installerPackageName = "";

        try {
            installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception ex) {
            CoreInternal.sharedInstance().L.d("[DeviceInfo, getStore] Can't get Installer package ");
        }

        if (installerPackageName == null || installerPackageName.length() == 0) {
            CoreInternal.sharedInstance().L.d("[DeviceInfo, getStore] No store found");
            return "";
        }

        return installerPackageName;
    }

    /**
     * Returns a zone ID such as "Europe/Paris", not an offset.
     */
    static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Skips null values so the map never holds a null; a non-null value replaces an earlier one
     * under the same key.
     */
    private static void putValue(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * Each campaign setter overwrites process-wide static state that getDeviceMetrics reads;
     * passing null removes that key from later metrics.
     */
    public static void setCampaignContent(String campaignContent) {
        DeviceInfo.campaignContent = campaignContent;
    }

    public static void setCampaignMedium(String campaignMedium) {
        DeviceInfo.campaignMedium = campaignMedium;
    }

    public static void setCampaignName(String campaignName) {
        DeviceInfo.campaignName = campaignName;
    }

    public static void setCampaignSource(String campaignSource) {
        DeviceInfo.campaignSource = campaignSource;
    }

    public static void setCampaignTerm(String campaignTerm) {
        DeviceInfo.campaignTerm = campaignTerm;
    }

    /**
     * Read by getPushMetrics on its next call; null leaves pushKey out.
     */
    public static void setPushKey(String pushKey) {
        DeviceInfo.pushKey = pushKey;
    }

    public static void setPushProvider(CoreProxy.MessagingProvider pushProvider) {
        DeviceInfo.pushProvider = pushProvider;
    }
}
