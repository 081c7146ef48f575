/*
 * Styles a Custom Tabs builder with the theme's brand color as toolbar color and turns on the page
 * title.
 */
package customtabs

import android.content.Context
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import com.weldaza.purehealthclubs.R
import theme.ThemeUtils

fun CustomTabsIntent.Builder.applyBrandStyle(context: Context): CustomTabsIntent.Builder {
    setDefaultColorSchemeParams(
        CustomTabColorSchemeParams.Builder()
            .setToolbarColor(ThemeUtils.getColorFromAttr(context, R.attr.brandColor))
            .build()
    )
    setShowTitle(true)
    // Returns the same builder so further builder calls can be chained.
    return this
}
