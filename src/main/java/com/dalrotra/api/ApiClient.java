/*
 * Builds one shared Retrofit instance for the backend and hands out ApiService proxies made from
 * it. getRetrofit creates the instance on first use and keeps it, so the server override is read
 * only at that moment.
 */
package com.dalrotra.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class ApiClient {
    private static Retrofit retrofit;
    static Gson gson = new GsonBuilder().setLenient().create();
    /**
     * A timeout of zero means no limit, so connects and reads wait as long as the server takes.
     */
    static OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(0L, TimeUnit.SECONDS)
            .readTimeout(0L, TimeUnit.SECONDS)
            .addNetworkInterceptor(new StethoInterceptor())
            .build();

    public static Retrofit getRetrofit() {
        if (retrofit == null) {
            // Scalars is added before Gson because Retrofit uses the first factory that accepts a
            // type, so String bodies skip JSON parsing.
            retrofit = new Retrofit.Builder()
                    .baseUrl(server("https://www.api-host.example/clients/app/api/"))
                    .client(httpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }
        return retrofit;
    }

    /**
     * The one server setting: with the system property dalrotra.server (for example
     * http://127.0.0.1:8089) set, the scheme and host of a written URL are replaced by it.
     */
    public static String server(String url) {
        String server = System.getProperty("dalrotra.server");
        // Only the scheme and host are swapped; the base URL keeps its path /clients/app/api/.
        return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    public static ApiService getApiService() {
        retrofit = getRetrofit();
        return retrofit.create(ApiService.class);
    }
}
