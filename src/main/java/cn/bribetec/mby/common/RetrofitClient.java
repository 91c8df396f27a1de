/*
 * Holds one Retrofit instance, built lazily, that reuses HttpClientHolder's HTTP client, converts
 * bodies with Gson and adapts calls to RxJava. Callers reach it through
 * getInstance().getRetrofit() to create service interfaces.
 */
package cn.bribetec.mby.common;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * Retrofit 客户端单例
 * 基于 HttpClientHolder 的客户端构建 Retrofit 实例
 */
public class RetrofitClient {

    /**
     * volatile keeps other threads from seeing a partly built instance through the unlocked first
     * check in getInstance.
     */
    private static volatile RetrofitClient instance;
    private Retrofit retrofit = null;

    private RetrofitClient() {
        retrofit = new Retrofit.Builder()
                .client(HttpClientHolder.getInstance().getClient())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl("http://news.sina.com.cn/")
                .build();
    }

    public static RetrofitClient getInstance() {
        // Double-checked locking: the lock is taken only while instance is still null, and the
        // second check stops two threads from both building one.
        if (instance == null) {
            synchronized (RetrofitClient.class) {
                if (instance == null) {
                    instance = new RetrofitClient();
                }
            }
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
