/*
 * Resolves a theme attribute, following references, and returns its raw data; an unresolved
 * attribute leaves the data 0, which as a colour is fully transparent.
 */
package theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

object ThemeUtils {
    /**
     * The colour that the context's theme gives the attribute.
     */
    @ColorInt
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.data
    }
}
