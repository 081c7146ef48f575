/*
 * Parsed related-programs answer: ordered programs, each with a numeric ID and a name.
 */
package programs

/**
 * The programs that answer a related-programs call.
 */
data class RelatedProgramsResponse(val programs: List<Program>) {
    data class Program(val id: Int, val name: String)
}
