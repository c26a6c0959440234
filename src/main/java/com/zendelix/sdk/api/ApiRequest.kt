/*
 * Runs a list of HTTP requests concurrently and merges their parsed item lists into one list, in
 * request order, delivered either to a listener or by a blocking call. Each request runs as an
 * async coroutine under one SupervisorJob, which is a child of the api's job. The first request
 * whose response yields no items sets a failure flag and cancels that shared job, so the whole
 * load returns null. The outer class owns the job and completes it after starting work, while the
 * inner class does the loading and is also exposed for suspend callers.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.api.coroutine.CoroutineAccess
import com.zendelix.sdk.api.coroutine.ObjectParser
import com.zendelix.sdk.api.coroutine.RequestDelegate
import com.zendelix.sdk.api.coroutine.RequestOperation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request

@Suppress("LocalVariableName")
class ApiRequest<T, V : ApiResponse<T>>(
    private val baseApi: BaseApi,
    httpClient: OkHttpClient,
    private val requests: List<Request>,
    delegate: RequestDelegate?,
    cachingOptions: CachingOptions,
    objectParser: ObjectParser<V>
) : BaseRequest<List<T>> {

    /**
     * A SupervisorJob means one request throwing does not cancel the others or the api's job, so
     * cancellation happens only through explicit cancel calls. Because its parent is the api's
     * job, cancelling the api also cancels this request.
     */
    private val job: CompletableJob = SupervisorJob(baseApi.getOA().job)
    private val _coroutine = CoroutineAccessImpl(
        baseApi,
        job,
        httpClient,
        delegate,
        requests,
        cachingOptions,
        objectParser
    )

    override fun async(listener: ResultListener<List<T>>?) {
        // Shortcut for empty requests
        if (requests.isEmpty()) {
            listener?.onResult(mutableListOf())
            return
        }

        baseApi.getOA().launch(job + baseApi.getOA().responseDispatcher) {
            val result = try {
                _coroutine.load()
            } catch (e: CancellationException) {
                null
            } catch (e: InterruptedException) {
                null
            }
            // A cancel from cancel() drops the callback, but a cancel caused by a failed request
            // still delivers null to the listener.
            if (_coroutine.cancelled && !_coroutine.failed) {
                return@launch
            }
            listener?.onResult(result)
        }
        // complete() lets the job finish once its running children end, instead of staying active
        // forever.
        job.complete()
    }

    override fun sync(): List<T>? {
        return if (requests.isEmpty()) {
            listOf()
        } else try {
            // Blocks the calling thread until every request finishes. The finally block completes
            // the job whether load returns or throws.
            runBlocking(job + baseApi.getOA().workDispatcher) { _coroutine.load() }
        } catch (e: CancellationException) {
            null
        } catch (e: InterruptedException) {
            null
        } finally {
            job.complete()
        }
    }

    override fun cancel() {
        job.cancel()
    }

    override val coroutine: CoroutineAccess<List<T>>
        get() = _coroutine

    class CoroutineAccessImpl<T, V : ApiResponse<T>>(
        private val module: BaseApi,
        private val job: Job,
        private val httpClient: OkHttpClient,
        private val requestDelegate: RequestDelegate?,
        private val requests: List<Request>,
        private val cachingOptions: CachingOptions,
        private val objectParser: ObjectParser<V>
    ) : CoroutineAccess<List<T>> {
        /**
         * Written from the request coroutines and read by the outer class, which uses it to tell a
         * failure apart from a user cancel.
         */
        var failed = false
            private set
        val cancelled: Boolean get() = job.isCancelled

        override suspend fun load(): List<T>? {
            val promises = ArrayList<Deferred<List<T>?>>(requests.size)
            for (request in requests) {
                val deferred = module.getOA().async(job + module.getOA().workDispatcher) {
                    val response = RequestOperation<V>(
                        httpClient,
                        requestDelegate,
                        request,
                        cachingOptions,
                        objectParser
                    ).execute()

                    val items = response?.get()
                    if (items == null) {
                        // The flag is set before cancelling, so any check that sees the job
                        // cancelled also sees the failure.
                        failed = true
                        this@CoroutineAccessImpl.cancel()
                    }

                    items
                }
                promises.add(deferred)
            }

            // Pre-filled slots keep results in request order whatever order the responses finish
            // in. For example, requests returning [1,2] and [3] flatten to [1,2,3].
            val results = ArrayList<List<T>>(requests.size)
            for (i in requests.indices) {
                results.add(mutableListOf())
            }

            for (i in requests.indices) {
                if (failed || cancelled) {
                    return null
                }

                // Awaiting a cancelled deferred throws CancellationException, which escapes load
                // and is caught by async or sync.
                val result: List<T> = promises[i].await() ?: return null
                results[i] = result
            }

            if (failed || cancelled) {
                return null
            }

            return results.flatten()
        }

        override fun cancel() {
            job.cancel()
        }
    }
}
