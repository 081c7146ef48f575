/*
 * Site and location IDs as strings, which requests embed as written.
 */
package settings;

/**
 * The site and location that the web service requests are made for.
 */
public interface SiteSettings {

	String getSiteId();

	String getLocationId();
}
