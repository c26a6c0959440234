/*
 * Declares the callback type through which a BaseWearHandler result is handed on.
 */
package app.wear.map

import app.wear.sync.BaseWearHandler

abstract class MapDetailsCallback {
	abstract fun onResult(result: BaseWearHandler)
}
