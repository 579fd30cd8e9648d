/*
 * Declares a Retrofit service with a GET and a POST call, each taking a per-call URL, query and
 * header maps and delivering a JsonElement through the trailing Kotlin coroutine continuation, so
 * both are called as suspending functions.
 */
package com.taptap.sdk.compliance.internal;

import com.taptap.sdk.base.network.annotation.Module;
import com.taptap.sdk.base.network.annotation.RequiresAuthorization;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import kotlin.coroutines.Continuation;

@Module(name = "TapCompliance", version = "4.11.0")
@RequiresAuthorization
public interface ComplianceApiService {

    /**
     * The Object return follows Kotlin's suspend convention: it is either the parsed JsonElement
     * or a marker meaning the result arrives later through the continuation.
     */
    @GET
    Object get(
        @Url String url,
        @QueryMap Map<String, String> query,
        @HeaderMap Map<String, String> headers,
        Continuation<? super JsonElement> continuation
    );

    /**
     * Same shape as get, with the JsonObject serialized as the request body.
     */
    @POST
    Object post(
        @Url String url,
        @QueryMap Map<String, String> query,
        @HeaderMap Map<String, String> headers,
        @Body JsonObject body,
        Continuation<? super JsonElement> continuation
    );
}
