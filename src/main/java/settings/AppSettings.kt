/*
 * Site and location IDs come from string resources, and each service URL from a private preference
 * that falls back to a string resource.
 */
package settings

import android.content.Context
import com.weldaza.purehealthclubs.R

/**
 * The app's settings: its site and location from string resources, and the service URLs from its
 * preferences, which default to the stand-ins on this machine.
 */
class AppSettings(private val context: Context) : SiteSettings {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun getSiteId(): String = context.getString(R.string.site_id)

    override fun getLocationId(): String = context.getString(R.string.location_id)

    /**
     * Read on every access, so a saved preference takes effect at once; only an absent key falls
     * back, and a stored empty string is used as is.
     */
    val classServiceUrl: String
        get() = preferences.getString(CLASS_SERVICE_URL, null) ?: context.getString(R.string.class_service_url)

    val scheduleServiceUrl: String
        get() = preferences.getString(SCHEDULE_SERVICE_URL, null) ?: context.getString(R.string.schedule_service_url)

    companion object {
        const val PREFERENCES = "settings"
        const val CLASS_SERVICE_URL = "class_service_url"
        const val SCHEDULE_SERVICE_URL = "schedule_service_url"
    }
}
