/*
 * Receives each AdEvent a controller dispatches to its listeners.
 */
package pelvarix

interface AdEventListener {
    fun onAdEvent(event: AdEvent)
}
