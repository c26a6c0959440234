/*
 * Loads content snippets from the on-device repository instead of a remote source. It reads the
 * stored JSON objects for the given ids, converts each into the requested snippet class and
 * returns those that convert. The work runs inside a block request obtained from OAX, so setOA
 * must have been called; without it an empty list is returned. A nested related-content source
 * maps a local content id to its backend id and forwards the related-ids query to the data source
 * it is given. The constructor flag is passed to the repository to allow deleted objects to be
 * loaded.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.Block;
import com.zendelix.sdk.api.IdListResponse;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.contents.DisplayOption;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.contents.ContentsModule;
import com.zendelix.sdk.modules.contents.ContentsRelatedModule;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalContentsDataSource implements ContentsModule.DataSource
{
    /**
     * Debug switch, off by default. When on, each JSON object that converted is appended as one
     * line to deserialize.log in the oa-debug-output folder under the app's external files
     * directory.
     */
    private static boolean LOG_DESERIALIZATION = false;

    private final DbJson mDbJson = new DbJson();

    /**
     * Handed to loadJsons on every load; the no-argument constructor sets it to false.
     */
    private final boolean mAllowLoadingDeletedObjects;

    private final LocalRelatedDataSource mLocalRelatedDataSource;

    private OAX mOA;

    public LocalContentsDataSource()
    {
        this(false);
    }

    public LocalContentsDataSource(boolean allowLoadingDeletedObjects)
    {
        mAllowLoadingDeletedObjects = allowLoadingDeletedObjects;
        // Gets its OAX instance only when setOA on this class passes it on.
        mLocalRelatedDataSource = new LocalRelatedDataSource();
    }

    @NonNull
    @Override
    public <T extends OoiSnippet> BaseRequest<List<T>> load(final ContentsModule.DataSource defaultDataSource, final List<String> ids,
                                                            final DisplayOption displayOption, final OoiType type, final Class<T> classType,
                                                            final CachingOptions cachingOptions)
    {
        if (mOA != null) {
            // The repository read and the conversion run when the block request runs, not during
            // this call; ids, options and class type are captured by the block.
            return mOA.util().block(new Block<List<T>>()
            {
                @Override
                public List<T> get()
                {
                    List<ObjectNode> objActivity = RepositoryManager.instance(mOA.getContext())
                        .loadJsons(ids, displayOption, cachingOptions, mAllowLoadingDeletedObjects);

                    List<T> result = new ArrayList<>();
                    for (ObjectNode objectNode : objActivity) {

                        T snippet = null;
                        // An object that throws IllegalArgumentException or converts to null is
                        // skipped, so the result can be shorter than ids: three stored objects
                        // with one bad one give two snippets.
                        try {
                            snippet = mDbJson.fromJson(objectNode, classType, true);
                        } catch (IllegalArgumentException e) {
                            // empty
                        }
                        if (snippet != null) {
                            if (LOG_DESERIALIZATION) {
                                try {
                                    // Any exception while writing the log is printed and ignored,
                                    // and the snippet is still added below.
                                    File objectDir = new File(mOA.getContext().getExternalFilesDir(null) + File.separator + "oa-debug-output");
                                    if (!objectDir.exists()) {
                                        objectDir.mkdirs();
                                    }
                                    File sd = new File(objectDir + File.separator + "deserialize.log");
                                    FileWriter writeFileContent = new FileWriter(sd, true);
                                    BufferedWriter buffWriter = new BufferedWriter(writeFileContent);

                                    buffWriter.append(objectNode.toString());
                                    buffWriter.append("\n");
                                    buffWriter.close();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Order follows the list returned by loadJsons.
                            result.add(snippet);
                        }
                    }

                    return result;
                }
            });
        }

        // Without OAX, an immutable empty list is wrapped directly in a ResultRequest.
        final List<T> result = Collections.emptyList();
        return new ResultRequest<>(result);
    }

    @Override
    public ContentsRelatedModule.DataSource getRelatedDataSource()
    {
        return mLocalRelatedDataSource;
    }

    public void setOA(OAX oa)
    {
        this.mOA = oa;
        // Keeps the related source on the same OAX instance as this one.
        mLocalRelatedDataSource.setOA(oa);
    }

    public OAX getOA()
    {
        return mOA;
    }

    /**
     * Maps a local content id to its one backend id and forwards the related-ids query with that
     * id to the given source; all other cases return a null id list.
     */
    public static class LocalRelatedDataSource implements ContentsRelatedModule.DataSource
    {
        private OAX mOA;

        @NonNull
        @Override
        public BaseRequest<IdListResponse> loadIds(ContentsRelatedModule.DataSource dataSource, RelatedQuery query, CachingOptions cachingOptions)
        {
            if (SyncUtils.isLocalId(query.getId()) && dataSource != null) {
                List<String> backendIds = RepositoryManager.instance(getOA().getContext())
                    .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(query.getId()));
                if (backendIds != null && backendIds.size() == 1) {
                    String backendId = backendIds.get(0);
                    // The query keeps its other settings, and the forwarded call gets no further
                    // data source.
                    return dataSource.loadIds(null, query.newBuilder().id(backendId).build(), cachingOptions);
                }
            }

            return RequestFactory.createResultRequest((IdListResponse) null);
        }

        public OAX getOA()
        {
            return mOA;
        }

        public void setOA(OAX oa)
        {
            this.mOA = oa;
        }
    }
}
