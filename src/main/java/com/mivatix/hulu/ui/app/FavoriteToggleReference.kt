/*
 * Wraps the six values the favorite toggle needs into a one-argument function object, so UI code
 * can hand it only a job id and have toggleFavorite run with the captured scope, list, context,
 * language and copy. The FunctionReferenceImpl base declares arity 1 and the name toggleFavorite,
 * which equality checks and reflection on the reference use.
 */
package com.mivatix.hulu.ui.app

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope

// Bound reference to the app's toggleFavorite, taking the job id.
private class FavoriteToggleReference(
    private val coroutineScope: CoroutineScope,
    private val favorites: SnapshotStateList<String>,
    private val context: Context,
    private val language: AppLanguage,
    private val copy: AppCopy,
    private val coreCopy: CoreFallbackCopy
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "toggleFavorite",
    "DodojobandroidApp\$toggleFavorite(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/snapshots/SnapshotStateList;Landroid/content/Context;Lcom/mivatix/hulu/ui/app/AppLanguage;Lcom/mivatix/hulu/ui/app/AppCopy;Lcom/mivatix/hulu/ui/app/CoreFallbackCopy;Ljava/lang/String;)V",
    0
), (String) -> Any? {
    override fun invoke(jobId: String) {
        // Argument order must match toggleFavorite's parameter list, with jobId last.
        toggleFavorite(coroutineScope, favorites, context, language, copy, coreCopy, jobId)
    }
}
