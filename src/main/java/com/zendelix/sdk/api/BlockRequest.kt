/*
 * Runs a Block's get() as a request in sync, async or suspend form, each going through
 * CoroutineAccessImpl.load under one SupervisorJob tied to getOA().job, so one cancel() reaches
 * every path. sync and async each call job.complete(), so the job finishes once its running work
 * ends, and no result is cached between calls.
 */
package com.zendelix.sdk.api

import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.coroutine.CoroutineAccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Wraps a block as a request object while adhering to the
 * dispatchers of the SDK.
 *
 * This request doesn't cache anything!
 */
internal class BlockRequest<T>(private val baseApi: BaseApi, block: Block<T>) : BaseRequest<T> {

    /**
     * As a child of getOA().job, this job is cancelled when that parent is cancelled, while
     * cancel() here stops only this request.
     */
    private val job = SupervisorJob(parent = baseApi.getOA().job)

    private val _coroutine = CoroutineAccessImpl(baseApi, job, block)

    override fun sync(): T? {
        return try {
            // Blocks the calling thread until load finishes on workDispatcher, and cancel() from
            // another thread ends the wait with a CancellationException that becomes null below.
            runBlocking(job + baseApi.getOA().workDispatcher) {
                _coroutine.load()
            }
        } catch (ignored: CancellationException) { // Cancellation yields no result
            null
        } catch (ignored: InterruptedException) { // Interruption yields no result
            null
        } finally {
            // Runs on success, failure and cancellation, so the job can finish instead of staying
            // active.
            job.complete()
        }
    }

    override fun async(listener: ResultListener<T>?) {
        // The listener runs on responseDispatcher, while load switches to workDispatcher for the
        // block itself.
        baseApi.getOA().launch(job + baseApi.getOA().responseDispatcher) {
            val result = try {
                _coroutine.load()
            } catch (ignored: CancellationException) { // Cancellation yields no result
                null
            } catch (ignored: InterruptedException) { // Interruption yields no result
                null
            }
            // The listener is skipped only when the job was cancelled and the block did not return
            // null, so a null result is still reported after cancellation.
            if (!_coroutine.cancelled || _coroutine.failed) {
                listener?.onResult(result)
            }
        }
        // Runs as soon as launch returns, and the job stays in the completing state until the
        // launched child ends.
        job.complete()
    }

    override fun cancel() = job.cancel()

    override val coroutine: CoroutineAccess<T> get() = _coroutine

    // -- Coroutine access ----------------------------------------------------------------------

    class CoroutineAccessImpl<T>(
        private val module: BaseApi,
        private val job: Job,
        private val block: Block<T>
    ) : CoroutineAccess<T> {

        /**
         * Set inside each load once the block returns, true when it gave null.
         */
        var failed: Boolean = false
            private set

        override suspend fun load(): T? {
            var result: T? = null
            withContext(job + module.getOA().workDispatcher) {
                result = block.get()
                failed = result == null
            }
            // Null when the block gave null or the job is cancelled, otherwise the block's value.
            return if (failed || cancelled) null else result
        }

        override fun cancel() {
            job.cancel()
        }

        val cancelled: Boolean
            get() = job.isCancelled
    }

}
