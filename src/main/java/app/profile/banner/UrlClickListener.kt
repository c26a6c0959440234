package app.profile.banner

/**
 * ProfileBannerView calls this with the banner's buttonUrl only when that URL is non-null.
 */
interface UrlClickListener {
    /**
     * Will be called when a button of a profile banner is clicked.
     *
     * @param url of the clicked button
     */
    fun onUrlSelected(url: String)
}
