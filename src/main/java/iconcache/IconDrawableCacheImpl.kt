package iconcache

import android.content.res.Resources
import com.mindbodyonline.syrenix.api.IconStorage
import com.mindbodyonline.syrenix.ui.cache.IconDrawableCache

/**
 * The app's icon drawable cache, over the icon storage that SyreNixProvider builds.
 */
class IconDrawableCacheImpl(
    private val iconStorage: IconStorage,
    private val resources: Resources,
) : IconDrawableCache
