/*
 * Generic contract for loading, holding and showing an ad of type T, adding activity attachment,
 * URL opening and load-outcome callbacks to the lifecycle it extends.
 */
package pelvarix;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.evrerio.ads.VponAdListener;
import com.evrerio.ads.VponAdRequest;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Callback;

/**
 * Ad controller that loads and shows ads of type T.
 */
public interface VponAdController<T> extends AdLifecycle {
    void attachActivity(@Nullable Activity activity);

    void openUrl(@Nullable String url);

    void onAdLoaded(T ad);

    void loadAd(@NotNull VponRequestParams params, @NotNull AdLoadCallback<T> callback);

    void showAd(T ad);

    boolean isLoaded();

    @Nullable
    Context getContext();

    @Nullable
    T getAdData();

    void onAdFailed(@NotNull VponAdRequest.VponErrorCode errorCode);

    /**
     * As a Retrofit callback over the raw ResponseBody, the load result arrives through onResponse
     * or onFailure, and parsing the body is left to the implementer.
     */
    interface AdLoadCallback<T> extends Callback<ResponseBody> {
    }
}
