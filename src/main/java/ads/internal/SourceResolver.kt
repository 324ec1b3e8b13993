package ads.internal

/**
 * Interface that facilitates regex resolution on source data.
 *
 * [provideSource] should be overridden to provide the source.
 */
internal interface SourceResolver {

    /**
     * Function providing the source data used by the resolver.
     *
     * @return source data used by the resolver
     */
    suspend fun provideSource(): String? = null

    /** The regex whose sole capture group is extracted from the source. */
    val sourceRegex: Regex

    /**
     * Makes an attempt to extract the sole capture group from the first match in the source
     * string provided by [provideSource].
     *
     * @return An optional string representing the extracted capture group, or null if resolution
     *   fails for any reason.
     */
    suspend fun extractFirstGroup(): String? {
        // With the default provideSource, this always returns null.
        val source = provideSource() ?: return null
        // Only the first match is used, and a capture group that did not take part yields an empty
        // string rather than null.
        return sourceRegex.find(source)?.destructured?.component1()
    }
}
