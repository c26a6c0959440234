/*
 * Looks up weather forecasts for local ids by mapping the id to its single backend id and asking
 * the default data source for that forecast, with no further default source behind it. A non-local
 * id, a missing default source, or a mapping that does not give exactly one id yields a request
 * with a null forecast. setOA must have been called first, as the repository is reached through
 * the OAX context.
 */
package com.zendelix.sdk.api.sync;

import androidx.annotation.NonNull;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.WeatherModule;
import com.zendelix.sdk.objects.weather.WeatherForecast;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.List;

public class LocalWeatherDataSource implements WeatherModule.DataSource
{
    private OAX mOA;

    @NonNull
    @Override
    public BaseRequest<WeatherForecast> loadForecast(WeatherModule.DataSource defaultDataSource, @NonNull String id, CachingOptions cachingOptions)
    {
        if (SyncUtils.isLocalId(id) && defaultDataSource != null) {
            List<String> backendId = RepositoryManager.instance(getOA().getContext())
                .mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(id));
            if (backendId != null && backendId.size() == 1) {
                return defaultDataSource.loadForecast(null, backendId.get(0), cachingOptions);
            }
        }

        return RequestFactory.createResultRequest((WeatherForecast) null);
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
