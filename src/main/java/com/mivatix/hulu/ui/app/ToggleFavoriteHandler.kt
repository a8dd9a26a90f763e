/*
 * Wraps favorite toggling in a function object, so callers can hand over a single row-id callback
 * instead of every dependency.
 */
package com.mivatix.hulu.ui.app

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.CoroutineScope

/** 将收藏切换转交给 `toggleFavorite` */
internal class ToggleFavoriteHandler(
    private val scope: CoroutineScope,
    private val favorites: SnapshotStateList<String>,
    private val context: Context,
    private val language: AppLanguage,
    private val copy: AppCopy,
    private val coreCopy: CoreFallbackCopy,
) : (String) -> Unit {
  /**
   * Each call reuses the scope, favorites list, language and copy fixed at construction; only the
   * row id changes from call to call.
   */
  override fun invoke(rowId: String) {
    toggleFavorite(
        scope = scope,
        favorites = favorites,
        context = context,
        language = language,
        copy = copy,
        coreCopy = coreCopy,
        rowId = rowId,
    )
  }
}
