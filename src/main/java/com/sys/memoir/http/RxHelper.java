package com.sys.memoir.http;

import a.a.a.b.a_2;
import a.a.d.g;
import a.a.k;
import a.a.l;
import a.a.m;
import a.a.o;
import a.a.p;

import c.y;

import com.sys.memoir.data.bean.HttpCallBackResult;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds one shared MemoirService, built on the first getDefault call.
 */
public class RxHelper
{

    private static final int DEFAULT_TIMEOUT = 10000;
    private static MemoirService SERVICE;

    public static MemoirService getDefault()
    {
        // Built once and then reused, so the converter and adapter set here apply to every call.
        if (SERVICE == null)
        {
            y.a_2 builder = new y.a_2();
            builder.a(DEFAULT_TIMEOUT,
                    TimeUnit.SECONDS);
            // Gson turns Para objects into JSON bodies and replies into beans; without the RxJava2
            // adapter, the service's non-Call return types could not be created.
            SERVICE = new Retrofit.Builder()
                    .client(builder.b())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(MemoirService.BASE_URL)
                    .build()
                    .create(MemoirService.class);
        }
        return SERVICE;
    }

    /**
     * 成功时发出结果数据，失败时发出ApiException
     */
    public static <T> p<HttpCallBackResult<T>, T> handResult()
    {
        return new p<HttpCallBackResult<T>, T>()
        {
            @Override
            public o<T> apply(k<HttpCallBackResult<T>> upstream)
            {
                return upstream.flatMap(new g<HttpCallBackResult<T>, o<T>>()
                {
                    @Override
                    public o<T> apply(HttpCallBackResult<T> result) throws Exception
                    {
                        if (result.success)
                        {
                            if (result.data != null)
                            {
                                return createData(result.data);
                            }
                            else
                            {
                                // A success without data is not an error; subscribers see only
                                // completion.
                                return k.empty();
                            }
                        }
                        else
                        {
                            // Uses the String constructor, so the server's msg text is kept as-is
                            // instead of being looked up by code.
                            return k.error(new ApiException(result.msg));
                        }
                    }
                }).subscribeOn(a.a.i.a_2.b())
                        .observeOn(a_2.a());
            }
        };
    }


    /**
     * 生成Observable
     */
    private static <T> k<T> createData(final T data)
    {
        return k.create(new m<T>()
        {
            @Override
            public void subscribe(l<T> emitter) throws Exception
            {
                emitter.a(data);
                emitter.a();
            }
        });
    }
}
