/*
 * Declares Retrofit HTTP calls that return raw response bodies as Call objects: form posts to two
 * fixed relative paths, plus a GET and form POSTs to a URL given by the caller.
 */
package com.ixvinix.pt.adp.view.internal;

import java.util.Map;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.Nullable;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface AdNetworkApi {
    @POST("rmadp/g/adr")
    @FormUrlEncoded
    @Nullable
    Call<ResponseBody> postAdRequest(@FieldMap @Nullable Map<String, String> fields);

    /**
     * postFormUrl and postUrl declare identical requests: a form-encoded POST of the field map to
     * the given URL.
     */
    @POST
    @FormUrlEncoded
    @Nullable
    Call<ResponseBody> postFormUrl(@Nullable @Url String url, @FieldMap @Nullable Map<String, String> fields);

    @POST("rmadp/g/adv")
    @FormUrlEncoded
    @Nullable
    Call<ResponseBody> postAdVideo(@FieldMap @Nullable Map<String, String> fields);

    @GET
    @Nullable
    Call<ResponseBody> getUrl(@Url @Nullable String url);

    @POST
    @FormUrlEncoded
    @Nullable
    Call<ResponseBody> postUrl(@Url @Nullable String url, @FieldMap @Nullable Map<String, String> fields);
}
