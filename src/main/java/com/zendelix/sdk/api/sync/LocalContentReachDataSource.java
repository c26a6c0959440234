/*
 * Serves content reach reports for local ids by mapping the id to its single backend id and asking
 * the default data source for that report, with no further fallback behind it. Ids that are not
 * local, a missing default source, or an id that does not map to exactly one backend id all yield
 * a request with a null report. setOA must be called first, since the repository is reached
 * through its context.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.ContentReachModule;
import com.zendelix.sdk.objects.contentreach.ContentReachReport;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalContentReachDataSource implements ContentReachModule.DataSource
{
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<ContentReachReport> loadReport(ContentReachModule.DataSource defaultDataSource, @NonNull String id, CachingOptions cachingOptions)
    {
        if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
            List<String> backendId = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
            if (backendId != null && backendId.size() == 1) {
                return defaultDataSource.loadReport(null, backendId.get(0), cachingOptions);
            }
        }

        return RequestFactory.createResultRequest((ContentReachReport) null);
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
