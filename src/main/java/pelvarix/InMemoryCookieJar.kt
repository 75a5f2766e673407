/*
 * Stores cookies per host in memory for OkHttp and returns only unexpired ones matching the
 * request; both methods lock on the jar.
 */
package pelvarix

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Keeps the servers' cookies for the life of one client, by host. */
internal class InMemoryCookieJar : CookieJar {
    private val cookies = HashMap<String, MutableList<Cookie>>()

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val stored = this.cookies.getOrPut(url.host) { ArrayList() }
        // A new cookie replaces any stored one with the same name, whatever its path or domain.
        stored.removeAll { old -> cookies.any { it.name == old.name } }
        stored.addAll(cookies)
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        cookies[url.host]?.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) } ?: emptyList()
}
