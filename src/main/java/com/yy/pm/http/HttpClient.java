/*
 * Holds one shared OkHttpClient; newOkHttpClient builds a separate client from its builder that
 * starts with its settings and shares its pools.
 */
package com.yy.pm.http;

import okhttp3.OkHttpClient;

/**
 * 共享的 OkHttpClient，各处以它为基础派生自己的客户端
 */
public class HttpClient {
    private static final OkHttpClient INSTANCE = new OkHttpClient();

    public static OkHttpClient getInstance() {
        return INSTANCE;
    }

    public static OkHttpClient newOkHttpClient() {
        return INSTANCE.newBuilder().build();
    }
}
