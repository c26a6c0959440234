/*
 * Forwards two project requests for local ids to the default data source: the 3D flight URL and
 * flight video creation. The id is first mapped to its single backend id through the repository,
 * and no further default source is passed on. A non-local id, a missing default source, or an id
 * that does not map to exactly one backend id gives a request with a null result. setOA must have
 * been called, since the repository is reached through its context.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.modules.ProjectModuleX;
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalProjectDataSource implements ProjectModuleX.DataSource
{
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<String> flight3DUrl(ProjectModuleX.DataSource defaultDataSource, String id, boolean playable)
    {
        if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
            List<String> backendId = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
            if (backendId != null && backendId.size() == 1) {
                // The playable flag is passed through unchanged.
                return defaultDataSource.flight3DUrl(null, backendId.get(0), playable);
            }
        }

        return RequestFactory.createResultRequest((String) null);
    }

    @Override
    public BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(ProjectModuleX.DataSource defaultDataSource, String id, String
        title, String description, boolean email, boolean watermark, boolean download)
    {
        if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
            List<String> backendId = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
            if (backendId != null && backendId.size() == 1) {
                // Title, description and the email, watermark and download flags are passed
                // through unchanged; only the id is replaced.
                return defaultDataSource.requestFlightVideoCreation(null, backendId.get(0), title, description,
                    email, watermark, download);
            }
        }

        return RequestFactory.createResultRequest((List<FlightVideoCreationResponse>) null);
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
