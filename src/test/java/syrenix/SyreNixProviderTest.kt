/*
 * Checks that SyreNixProvider.initialize adds exactly one PickASpotInitializer to
 * EventBus.initializers. It also checks that the icon getters return the same instance on every
 * call and that the cache directory sits directly in the context's cache folder.
 */
package syrenix

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import events.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import startup.PickASpotInitializer

@RunWith(RobolectricTestRunner::class)
class SyreNixProviderTest {
    @Test
    fun initializeRegistersOnePickASpotInitializer() {
        // EventBus.initializers is global and may already hold initializers from other tests, so
        // the count is compared with the one taken here.
        val before = EventBus.initializers.filterIsInstance<PickASpotInitializer>().size
        SyreNixProvider.initialize()
        assertEquals(before + 1, EventBus.initializers.filterIsInstance<PickASpotInitializer>().size)
    }

    @Test
    fun gettersBuildOnceAndTheCacheLiesInTheCacheFolder() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val drawables = SyreNixProvider.getIconDrawableCache(context)

        assertSame(drawables, SyreNixProvider.getIconDrawableCache(context))
        assertSame(SyreNixProvider.getIconStorage(context), SyreNixProvider.getIconStorage(context))
        // Only the parent is compared, so the cache may use any subfolder name.
        assertEquals(context.cacheDir, SyreNixProvider.getCache(context).directory.parentFile)
    }
}
