// Stand-in for the SyreNix icon library's drawable cache type (the maker's library, not served).
package com.mindbodyonline.syrenix.ui.cache

/**
 * A cache of icon drawables; the app gives the implementation.
 */
interface IconDrawableCache
