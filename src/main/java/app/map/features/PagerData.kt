/*
 * Bundles a pager with all loaded elements and an optional current page.
 */
package app.map.features

import com.zendelix.sdk.objects.Identifiable
import com.zendelix.sdk.paging.Pager

class PagerData<T : Identifiable>(val pager: Pager<T>, val allElements: List<T>, val pageElements: List<T>?)
