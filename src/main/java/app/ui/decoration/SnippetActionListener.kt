package app.ui.decoration

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet

/**
 * Listens to actions triggered on snippets
 */
interface SnippetActionListener {

    /**
     * Called with the snippet and the social bar action triggered on it.
     */
    fun onSnippetAction(snippet: OoiSnippet, action: SnippetListFragment.SocialAction)

}
