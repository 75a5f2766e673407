package pelvarix

object ViewabilityHelper {
    /** The visible share of the controller's ad, in percent, from its last measurement. */
    fun getLastViewablePercentage(adController: AdController): Double = adController.viewablePercentage
}
