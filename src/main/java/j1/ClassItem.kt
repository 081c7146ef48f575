package j1

import java.time.LocalDateTime

/**
 * A class on the schedule, as a row of the book-classes list shows it.
 */
data class ClassItem(
    val id: Int,
    val name: String,
    val startDateTime: LocalDateTime,
    val endDateTime: LocalDateTime,
    val maxCapacity: Int,
    val totalBooked: Int,
    val isCanceled: Boolean,
    val isAvailable: Boolean,
)
