/*
 * Prefetches Play in-app review info when constructed and launches the review flow on request,
 * exposing a LiveData flag that is true while a launch is running. The init coroutine and
 * requestReview both run on viewModelScope and share reviewInfo, so a request reuses prefetched
 * info or fetches it again. Errors from fetching or launching are caught by runCatching and end
 * the flow quietly with the flag reset to false.
 */
package inappreview

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import de.geomobile.tourinfo.R
import com.google.android.play.core.ktx.launchReview
import com.google.android.play.core.ktx.requestReview
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.launch

public class InAppReviewViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * When false, requestReview never launches a flow and reports false at once.
     */
    private val reviewsEnabled = application.resources.getBoolean(R.bool.app_store_review_requests__enabled)

    private val reviewState = MutableLiveData(false)

    private var reviewInfo: ReviewInfo? = null

    init {
        viewModelScope.launch {
            // A failed fetch leaves reviewInfo null, so requestReview retries it.
            reviewInfo = runCatching {
                val reviewManager = ReviewManagerFactory.create(application)
                reviewManager.requestReview()
            }.getOrNull()
        }
    }

    public fun requestReview(activity: Activity): LiveData<Boolean> {
        if (!reviewsEnabled) {
            // Setting false lets observers treat the request as already finished.
            reviewState.value = false
            return reviewState
        }

        // Don't allow showing the dialog twice
        if (reviewState.value == true) return reviewState

        reviewState.value = true

        viewModelScope.launch {
            val reviewManager = ReviewManagerFactory.create(getApplication<Application>())

            // The prefetch may have failed or not finished yet, so fetch here instead.
            if (reviewInfo == null) {
                reviewInfo = runCatching {
                    reviewManager.requestReview()
                }.getOrNull()
            }

            reviewInfo?.let {
                runCatching { reviewManager.launchReview(activity, it) }
            }

            // Reset even when no info was obtained or the launch failed, so observers always see
            // completion.
            reviewState.value = false
        }

        return reviewState
    }
}
