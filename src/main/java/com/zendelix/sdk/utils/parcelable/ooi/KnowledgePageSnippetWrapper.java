/*
 * Moves a KnowledgePageSnippet through a parcel as a single JSON string produced by the shared
 * object mapper, and rebuilds it from that string on read; the private parcel constructor hands
 * off to readParcel in the base class, and CREATOR is Android's entry point for unparcelling.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;
import com.zendelix.sdk.utils.parcelable.BaseParcelableWrapper;

import java.io.IOException;

/**
 * Parcelable wrapper for a KnowledgePageSnippet, kept as its JSON.
 */
public class KnowledgePageSnippetWrapper extends BaseParcelableWrapper<KnowledgePageSnippet> {

    public KnowledgePageSnippetWrapper(KnowledgePageSnippet snippet) {
        super(snippet);
    }

    private KnowledgePageSnippetWrapper(Parcel source) {
        super(source);
    }

    @Override
    public KnowledgePageSnippet readParcel(Parcel source) {
        final String json = source.readString();
        try {
            // Null JSON means a null snippet was written; an IOException from parsing is caught
            // and also gives null, so bad JSON does not stop the wrapper from being created.
            return json == null ? null : ObjectMappers.getSharedMapper().readValue(json, KnowledgePageSnippet.class);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void writeParcel(KnowledgePageSnippet snippet, Parcel dest, int flags) {
        try {
            // On a write failure one null string is still written, keeping the layout at one
            // string per snippet.
            dest.writeString(snippet == null ? null : ObjectMappers.getSharedMapper().writeValueAsString(snippet));
        } catch (IOException e) {
            dest.writeString(null);
        }
    }

    public static final Parcelable.Creator<KnowledgePageSnippetWrapper> CREATOR = new Parcelable.Creator<KnowledgePageSnippetWrapper>() {
        @Override
        public KnowledgePageSnippetWrapper createFromParcel(Parcel source) {
            return new KnowledgePageSnippetWrapper(source);
        }

        @Override
        public KnowledgePageSnippetWrapper[] newArray(int size) {
            return new KnowledgePageSnippetWrapper[size];
        }
    };
}
