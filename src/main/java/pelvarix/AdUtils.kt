/*
 * Stateless helpers used across the ad code: they move work onto the Android main thread, read
 * bundled assets as streams or text, check that an activity is declared in the manifest with the
 * required configChanges flags and a translucent theme, fetch a URL body through RetrofitClient,
 * and map a URL's extension to a MIME type. The manifest check hands each flag test to
 * hasConfigChange, which logs a warning for each missing flag, so every problem is logged before
 * one exception is thrown. readAssetText builds on openAsset. fetchBody turns non-200 responses
 * and key-store or algorithm exceptions into an empty string.
 */
package pelvarix

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import okhttp3.ResponseBody

class AdUtils {
    companion object {
        /**
         * Runs the action synchronously on the calling thread; runOnMainThread wraps it in this
         * call when it has to post.
         */
        fun invokeAction(action: () -> Unit) {
            action()
        }

        fun runOnMainThread(action: () -> Unit) {
            // Off the main thread, including threads with no Looper where myLooper returns null,
            // the action is posted and runs later, so the caller returns before it executes; on
            // the main thread it runs before this method returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                val mainLooperHandler = Handler(Looper.getMainLooper())
                // Each call builds a fresh Handler bound to the main Looper and queues the action
                // on it.
                mainLooperHandler.post { invokeAction(action) }
            } else {
                action()
            }
        }

        /**
         * The caller owns the returned stream and must close it; a null fileName throws
         * NullPointerException rather than IOException.
         */
        @Throws(IOException::class)
        fun openAsset(context: Context, fileName: String?): InputStream {
            val assetManager = WeakReference(context).get()!!.assets
            return assetManager.open(fileName!!)
        }

        /**
         * Returns normally only if both arguments are non-null and the activity passes every
         * check; with a null context or class it does nothing.
         */
        fun checkActivityRegistered(
            context: Context?,
            activityClass: Class<*>?
        ) {
            // Check activity registered
            if (context != null && activityClass != null) {
                // Counts failed checks, so every missing flag and the theme are all logged before
                // a single exception is raised.
                var warningNum = 0
                val name: String = activityClass.name
                // Resolves an explicit Intent for the class; an activity missing from the manifest
                // gives null here.
                val info =
                    WeakReference(context).get()!!.packageManager.resolveActivity(
                        Intent(context, activityClass),
                        PackageManager.MATCH_DEFAULT_ONLY
                    )
                if (info == null || info.activityInfo == null) {
                    val errorMsg =
                        "\n******************************************************************************\n* Could not find " +
                            name +
                            ",                                *\n* please make sure it is registered in AndroidManifest.xml.                  *\n* The Exad Ads SDK(InterstitialAd) was initialized incorrectly.              *\n* Exad publishers should follow the instructions here:                       *\n* https://wiki.exad.example/android/integration-guide/                           *\n******************************************************************************\n"
                    // Thrown before any configuration check runs, so an unregistered activity
                    // reports only this message.
                    throw IllegalStateException(errorMsg)
                }

                // Check activity configuration
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_KEYBOARD,
                        "keyboard"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_KEYBOARD_HIDDEN,
                        "keyboardHidden"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_NAVIGATION,
                        "navigation"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_ORIENTATION,
                        "orientation"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_SCREEN_LAYOUT,
                        "screenLayout"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_UI_MODE,
                        "uiMode"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_SCREEN_SIZE,
                        "screenSize"
                    )
                ) {
                    warningNum++
                }
                if (!AdUtils.hasConfigChange(
                        name,
                        info.activityInfo.configChanges,
                        ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE,
                        "smallestScreenSize"
                    )
                ) {
                    warningNum++
                }
                // The theme resource id must be exactly Theme_Translucent; a custom theme that
                // inherits from it still counts as a failure.
                if (info.activityInfo.theme != android.R.style.Theme_Translucent) {
                    Logger.warn(
                        "EXAD",
                        "The android:theme value of the $name must include @android:style/Theme.Translucent ."
                    )
                    warningNum++
                }
                // One or more failures, from any of the eight flags or the theme, raise this same
                // configChanges message.
                if (warningNum > 0) {
                    val errorMsg =
                        "\n******************************************************************************\n* The android:configChanges value of the " +
                            name +
                            "         *\n* must include \"orientation,keyboardHidden,navigation,keyboard,screenLayout  *\n* ,uiMode,screenSize,smallestScreenSize\"                                     *\n* please make sure it is registered in AndroidManifest.xml.                  *\n* The Exad Ads SDK(InterstitialAd) was initialized incorrectly.              *\n* Exad publishers should follow the instructions here:                       *\n* https://wiki.exad.example/android/integration-guide/                           *\n******************************************************************************\n"
                    throw IllegalStateException(errorMsg)
                }
            }
        }

        /**
         * Returns whether the required bit is set in configChanges, and logs a warning that names
         * attributeName when it is not.
         */
        fun hasConfigChange(
            className: String,
            configChanges: Int,
            requiredValue: Int,
            attributeName: String?
        ): Boolean {
            // Infix and binds tighter than !=, so this reads (configChanges and requiredValue) !=
            // 0: with configChanges 0b0110 and requiredValue 0b0100 the result is 0b0100, so true;
            // with requiredValue 0b1000 it is 0, so false.
            val hasConfigChange = configChanges and requiredValue != 0
            if (!hasConfigChange) {
                Logger.warn(
                    "Exad",
                    "The android:configChanges value of the $className must include $attributeName."
                )
            }
            return hasConfigChange
        }

        /**
         * Returns the body text only for an HTTP 200 response that has a body; a null response,
         * other status codes and the three security exceptions all give an empty string, while
         * IOException reaches the caller.
         */
        @Throws(IOException::class)
        fun fetchBody(context: Context?, path: String?): String? {
            val contextRef = WeakReference(context)
            var responseBody: ResponseBody? = null
            try {
                val response = RetrofitClient.getInstance(VponWebView.buildUserAgent(contextRef.get()))
                    .getResponse(path)
                if (response != null && response.code() == 200) {
                    responseBody = response.body()
                    // The string is read before the finally block closes the body, so the returned
                    // text is complete.
                    if (responseBody != null) return responseBody.string()
                }
            } catch (e: NoSuchAlgorithmException) {
            } catch (e: KeyStoreException) {
            } catch (e: KeyManagementException) {
            } finally {
                // Closes the body on every path, including after the successful return above.
                responseBody?.close()
            }
            return ""
        }


        /**
         * Returns an empty string, not null, when the URL has no extension or the platform map has
         * no type for it; a URL ending in clip.mp4 gives extension mp4 and, from the platform map,
         * video/mp4.
         */
        fun getMimeType(url: String?): String {
            var type = ""
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            if (extension != null) {
                val mime = MimeTypeMap.getSingleton()
                type = mime.getMimeTypeFromExtension(extension) ?: ""
            }
            return type
        }

        /**
         * A null context returns an empty string at once; a null fileName surfaces as
         * NullPointerException from openAsset, which the IOException catch does not cover.
         */
        fun readAssetText(context: Context?, fileName: String?): String {
            val outString = StringBuilder()
            val contextRef: Context = WeakReference(context).get() ?: return outString.toString()

            try {
                val inputStream: InputStream = openAsset(contextRef, fileName)
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))

                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab". The reader and its asset are closed either way.
                bufferedReader.use {
                    var line: String? = bufferedReader.readLine()
                    while (line != null) {
                        outString.append(line)
                        line = bufferedReader.readLine()
                    }
                }
            } catch (e: IOException) {
                // A failure while opening or reading discards any partial text and returns an
                // empty string, so callers cannot tell a missing asset from an empty one.
                return ""
            }

            return outString.toString()
        }
    }
}
