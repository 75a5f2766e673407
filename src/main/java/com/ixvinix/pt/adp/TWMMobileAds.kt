/*
 * Keeps a generated key and IV in encrypted shared preferences and reads stored strings back by
 * name. init opens the store on a background coroutine and writes both values together when no
 * non-empty key is saved, while getAttribute reopens the store on each call and returns the named
 * string. Both go through openSharedPreference, whose null result on failure means nothing is
 * written and null is read.
 */
package com.ixvinix.pt.adp

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixvinix.pt.util.KeyIvGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TWMMobileAds {

    @Keep
    companion object {
        val job = Job()
        /**
         * The Default dispatcher keeps the preference work off the caller's thread, and every
         * launch shares the one job.
         */
        val scope = CoroutineScope(job + Dispatchers.Default)
        private val KEY = "KEY"
        private val IV = "IV"


        internal fun openSharedPreference(context: Context): SharedPreferences? {
            return try {
                // The master key uses the default alias, so each open resolves to the same
                // keystore key.
                val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                return EncryptedSharedPreferences.create(
                    context.getApplicationContext(),
                    "TASharedPref",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                // Returning null instead of rethrowing lets callers treat a failed open as an
                // empty store.
                null
            }
        }

        @JvmStatic
        fun getAttribute(context: Context, attribute: String): String? {
            val sp = openSharedPreference(context)
            sp?.let {
                return sp.getString(attribute, null)
            }
            return null
        }


        /**
         * Initialize the SDK, storing a newly generated key and IV if none is saved yet.
         *
         * @param context Context
         */
        @JvmStatic
        fun init(context: Context) {
            scope.launch {
                try {
                    val sp = openSharedPreference(context)
                    sp?.let {
                        var key = sp.getString(KEY,null)
                        // Key and IV go into one edit only when the key is null or empty, so init
                        // never replaces a stored pair.
                        if (key == null || key.isEmpty()) {
                            sp.edit().apply {
                                putString(KEY, KeyIvGenerator.newKey())
                                putString(IV, KeyIvGenerator.newIv())
                                apply()
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }


        /**
         * Return the SDK version
         *
         * @return String
         */
        fun getSDKVersion() = "8.0.6"
    }

    internal enum class KeyIvType {
        KEY, IV
    }
}
