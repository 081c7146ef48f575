/*
 * Holds the booking rule; a full class fails it, e.g. 10 booked of 10 capacity.
 */
package com.weldaza.fma.feature.book.classes

import j1.ClassItem

object BookClassUtils {
    /**
     * A class can be booked when it is not canceled, is open for online booking and has a free spot.
     */
    fun isBookable(item: ClassItem): Boolean =
        !item.isCanceled && item.isAvailable && item.totalBooked < item.maxCapacity
}
