/*
 * Builds the shared Retrofit service and adapts its replies for the UI. getDefault creates
 * MemoirService once and caches it, pointing it at the memoir.server system property when that is
 * set and at the built-in base URL otherwise. feedbackUrl and uploadManager follow the same
 * property. handResult turns an Observable of HttpCallBackResult into one of its data and raises
 * an ApiException when the reply reports failure. It subscribes on the io scheduler and delivers
 * on the Android main thread.
 */
package com.sys.memoir.http;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.sys.memoir.data.bean.HttpCallBackResult;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RxHelper
{

    /**
     * Connect timeout in milliseconds, i.e. 10 seconds; read and write timeouts keep OkHttp's
     * defaults.
     */
    private static final int DEFAULT_TIMEOUT = 10000;
    /**
     * Built on the first getDefault call and reused afterwards, so changing memoir.server later no
     * longer moves the service.
     */
    private static MemoirService SERVICE;

    /**
     * The system property memoir.server (for example http://127.0.0.1:8080/) points the service, the
     * feedback address and Qiniu's upload host at one server; unset, the code's own addresses stay.
     */
    private static String server()
    {
        // Read on every call, so feedbackUrl and uploadManager always see the property's current
        // value.
        return System.getProperty("memoir.server");
    }

    public static String feedbackUrl(String url)
    {
        return server() == null ? url : url.replaceFirst("^https?://[^/]+/", server());
    }

    public static UploadManager uploadManager()
    {
        if (server() == null)
        {
            return new UploadManager();
        }
        String host = server().replaceFirst("^https?://", "").replaceFirst("/$", "");
        // Fixes Qiniu's upload zone to that single host over plain HTTP instead of the library's
        // default zones.
        return new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{host})).useHttps(false).build());
    }

    public static MemoirService getDefault()
    {
        if (SERVICE == null)
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(DEFAULT_TIMEOUT,
                    TimeUnit.MILLISECONDS);
            // Gson converts body objects to JSON and replies to beans; the RxJava2 adapter lets
            // the interface methods return Observable.
            SERVICE = new Retrofit.Builder()
                    .client(builder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(server() == null ? MemoirService.BASE_URL : server())
                    .build()
                    .create(MemoirService.class);
        }
        return SERVICE;
    }

    /**
     * 成功时发出结果数据，失败时发出ApiException
     */
    public static <T> ObservableTransformer<HttpCallBackResult<T>, T> handResult()
    {
        return new ObservableTransformer<HttpCallBackResult<T>, T>()
        {
            @Override
            public ObservableSource<T> apply(Observable<HttpCallBackResult<T>> upstream)
            {
                return upstream.flatMap(new Function<HttpCallBackResult<T>, ObservableSource<T>>()
                {
                    @Override
                    public ObservableSource<T> apply(HttpCallBackResult<T> result) throws Exception
                    {
                        // success alone picks the branch: data is checked only on success, and msg
                        // is used only on failure.
                        if (result.success)
                        {
                            if (result.data != null)
                            {
                                return createData(result.data);
                            }
                            else
                            {
                                // Completes without onNext, so subscribers get no value, for
                                // example for HttpCallBackResult<Void> replies.
                                return Observable.empty();
                            }
                        }
                        else
                        {
                            // Uses the string constructor, so the server's msg becomes the
                            // exception message as is.
                            return Observable.error(new ApiException(result.msg));
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread());
            }
        };
    }


    /**
     * 生成Observable
     */
    private static <T> Observable<T> createData(final T data)
    {
        // Emits the single value and then completes; each new subscription emits it again.
        return Observable.create(new ObservableOnSubscribe<T>()
        {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception
            {
                emitter.onNext(data);
                emitter.onComplete();
            }
        });
    }
}
