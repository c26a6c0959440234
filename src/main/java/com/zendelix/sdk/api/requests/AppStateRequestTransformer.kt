package com.zendelix.sdk.api.requests

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.zendelix.sdk.OAX
import okhttp3.Request

internal class AppStateRequestTransformer : WrapAndTransformRequestDelegate.RequestTransformer, DefaultLifecycleObserver {

    /**
     * This flag is only flipped by lifecycle callbacks and starts out false.
     */
    private var foreground = false

    /**
     * Lifecycle observers must be added on the main thread. Until this posted task runs,
     * foreground stays false and every request is marked as a background request.
     */
    init {
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }

    /**
     * Add the info that the request (backend-call) is done in the background.
     *
     * @return the same request if the app is in the foreground or a new modified request
     */
    override fun transform(oa: OAX, request: Request): Request {
        return if (!foreground) {
            request.newBuilder()
                .header("X-OA-Background-Request", "true")
                .build()
        } else {
            request
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // app coming to foreground
        foreground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // app going to background
        foreground = false
    }

}
