/* Stand-in for Readium's Url (readium-shared is not served): a parsed URL or relative reference. */
package org.readium.r2.shared.util

import java.net.URI
import java.net.URISyntaxException

class Url private constructor(private val uri: URI) {

    override fun toString() = uri.toString()

    companion object {
        /** Null when [url] is not a valid URL or reference. */
        operator fun invoke(url: String): Url? = try { Url(URI(url)) } catch (e: URISyntaxException) { null }
    }
}
