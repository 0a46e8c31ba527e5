/*
 * Lets blocking code call anime and manga sources: each function wraps a single source call in
 * runBlocking, so the caller's thread waits for the result and any exception the source throws
 * reaches the caller. A typical flow searches by query with no filters, then lists episodes or
 * chapters of a chosen entry, then fetches its videos or pages.
 */
package dev.welranor.aniyomibridge.utils

import eu.kanade.tachiyomi.animesource.model.AnimeFilterList
import eu.kanade.tachiyomi.animesource.model.AnimesPage
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import eu.kanade.tachiyomi.animesource.online.AnimeHttpSource
import eu.kanade.tachiyomi.source.CatalogueSource
import eu.kanade.tachiyomi.source.model.FilterList
import eu.kanade.tachiyomi.source.model.MangasPage
import eu.kanade.tachiyomi.source.model.Page
import eu.kanade.tachiyomi.source.model.SChapter
import eu.kanade.tachiyomi.source.model.SManga
import kotlinx.coroutines.runBlocking

object MediaSourceUtils {
    /**
     * Built once with no filters and reused by every anime search, so results depend only on the
     * page and query.
     */
    val defaultAnimeFilterList: AnimeFilterList = AnimeFilterList()
    val defaultMangaFilterList: FilterList = FilterList()

    fun getSearchAnime(
        animeSource: AnimeHttpSource,
        page: Int,
        query: String,
    ): AnimesPage = runBlocking {
        animeSource.getSearchAnime(page, query, defaultAnimeFilterList)
    }

    fun getSearchManga(
        mangaSource: CatalogueSource,
        page: Int,
        query: String,
    ): MangasPage = runBlocking {
        mangaSource.getSearchManga(page, query, defaultMangaFilterList)
    }

    fun getEpisodeList(
        animeSource: AnimeHttpSource,
        anime: SAnime,
    ): List<SEpisode> = runBlocking {
        animeSource.getEpisodeList(anime)
    }

    fun getChapterList(
        mangaSource: CatalogueSource,
        manga: SManga,
    ): List<SChapter> = runBlocking {
        mangaSource.getChapterList(manga)
    }

    /**
     * Takes an episode, such as one from getEpisodeList, and returns the videos the source offers
     * for it.
     */
    fun getVideoList(
        animeSource: AnimeHttpSource,
        episode: SEpisode,
    ): List<Video> = runBlocking {
        animeSource.getVideoList(episode)
    }

    fun getPageList(
        mangaSource: CatalogueSource,
        chapter: SChapter,
    ): List<Page> = runBlocking {
        mangaSource.getPageList(chapter)
    }
}
