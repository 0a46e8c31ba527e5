// Stand-in for the extension host API: the anime models that extensions fill and callers read.
package eu.kanade.tachiyomi.animesource.model

data class AnimesPage(val animes: List<SAnime>, val hasNextPage: Boolean)

class SAnime {
    var url: String = ""
    var title: String = ""
}

class SEpisode {
    var url: String = ""
    var name: String = ""
}

class Video(val url: String, val quality: String, val videoUrl: String?)

class AnimeFilterList(list: List<Any> = emptyList()) : List<Any> by list
