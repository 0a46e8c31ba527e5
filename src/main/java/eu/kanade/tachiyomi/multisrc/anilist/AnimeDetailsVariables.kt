/*
 * Holds a single integer id in a serializable data class.
 */
package eu.kanade.tachiyomi.multisrc.anilist

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes this as an object with one "id" field.
 */
@Serializable
data class AnimeDetailsVariables(val id: Int)
