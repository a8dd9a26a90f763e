package com.mivatix.hulu.ui.employer

/**
 * Calls onLoadMore on every emission and ignores the emitted value.
 */
private class LoadMoreCollector(private val onLoadMore: () -> Unit) :
        kotlinx.coroutines.flow.FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        onLoadMore()
    }
}
