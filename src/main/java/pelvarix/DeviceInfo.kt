/*
 * Gathers device, app, screen and network facts for one process-wide instance from getInstance. It
 * holds the context only weakly through BaseContextHolder, so most context-based readers return an
 * empty or zero value once the context is gone. System services and the app id are fetched once at
 * construction. Advertising id, app set id and ctid come from an AdIdRepository behind the
 * AdStatus type, whose values the refresh methods renew only when missing or due. The MAC lookup
 * takes the Wi-Fi IP, finds the network interface that carries it and formats that interface's
 * hardware address.
 */
package pelvarix

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.hardware.display.DisplayManager
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.ByteOrder
import java.util.Collections
import java.util.Locale

class DeviceInfo(context: Context?) : BaseContextHolder(WeakReference(context)) {

    private var windowManager: WindowManager? = null
    private var wifiManager: WifiManager? = null
    private var telephonyManager: TelephonyManager? = null
    private var packageName: String? = null
    private var appId: String? = null
    private var sequence: Int = 0
    /**
     * Built from the context available at construction; every ad id, app set id and ctid reader
     * goes through it.
     */
    private var deviceSource: AdStatus = AdIdRepository(getContextRef().get())

    init {
        this.windowManager = getContextRef().get()?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        this.wifiManager = getContextRef().get()?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        this.telephonyManager = getContextRef().get()?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

        updatePackageInfo()
        sequence = 0
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun getPackagesExcluding(excludePkgs: List<String>?): List<String> {
        val context = getContextRef().get() ?: return ArrayList()

        val pkgs = ArrayList<String>()
        val pm = context.packageManager
        // Only apps with a launcher intent are kept. On Android 11 and later the installed list is
        // also limited by package visibility.
        val appList = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        for (app in appList) {
            if (pm.getLaunchIntentForPackage(app.packageName) != null) {
                if (!app.packageName.startsWithAny(excludePkgs)) {
                    pkgs.add(app.packageName)
                }
            }
        }
        return pkgs
    }

    /**
     * Matches by prefix, not equality: excluding com.example also drops com.example.app. A null
     * list excludes nothing.
     */
    private fun String.startsWithAny(excludePkgs: List<String>?): Boolean {
        if (excludePkgs == null) return false
        for (pkg in excludePkgs) {
            if (startsWith(pkg)) {
                return true
            }
        }
        return false
    }

    /**
     * Appends the display name and then the formatted MAC for a matching interface that has a
     * hardware address. Any exception is swallowed and whatever was collected so far is returned,
     * possibly an empty list.
     */
    private fun getInterfaceMacs(addr: InetAddress): ArrayList<String> {
        val result = ArrayList<String>()
        try {
            for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (inetAddress in Collections.list(intf.inetAddresses)) {
                    if (inetAddress == addr) {
                        val mac = intf.hardwareAddress ?: continue
                        val buf = StringBuilder()
                        for (aMac in mac) {
                            val b = aMac.toInt() and 0xFF
                            // Pads only values 0 to 9. Values 10 to 15 print as a single hex
                            // digit, e.g. 0x0a becomes "a", which leaves the string shorter than
                            // 17 characters.
                            if (b / 10 == 0) buf.append("0").append(b.toString(16)).append(":")
                            else buf.append(b.toString(16)).append(":")
                        }
                        if (buf.isNotEmpty()) {
                            buf.deleteCharAt(buf.length - 1)
                        }
                        result.add(intf.displayName)
                        // Six two-digit groups plus five colons make 17 characters. Anything
                        // shorter goes through normalizeMac.
                        result.add(if (buf.toString().length == 17) buf.toString() else buf.toString().normalizeMac())
                        break
                    }
                }
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Left-pads each one-character group with 0, e.g. "a:1b" becomes "0a:1b". Trailing empty
     * groups are dropped.
     */
    private fun String.normalizeMac(): String {
        val list = ArrayList<String>()
        val tmpArray = this.split(":")
        tmpArray.dropLastWhile { it.isEmpty() }.forEach {
            if (it.length == 1) {
                list.add("0$it")
            } else {
                list.add(it)
            }
        }
        return TextUtils.join(":", list)
    }

    fun getAdvertisingId(): String {
        return deviceSource.getAdInfo().adId
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? {
        val context = getContextRef().get() ?: return ""
        // A null from Settings passes through unchanged; the empty string only marks a lost
        // context.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getAppSetScope(): String? {
        return deviceSource.getAppScope()
    }

    fun getAppSetId(): String? {
        return deviceSource.getAppSetId()
    }

    fun getVersionCode(): Int {
        val context = getContextRef().get() ?: return 0

        var packageName: String = context.packageName ?: return 0
        var versionCode = 0;
        try {
            val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
            // toInt keeps the low 32 bits of the long code. An unknown package leaves 0.
            versionCode = packageInfo.longVersionCode.toInt();
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return versionCode
    }

    fun getCtid(): String {
        return deviceSource.getOrCreateCtid()
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getPhoneNumber(): String? {
        if (getCapabilityProbe().isPhoneAvailable()) {
            this.telephonyManager?.phoneType
        }
        return ""
    }

    fun getOrientation(): Int {
        val context = getContextRef().get() ?: return 0
        // Returns a Configuration orientation constant, or 0 (undefined) when the context is gone.
        return context.resources.configuration.orientation
    }

    fun updatePackageInfo() {
        packageName = getContextRef().get()?.packageName
        val versionCode = getVersionCode()

        val os = "android"
        // Joins version code, the fixed OS tag and the package name with dots. For example, 42 and
        // com.example.app give "42.android.com.example.app", and a lost context gives
        // "0.android.null".
        this.appId = ("$versionCode.$os.$packageName")
    }

    fun getDisplayMetrics(): DisplayMetrics {
        val context = getContextRef().get()  ?: return DisplayMetrics()
        val windowManager = this.windowManager  ?: return DisplayMetrics()

        val metrics = DisplayMetrics()
        // API 34 and up read the current window's bounds and density. API 30 to 33 read display 0
        // through DisplayManager and leave zeros if it is absent. Older versions use the
        // deprecated default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val windowMetrics = windowManager.currentWindowMetrics
            metrics.widthPixels = windowMetrics.bounds.width()
            metrics.heightPixels = windowMetrics.bounds.height()
            metrics.density = windowMetrics.density
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val display = dm?.getDisplay(0)
            display?.getMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getMetrics(metrics)
        }
        return metrics;
    }

    fun getLocale(): String {
        return Locale.getDefault().toString()
    }

    @SuppressLint("MissingPermission")
    fun getWifiMacAddress(): String {
        var ip = ""
        // Proceeds only when Wi-Fi and a network are available and the probe reports network type
        // 0. Every other case, and any caught failure, returns an empty string.
        if (getCapabilityProbe().isWifiAvailable() && getCapabilityProbe().isNetworkAvailable()) {
            val manager = wifiManager ?: return ""

            val capability = CapabilityProbe.forContext(getContextRef().get())
            if (capability.getNetworkType() == 0) {
                try {
                    val wifiInfo = manager.connectionInfo
                    val address = wifiInfo.ipAddress
                    val ipAddress = if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) Integer.reverseBytes(address) else address
                    val byteBuffer = BigInteger.valueOf(ipAddress.toLong()).toByteArray()
                    val current = InetAddress.getByAddress(byteBuffer)

                    val outList = getInterfaceMacs(current);
                    // Index 1 is the MAC. An empty list throws here and is caught, leaving ip
                    // empty.
                    ip = outList[1]
                } catch (e: Exception) {
                }
            }
        }
        return ip
    }

    fun getMacAddress(): String {
        var mac = getWifiMacAddress()
        Logger.log("VponDevice", "mac : $mac")
        if (mac != null) {
            // Strips colons and uppercases, e.g. "0a:1b:2c:3d:4e:5f" becomes "0A1B2C3D4E5F".
            mac = mac.replace(":".toRegex(), "").uppercase(Locale.getDefault())
        } else {
            mac = ""
        }
        return mac
    }

    fun getOsVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    fun getCounterValue(): String {
        // Reports sequence in decimal; init sets it to 0.
        return sequence.toString()
    }

    fun getPackageName(): String? {
        return packageName
    }

    fun getScreenSize(): Point {
        val metrics = getDisplayMetrics()
        val screenSize = Point()
        // Converts pixels to dp, e.g. 1080 px at density 2.625 gives 411. An empty DisplayMetrics
        // has density 0, so 0/0 is NaN and Math.round returns 0.
        screenSize.x = Math.round(metrics.widthPixels / metrics.density)
        screenSize.y = Math.round(metrics.heightPixels / metrics.density)
        return screenSize
    }

    fun getAppId(): String? {
        return appId
    }

    /** True when ad tracking is limited, or unknown without an ad id: its readers send it as the limit flag. */
    fun isLimitAdTracking(): Boolean {
        return if (deviceSource.hasAdId()) deviceSource.getAdInfo().isLimitTracking else true
    }

    fun refreshAppSetIdIfDue() {
        if (deviceSource.hasAppScope()) {
            // Skips the update only when a scope and an id are both stored and the repository says
            // the id is not due. Otherwise it refreshes both.
            if (deviceSource.hasAppSetId() && !deviceSource.shouldUpdateAppSetId())
                return
        }

        updateAppSetId()
    }

    private fun updateAppSetId() {
        deviceSource.updateAppScopeAndSetId()
    }

    fun refreshAdIdIfDue() {
        // Fetches a new Google ad id when none is stored, or when the stored one is due.
        if (deviceSource.hasAdId()) {
            if (!deviceSource.shouldUpdateAdId())
                return
        }

        deviceSource.updateGoogleAdId()
    }

    companion object {
        @Volatile
        private lateinit var singletonInstance: DeviceInfo

        /**
         * Creates the instance on the first call only, under the companion's lock. The first
         * call's context is kept and later contexts are ignored. If that context is collected, the
         * instance keeps returning empty or zero values.
         */
        fun getInstance(context: Context?): DeviceInfo {
            synchronized(this) {
                if (!::singletonInstance.isInitialized) {
                    singletonInstance = DeviceInfo(context)
                }
                return singletonInstance
            }
        }
    }
}
