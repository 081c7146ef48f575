/*
 * Declares suspending calls that set waitlist state on a visit or a class, and fetch related
 * programs for a site, location and date range.
 */
package schedule

import programs.RelatedProgramsResponse

interface ScheduleService {
    suspend fun updateVisitWaitlist(
        siteId: String,
        userId: String,
        visitId: String,
        isWaitlist: Boolean
    )

    suspend fun updateClassWaitlist(
        siteId: String,
        userId: String,
        classId: Long,
        isWaitlist: Boolean
    )

    /**
     * The response is nullable, so callers must handle a null result.
     */
    suspend fun fetchRelatedPrograms(
        siteId: String,
        locationId: Long,
        userId: String,
        programIds: List<Int>,
        startDate: String,
        endDate: String,
        includeRelatedPrograms: Boolean
    ): RelatedProgramsResponse?
}
