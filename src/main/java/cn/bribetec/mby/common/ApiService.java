package cn.bribetec.mby.common;

import okhttp3.y;

import rx.b_2;

public interface ApiService {
    @retrofit2.b.f
    b_2<y> download(@retrofit2.b.w String url);
}
