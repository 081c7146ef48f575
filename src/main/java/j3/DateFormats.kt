/*
 * Day-header pattern, built fresh on each call and named in the default locale.
 */
package j3

import java.time.format.DateTimeFormatter

object DateFormats {
    /**
     * The date header of a day's list, e.g. "Tuesday, December 15".
     */
    fun formatter(): DateTimeFormatter = DateTimeFormatter.ofPattern("EEEE, MMMM d")
}
