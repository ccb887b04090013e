/*
 * Holds connection settings: a store id, a country code, three service base URLs and an offline
 * flag.
 */
package org.velleren.kidsplayer.offlinetest

class TgConfig(
    val storeId: String,
    val country: String = "US",
    val authBase: String = AUTH,
    val servicesBase: String = SERVICES,
    val metadataBase: String = METADATA,
    val offline: Boolean = false
) {
    /**
     * Ready only when the store id is non-blank; the other fields have defaults.
     */
    val ready: Boolean get() = storeId.isNotBlank()

    /**
     * Prints only whether the store id is set, never the id itself.
     */
    override fun toString() =
        "TgConfig(storeId=${if (ready) "set" else "none"}, country=$country, offline=$offline)"

    companion object {
        const val AUTH = "https://api-authentication-connect.tunedglobal.com"
        const val METADATA = "https://api-metadata-connect.tunedglobal.com"
        const val SERVICES = "https://api-services-connect.tunedglobal.com"
    }
}
