/*
 * Retrofit endpoints: two GET calls relative to the base URL, each returning a WResponse body.
 */
package com.zallalio.checadorts.api;

import com.zallalio.checadorts.models.WResponse;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TSApi {

    @GET("ts")
    Call<WResponse> getConnectionData();

    @GET("versions/ts_ayudasvisuales")
    Call<WResponse> getLastVersion();
}
