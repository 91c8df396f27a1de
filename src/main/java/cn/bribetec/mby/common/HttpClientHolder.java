/*
 * Keeps one lazily built OkHttpClient for the process. The client logs requests at BASIC level,
 * retries on connection failure, and uses 50-second connect and read timeouts. getInstance creates
 * the holder once, and getClient returns that same client every time.
 */
package cn.bribetec.mby.common;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientHolder {
    private static volatile HttpClientHolder instance;
    private OkHttpClient client = null;

    private HttpClientHolder() {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // set your desired log level
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        client = new OkHttpClient.Builder().addInterceptor(logging)
                .retryOnConnectionFailure(true)
                .readTimeout(50L, TimeUnit.SECONDS)
                .connectTimeout(50L, TimeUnit.SECONDS)
                .build();
    }

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            // The field is volatile and the null check is repeated inside the lock, so two threads
            // racing here cannot build two holders or two clients.
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder();
                }
            }
        }

        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

}
