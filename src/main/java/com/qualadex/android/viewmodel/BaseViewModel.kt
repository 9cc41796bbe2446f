package com.qualadex.android.viewmodel

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Base class for [ViewModel] that can be used to load data in a background thread.
 *
 * Property [dispatcher] must be used, which defaults to [Dispatchers.IO] in production, but can be
 * overridden to provide any [CoroutineDispatcher] during test (e.g., [TestCoroutineDispatcher]),
 * and also used in test (e.g., using MockK).
 *
 * @param dispatcher The [CoroutineDispatcher] to use when launching coroutines in [loadData].
 */
abstract class BaseViewModel<T>(open val dispatcher: CoroutineDispatcher = Dispatchers.IO)
        : ViewModel() {

    private var currentJob: Job? = null

    /**
     * Data that can be observed.
     */
    val data = MutableLiveData<T>()

    /**
     * Creates a coroutine to load data [doWork] using [doOperations] in a background thread,
     * posting the results to [data] if they have changed.
     *
     * If [forceUpdate] is true then results are always posted to [data].
     */
    @JvmOverloads
    fun loadData(context: Context, forceUpdate: Boolean = false) {
        onLoadData(context, forceUpdate)
    }

    @Deprecated("Use BaseViewModelTest#dispatcher with MockK for tests")
    @VisibleForTesting
    fun loadDataForTest(context: Context): T? = doWork(context)

    /**
     * Cancels any earlier job first, so only the latest request can post to data.
     */
    fun onLoadData(context: Context, forceUpdate: Boolean = false) {
        currentJob?.cancel()
        currentJob = viewModelScope.launch(dispatcher) {
            // The deprecated doWork runs first; doOperations is used only when doWork returns
            // null.
            val result: T? = doWork(context) ?: doOperations(context)
            // Skips posting when this job was cancelled meanwhile, so an outdated result cannot
            // overwrite a newer one.
            if (isActive) {
                // Compared with equals, so an equal result is not reposted unless forceUpdate is
                // true.
                if (forceUpdate || result != data.value) {
                    @Suppress("UNCHECKED_CAST")
                    data.postValue(result as T)
                }
            }
        }
    }

    /**
     * Stop [loadData] coroutine that may be currently running.
     */
    fun stopLoad() {
        // Clearing the reference after cancel makes a later stopLoad or onLoadData cancel nothing.
        currentJob?.cancel()
        currentJob = null
    }

    @Deprecated("Kotlin subclasses override doOperations()")
    open fun doWork(context: Context): T? { return null }

    open suspend fun doOperations(context: Context): T? { return null }
}
