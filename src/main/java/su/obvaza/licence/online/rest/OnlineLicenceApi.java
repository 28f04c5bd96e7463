/*
 * Retrofit interface for the licence call: each call POSTs the request as JSON to the full URL
 * passed in, and that absolute URL replaces the client's base URL.
 */
package su.obvaza.licence.online.rest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import su.obvaza.licence.online.dto.OnlineLicenceRequest;
import su.obvaza.licence.online.dto.OnlineLicenceResponse;

public interface OnlineLicenceApi {

    @POST
    Call<OnlineLicenceResponse> getLicence(
            @Url String url,
            @Body OnlineLicenceRequest request
    );
}
