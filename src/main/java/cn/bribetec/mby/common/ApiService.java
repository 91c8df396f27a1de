/*
 * Declares a Retrofit call that GETs any full URL and emits the raw response body through an
 * RxJava Observable.
 */
package cn.bribetec.mby.common;

import okhttp3.ResponseBody;

import rx.Observable;

public interface ApiService {
    @retrofit2.http.GET
    Observable<ResponseBody> download(@retrofit2.http.Url String url);
}
