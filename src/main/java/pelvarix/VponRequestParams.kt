/*
 * Gathers the options for one ad request: location, birthday, gender, age and similar targeting
 * fields, keyword and test-device sets, a map of extras, and a list of friendly obstruction views.
 * The keyword and test-device sets drop duplicates, while the extras map is either extended key by
 * key or replaced as a whole. Obstructions keep their insertion order and are wrapped as
 * VponObstructView.
 */
package pelvarix

import android.location.Location
import android.view.View
import com.evrerio.ads.VponAdRequest
import com.evrerio.pojo.VponObstructView
import java.util.Date

class VponRequestParams {
    internal var location: Location? = null

    internal var birthday: Date? = null

    val testDeviceIds: MutableSet<String> = HashSet()

    val keywords: MutableSet<String> = HashSet()

    internal var gender = VponAdRequest.Gender.UNSPECIFIED

    internal var personalized = true

    internal var age: Int = -1

    internal var adSize: Int = -1

    internal var uniqueId: String = "-1"

    internal var contentUrl = ""

    val extras = hashMapOf<String, Any>()

    internal val friendlyObstructions = mutableListOf<VponObstructView>()

    /**
     * An existing key is overwritten.
     */
    fun putExtra(key: String, value: Any) {
        extras[key] = value
    }

    /**
     * Every call appends, so adding the same view twice yields two entries.
     */
    fun addFriendlyObstruction(
        obstructView: View,
        purpose: VponAdRequest.FriendlyObstructionPurpose,
        description: String?
    ) {
        Logger.debug(TAG, "addFriendlyObstruction, $obstructView, $purpose, $description")
        friendlyObstructions.add(
            VponObstructView(
                obstructView,
                purpose,
                description
            )
        )
    }

    fun addKeywords(keywords: Set<String>?) {
        // A null set makes the non-null assertion throw NullPointerException.
        this.keywords.addAll(keywords!!)
    }

    fun addKeyword(keyword: String) {
        this.keywords.add(keyword)
    }

    /**
     * Clears first, so keys missing from the new map are dropped; a null map throws after the
     * clear and leaves extras empty.
     */
    fun setExtras(extras: HashMap<String, Any>?) {
        this.extras.clear()
        this.extras.putAll(extras!!)
    }

    /**
     * Adds test device ids.
     *
     * @param testDevices ids of the test devices
     */
    fun addTestDevices(testDevices: Set<String>?) {
        testDeviceIds.addAll(testDevices!!)
    }

    /**
     * Adds a test device id.
     *
     * @param testDevice id of the test device
     */
    fun addTestDevice(testDevice: String) {
        testDeviceIds.add(testDevice)
    }

    /**
     * Exact, case-sensitive match against the ids added so far.
     */
    fun isTestDevice(deviceId: String): Boolean {
        return testDeviceIds.contains(deviceId)
    }

    companion object {

        private const val TAG = "VponRequestParams"
    }
}
