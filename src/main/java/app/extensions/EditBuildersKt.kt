/*
 * Turns a possibly absent SDK value object into a builder that is ready for editing. A present
 * object yields its own newBuilder(), and a null receiver yields a fresh builder from the type's
 * static builder(). Callers can then chain setters on optional fields without null checks and
 * build a new value afterwards. Only Season gives its fresh builder default values; every other
 * type starts blank.
 */
@file:JvmName("EditBuildersKt")
package app.extensions

import com.zendelix.sdk.objects.geojson.edit.OriginalPath
import com.zendelix.sdk.objects.geojson.edit.Routing
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Pole
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SignpostInfo
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WebProfile

/**
 * With no season, the new builder sets all twelve months to Season.State.NO, so an unset season
 * builds with every month at NO rather than with months left unset.
 */
fun Season?.seasonBuilder(): Season.Builder {
    // The month setters bind only to Season.builder(), because ?: has lower precedence than the
    // call chain. An existing season's builder comes back with its months untouched, so a season
    // with july YES keeps YES.
    return this?.newBuilder() ?: Season.builder()
        .january(Season.State.NO)
        .february(Season.State.NO)
        .march(Season.State.NO)
        .april(Season.State.NO)
        .may(Season.State.NO)
        .june(Season.State.NO)
        .july(Season.State.NO)
        .august(Season.State.NO)
        .september(Season.State.NO)
        .october(Season.State.NO)
        .november(Season.State.NO)
        .december(Season.State.NO)
}

fun OriginalPath?.originalPathBuilder(): OriginalPath.Builder {
    return this?.newBuilder() ?: OriginalPath.builder()
}

fun Routing?.routingBuilder(): Routing.Builder {
    return this?.newBuilder() ?: Routing.builder()
}

fun Segment.Meta?.segmentMetaBuilder(): Segment.Meta.Builder {
    return this?.newBuilder() ?: Segment.Meta.builder()
}

fun TourPath?.tourPathBuilder(): TourPath.Builder {
    return this?.newBuilder() ?: TourPath.builder()
}

fun TourPath.Meta?.tourPathMetaBuilder(): TourPath.Meta.Builder {
    return this?.newBuilder() ?: TourPath.Meta.builder()
}

fun Address?.addressBuilder(): Address.Builder {
    return this?.newBuilder() ?: Address.builder()
}

fun Contact?.contactBuilder(): Contact.Builder {
    return this?.newBuilder() ?: Contact.builder()
}

fun Meta?.metaBuilder(): Meta.Builder {
    return this?.newBuilder() ?: Meta.builder()
}

fun Metrics?.metricsBuilder(): Metrics.Builder {
    return this?.newBuilder() ?: Metrics.builder()
}

fun Pole?.poleBuilder(): Pole.Builder {
    return this?.newBuilder() ?: Pole.builder()
}

fun RatingInfo?.ratingInfoBuilder(): RatingInfo.Builder {
    return this?.newBuilder() ?: RatingInfo.builder()
}

fun SignpostInfo?.signpostInfoBuilder(): SignpostInfo.Builder {
    return this?.newBuilder() ?: SignpostInfo.builder()
}

fun Texts?.textsBuilder(): Texts.Builder {
    return this?.newBuilder() ?: Texts.builder()
}

fun TourClientEdit?.tourClientEditBuilder(): TourClientEdit.Builder {
    return this?.newBuilder() ?: TourClientEdit.builder()
}

fun WebProfile?.webProfileBuilder(): WebProfile.Builder {
    return this?.newBuilder() ?: WebProfile.builder()
}
