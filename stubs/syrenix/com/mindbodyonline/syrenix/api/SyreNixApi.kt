// Stand-in for the SyreNix icon library's API (the maker's library, not served): only what the app calls.
package com.mindbodyonline.syrenix.api

import okhttp3.Cache
import okhttp3.OkHttpClient

object SyreNixApi {
    enum class Environment { STAGING }
}

/**
 * Where icons are fetched from and kept.
 */
interface IconStorage

/**
 * Icon storage over OkHttp: keeps a client built from the given one, with the given HTTP cache.
 */
class OkHttpIconStorage(httpClient: OkHttpClient, cache: Cache) : IconStorage {
    val client: OkHttpClient = httpClient.newBuilder().cache(cache).build()
}
