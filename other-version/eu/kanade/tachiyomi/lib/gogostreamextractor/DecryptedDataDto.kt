/*
 * Serializable holder whose one required field, source, is a list of SourceDto entries.
 */
package eu.kanade.tachiyomi.lib.gogostreamextractor

import kotlinx.serialization.Serializable

@Serializable
data class DecryptedDataDto(
    val source: List<SourceDto>,
)
