package com.zendelix.sdk.modules.contents

import com.zendelix.sdk.BaseModule
import com.zendelix.sdk.BaseRequest
import com.zendelix.sdk.api.coroutine.CachingOptions
import com.zendelix.sdk.objects.availability.Availability
import com.zendelix.sdk.objects.ooi.snippet.OoiType

/**
 * Availability module.
 */
public interface ContentsAvailabilityModule : BaseModule {

    /**
     * Tries to load a list of [Availability] objects for the given object.
     *
     * @param id The unique identifier of the object
     * @param type The data type
     */
    public fun loadAvailabilities(id: String, type: OoiType): BaseRequest<List<Availability>>

    /**
     * Tries to load a list of [Availability] objects for the given object.
     *
     * @param id The unique identifier of the object
     * @param type The data type
     * @param cachingOptions Optional extra options regarding the cache behaviour
     */
    public fun loadAvailabilities(id: String, type: OoiType, cachingOptions: CachingOptions?): BaseRequest<List<Availability>>

}
