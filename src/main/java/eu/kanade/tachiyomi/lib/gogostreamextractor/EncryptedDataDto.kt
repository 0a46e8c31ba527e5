/*
 * Serializable holder whose only field, data, carries the whole payload as one string.
 */
package eu.kanade.tachiyomi.lib.gogostreamextractor

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedDataDto(
    val data: String,
)
