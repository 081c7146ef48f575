/*
 * Holds lazily built, process-wide icon-loading objects: a Coil default disk cache, an icon
 * storage using it and the shared client, and a drawable cache over that storage. Each getter
 * builds its dependencies on first call and reuses them afterward.
 */
package syrenix

import android.content.Context
import coil.util.CoilUtils
import com.mindbodyonline.syrenix.api.IconStorage
import com.mindbodyonline.syrenix.api.OkHttpIconStorage
import com.mindbodyonline.syrenix.api.SyreNixApi
import com.mindbodyonline.syrenix.ui.cache.IconDrawableCache
import events.EventBus
import iconcache.IconDrawableCacheImpl
import okhttp3.Cache
import okhttp3.OkHttpClient
import startup.PickASpotInitializer

object SyreNixProvider {
    /**
     * Set before the first icon storage is built; that storage keeps the client it received.
     */
    var httpClient: OkHttpClient = OkHttpClient()
    var environment = SyreNixApi.Environment.STAGING
    private var iconDrawableCache: IconDrawableCache? = null
    private var iconStorage: IconStorage? = null
    private var cache: Cache? = null

    /**
     * Only registers a startup initializer; no cache is built here.
     */
    fun initialize() {
        EventBus.registerInitializer(PickASpotInitializer())
    }

    fun getIconDrawableCache(context: Context): IconDrawableCache {
        return iconDrawableCache ?: run {
            // Resources come from the first caller's context; later contexts are ignored.
            IconDrawableCacheImpl(getIconStorage(context), context.resources).also { iconDrawableCache = it }
        }
    }

    fun getIconStorage(context: Context): IconStorage {
        return iconStorage ?: run {
            OkHttpIconStorage(httpClient, getCache(context)).also { iconStorage = it }
        }
    }

    fun getCache(context: Context): Cache {
        return cache ?: run {
            CoilUtils.createDefaultCache(context).also { cache = it }
        }
    }
}
