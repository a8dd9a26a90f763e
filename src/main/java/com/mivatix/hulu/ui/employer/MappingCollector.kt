/*
 * Turns each incoming flag into one output: true only when the flag is true, the jobs size is
 * above zero and neither loading state is set, otherwise false.
 */
package com.mivatix.hulu.ui.employer

internal class MappingCollector(
        private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
        private val latestJobsSize: androidx.compose.runtime.State<Int>,
        private val latestIsLoading: androidx.compose.runtime.State<Boolean>,
        private val latestIsLoadingMore: androidx.compose.runtime.State<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        val atBottom = value
        val hasJobs = latestJobsSize.value > 0
        val notLoading = !latestIsLoading.value
        val notLoadingMore = !latestIsLoadingMore.value
        // Example: value true, size 3, not loading but loading more gives false.
        downstream.emit(atBottom && hasJobs && notLoading && notLoadingMore)
    }
}
