/*
 * Stores the owner as a view tag under ViewTags.savedStateOwner.
 */
package app.restore

import android.view.View

fun View.setRestarter(owner: SavedStateOwner) = setTag(ViewTags.savedStateOwner, owner)
