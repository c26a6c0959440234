package app.pages;

import android.content.res.TypedArray;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.snippet.OoiType;

import de.geomobile.tourinfo.R;

/** Reads the content type given to a snippet view in XML. */
public final class OoiTypeParser {

    private OoiTypeParser() {
    }

    /** The type of the view's type attribute (its raw value, e.g. "tour"), or null. */
    @Nullable
    public static OoiType fromTypedArray(TypedArray attrs) {
        return OoiType.from(attrs.getString(R.styleable.OoiSnippetView_osv4Type));
    }
}
