/* Stand-in for Readium's Locator (readium-shared is not served): a position in a publication (href, media type,
   title, locations) and its JSON form, as BookUtils.kt and the stand-in reader store it. */
package org.readium.r2.shared.publication

import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.JSONable
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

class Locator(
    val href: Url,
    val type: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text()
) : JSONable {

    /** Media fragments (e.g. "t=42") and the progression in the whole publication, from 0 to 1. */
    class Locations(val fragments: List<String> = emptyList(), val totalProgression: Double? = null)

    /** The text around the position; none is kept here. */
    class Text

    override fun toJSON(): JSONObject = JSONObject()
        .put("href", href.toString())
        .put("type", type.toString())
        .putOpt("title", title)
        .put("locations", JSONObject()
            .put("fragments", JSONArray(locations.fragments))
            .putOpt("totalProgression", locations.totalProgression))

    companion object {
        /** Null when the href or the type is missing or invalid. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optString("href")?.let { Url(it) } ?: return null
            val type = try { MediaType(json.optString("type")) } catch (e: IllegalArgumentException) { return null }
            val locations = json.optJSONObject("locations")
            val fragments = locations?.optJSONArray("fragments")
            return Locator(href, type, json.optString("title", null), Locations(
                List(fragments?.length() ?: 0) { fragments!!.getString(it) },
                (locations?.opt("totalProgression") as? Number)?.toDouble()))
        }
    }
}
