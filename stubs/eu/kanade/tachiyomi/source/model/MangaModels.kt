// Stand-in for the extension host API: the manga models that extensions fill and callers read.
package eu.kanade.tachiyomi.source.model

data class MangasPage(val mangas: List<SManga>, val hasNextPage: Boolean)

class SManga {
    var url: String = ""
    var title: String = ""
}

class SChapter {
    var url: String = ""
    var name: String = ""
}

class Page(val index: Int, val url: String, val imageUrl: String?)

class FilterList(list: List<Any> = emptyList()) : List<Any> by list
