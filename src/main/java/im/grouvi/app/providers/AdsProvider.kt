// Stand-in for the ad provider: no ad service is rebuilt, so no ad ever loads and a post shows its
// blocks alone; it answers the post reader's questions about where loaded ads sit.
package im.grouvi.app.providers

class AdsProvider(adUnitIds: List<String>, positions: List<Int>, repeat: Boolean) {
    /** The list positions that hold a loaded ad: none without an ad service. */
    private val adPositions = emptyList<Int>()

    val numberOfAds get() = adPositions.size

    fun hasAdAtPosition(position: Int) = position in adPositions

    fun getNumberOfAdsBeforePosition(position: Int) = adPositions.count { it < position }
}
