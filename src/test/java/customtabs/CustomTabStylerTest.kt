/*
 * Checks that applyBrandStyle, given a context themed with AppTheme, sets the toolbar colour to
 * R.color.brand and asks for the page title to be shown.
 */
package customtabs

import android.view.ContextThemeWrapper
import androidx.browser.customtabs.CustomTabsIntent
import androidx.test.core.app.ApplicationProvider
import com.weldaza.purehealthclubs.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomTabStylerTest {
    @Test
    fun toolbarTakesTheBrandColorAndTheTitleIsShown() {
        val context = ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme)
        val intent = CustomTabsIntent.Builder().applyBrandStyle(context).build().intent

        // With default 0, a missing extra fails unless the brand colour were 0.
        assertEquals(context.getColor(R.color.brand), intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertEquals(
            CustomTabsIntent.SHOW_PAGE_TITLE,
            intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, CustomTabsIntent.NO_TITLE)
        )
    }
}
