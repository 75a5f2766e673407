/*
 * Pairs an ad type, which can be reassigned, with its list of OmVerification entries. The
 * companion gathers the short attribute keys and element tag names used with this verification
 * data. The private one- and two-letter keys are exposed through public vals, while the tag names
 * are public constants directly.
 */
package pelvarix

class AdVerificationConfig(
    var adType: String,
    val verifications: List<OmVerification>
) {
    companion object {
        private const val TYPE_ATTR = "t"
        private const val KEY_ATTR = "k"
        private const val PARAM_ATTR = "p"

        private const val URL_ATTR = "u"
        private const val VALUE_ATTR = "v"
        private const val DATA_ATTR = "d"
        private const val DATA_VERSION_ATTR = "dv"
        private const val NAME_ATTR = "n"
        private const val NAME_VERSION_ATTR = "nv"
        private const val VERSION_ATTR = "v"

        const val VENDOR_TAG = "vendor"
        const val API_FRAMEWORK_TAG = "apiFramework"
        const val OMID_TAG = "omid"
        const val JAVASCRIPT_RESOURCE_TAG = "JavaScriptResource"
        const val VERIFICATION_PARAMETERS_TAG = "VerificationParameters"

        /**
         * These vals re-export the private constants under readable names; each returns the same
         * string as its constant.
         */
        val dataAttr = DATA_ATTR

        val dataVersionAttr = DATA_VERSION_ATTR

        val nameAttr = NAME_ATTR

        val nameVersionAttr = NAME_VERSION_ATTR

        val versionAttr = VERSION_ATTR

        val typeAttr = TYPE_ATTR

        val keyAttr = KEY_ATTR

        val paramAttr = PARAM_ATTR

        val valueAttr = VALUE_ATTR

        val urlAttr = URL_ATTR
    }
}
