package com.dalrotra.api;

import c.m;

import com.google.gson.e;
import com.google.gson.f;

import java.util.concurrent.TimeUnit;

import okhttp3.w;

public class ApiClient {
    private static m retrofit;
    static e gson = new f().a().b();
    static w httpClient = new w.a_2()
            .a(0L, TimeUnit.SECONDS)
            .b(0L, TimeUnit.SECONDS)
            .a(new com.facebook.stetho.c.a_2())
            .a();

    public static m getRetrofit() {
        // The instance is built once and cached, so later calls share it, httpClient and gson.
        if (retrofit == null) {
            retrofit = new m.a_2()
                    .a("https://www.api-host.example/clients/app/api/")
                    .a(httpClient)
                    .a(c.a.b.c_2.a())
                    .a(c.a.a.a_2.a(gson))
                    .a();
        }
        return retrofit;
    }

    public static ApiService getApiService() {
        retrofit = getRetrofit();
        return retrofit.a(ApiService.class);
    }
}
