/*
 * Builds the Retrofit client for the licence service as a Spring bean, and stops startup with
 * PropertyNotSetException when licencecenter.contragentId is empty or absent. The same id is sent
 * as a bearer token on every request through an OkHttp interceptor, and Gson converts bodies to
 * and from JSON. Retrofit requires a base URL, but calls that pass an absolute URL override it.
 */
package su.obvaza.licence.online.rest;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import su.obvaza.licence.online.PropertyNotSetException;

@Configuration
public class OnlineLicenceRestClientConfiguration {

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BASE_URL = "https://licence.vendor.example/";

    /**
     * Copies each outgoing request and adds "Authorization: Bearer <token>"; with an empty or null
     * token the request goes on unchanged.
     */
    private static Interceptor getAuthInterceptor(String token) {
        return chain -> {
            Request.Builder requestBuilder = chain.request().newBuilder();

            if (StringUtils.isNotEmpty(token)) {
                requestBuilder.addHeader(AUTHORIZATION_HEADER, "Bearer " + token);
            }

            return chain.proceed(requestBuilder.build());
        };
    }

    @Bean
    public OnlineLicenceApi onlineLicenceApi(@Value("${licencecenter.contragentId:}") String contragentId) {
        // The empty default in the placeholder turns a missing property into "" instead of a
        // placeholder error, so this check catches both cases and PropertyFailureAnalyzer reports
        // which property to set.
        if (StringUtils.isEmpty(contragentId)) {
            throw new PropertyNotSetException("licencecenter.contragentId");
        }

        // Only the connect phase is limited to one second; reads and writes keep OkHttp's
        // defaults.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .addInterceptor(getAuthInterceptor(contragentId))
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(OnlineLicenceApi.class);
    }
}
