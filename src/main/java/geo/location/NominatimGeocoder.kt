/*
 * Performs reverse geocoding over HTTP: reverseGeocode builds the query, fetchResponse downloads
 * the body into memory with the given timeouts, and parseResponse and parseAddress turn the JSON
 * into a GeoAddress. Network, HTTP and JSON failures are printed and end as a null result instead
 * of an exception. The endpoint comes from the manifest meta-data when present, otherwise the
 * public server.
 */
package geo.location

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import app.network.NetworkUtils
import app.util.StringUtils2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class NominatimGeocoder(private val timeouts: TimeoutProvider, private val requestUrl: String = REQUEST_URL) : ReverseGeocoder {

    constructor(context: Context) : this(ContextTimeouts(context), serverUrl(context))

    constructor(context: Context, timeouts: TimeoutProvider) : this(timeouts, serverUrl(context))

    override fun reverseGeocode(location: Location, count: Int): GeoAddress? {
        // requestUrl must already end with '?' or '&', because parameters are appended directly,
        // starting with format=json.
        val url = StringBuilder(requestUrl)
        url.append("format=json")
        url.append("&accept-language=").append(Locale.getDefault().language)
        url.append("&lat=").append(location.latitude)
        url.append("&lon=").append(location.longitude)
        url.append("&zoom=").append("18")
        // Requests the address object that parseAddress reads with getJSONObject; without it
        // parsing fails and the result is null.
        url.append("&addressdetails=").append("1")
        url.append("&email=").append("info@mail.example")
        // Blocking network call, so it must not run on the main thread.
        return parseResponse(fetchResponse(url))
    }

    private fun fetchResponse(url: StringBuilder): ByteArray? {
        var response: ByteArray? = null
        try {
            val httpUrl = URL(url.toString())
            val urlConnection = httpUrl.openConnection() as HttpURLConnection
            urlConnection.connectTimeout = timeouts.connectTimeout()
            urlConnection.readTimeout = timeouts.readTimeout()
            try {
                // For HTTP error statuses this throws IOException, which ends as a null response.
                val inputStream = urlConnection.inputStream
                val out = ByteArrayOutputStream()
                try {
                    IoUtils.copyStream(inputStream, out)
                } finally {
                    IoUtils.closeQuietly(inputStream)
                }
                response = out.toByteArray()
                IoUtils.closeQuietly(out)
            } finally {
                // Runs even when reading fails, so the connection is released on every path.
                urlConnection.disconnect()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return response
    }

    private fun parseAddress(rootObj: JSONObject): GeoAddress? {
        try {
            // A missing address, lat or lon throws JSONException and yields null; getDouble also
            // accepts numeric strings.
            val address = rootObj.getJSONObject("address")
            val latitude = rootObj.getDouble("lat")
            val longitude = rootObj.getDouble("lon")
            // optString gives an empty string, not null, for absent keys, so built fields can be
            // empty rather than null.
            val displayName = rootObj.optString("display_name")
            val road = address.optString("road")
            val houseNumber = address.optString("house_number")
            var city: String? = address.optString("city")
            val postcode = address.optString("postcode")
            val county = address.optString("county")
            val state = address.optString("state")
            val country = address.optString("country")
            // City falls back to town, then village, then hamlet, keeping the first that has text.
            if (!StringUtils2.hasText(city)) {
                city = address.optString("town")
            }
            if (!StringUtils2.hasText(city)) {
                city = address.optString("village")
            }
            if (!StringUtils2.hasText(city)) {
                city = address.optString("hamlet")
            }
            val builder = GeoAddress.builder(latitude, longitude)
            // An empty display_name splits to one empty piece that dropLastWhile removes, so no
            // name is set.
            val splits = displayName.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (splits.isNotEmpty()) {
                val firstSplit = splits[0]
                if (StringUtils2.hasText(firstSplit)) {
                    // The first piece becomes the name only if it differs from each non-empty
                    // house number, road, city and postcode, e.g. 'Town Hall, 5, High St' names
                    // 'Town Hall', while '5, High St' with house_number '5' sets none.
                    if (!StringUtils2.hasText(houseNumber) || firstSplit != houseNumber) {
                        if (!StringUtils2.hasText(road) || firstSplit != road) {
                            if (!StringUtils2.hasText(city) || firstSplit != city) {
                                if (!StringUtils2.hasText(postcode) || firstSplit != postcode) {
                                    builder.setName(firstSplit)
                                }
                            }
                        }
                    }
                }
            }
            return builder.setCountry(country).setState(state).setCounty(county).setPostcode(postcode).setCity(city).setRoad(road).setHouseNumber(houseNumber).build()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    fun parseResponse(response: ByteArray?): GeoAddress? {
        if (response == null) {
            return null
        }
        var geoAddress: GeoAddress? = null
        try {
            // Always decodes as UTF-8; a body that is not a JSON object raises JSONException and
            // returns null.
            val text = String(response, Charsets.UTF_8)
            val json = JSONObject(text)
            geoAddress = parseAddress(json)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return geoAddress
    }

    companion object {
        private val REQUEST_URL = "https://nominatim.openstreetmap.org/reverse?"

        /** The manifest's setting for another server (host:port), asked over http. */
        private const val KEY_GEOCODER_SERVER = "geo.location.geocoderServer"

        /**
         * When the key or the meta-data bundle is absent, the public HTTPS endpoint is used;
         * otherwise the value gets an http scheme and the /reverse? path.
         */
        @Suppress("DEPRECATION")
        private fun serverUrl(context: Context): String =
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(KEY_GEOCODER_SERVER)?.let { "http://$it/reverse?" } ?: REQUEST_URL
    }

    /**
     * Uses the same NetworkUtils value for connecting and reading, which HttpURLConnection takes
     * as milliseconds.
     */
    private class ContextTimeouts(private val context: Context) : TimeoutProvider {

        override fun connectTimeout(): Int {
            return NetworkUtils.getNetworkTimeout(context)
        }

        override fun readTimeout(): Int {
            return NetworkUtils.getNetworkTimeout(context)
        }

    }

}
