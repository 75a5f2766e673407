/*
 * Maps several alias names onto five android.util.Log levels, with each string template turning a
 * null message into the text "null".
 */
package pelvarix

import android.util.Log

/**
 * The SDK's log output, written through android.util.Log under the caller's tag.
 */
object Logger {
    /**
     * Same as debug and d; each method returns Log's int result.
     */
    fun log(tag: String?, message: String?) = Log.d(tag, "$message")

    fun debug(tag: String?, message: String?) = Log.d(tag, "$message")

    fun d(tag: String?, message: String?) = Log.d(tag, "$message")

    fun v(tag: String?, message: String?) = Log.v(tag, "$message")

    fun i(tag: String?, message: String?) = Log.i(tag, "$message")

    fun info(tag: String?, message: String?) = Log.i(tag, "$message")

    /**
     * The throwable is optional, and when one is given Log appends its stack trace.
     */
    fun warn(tag: String?, message: String?, t: Throwable? = null) = Log.w(tag, "$message", t)

    fun error(tag: String?, message: String?, t: Throwable? = null) = Log.e(tag, "$message", t)

    fun e(tag: String?, message: String?, t: Throwable? = null) = Log.e(tag, "$message", t)
}
