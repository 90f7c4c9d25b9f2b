/*
 * Creates Retrofit service proxies from one OkHttpClient and Retrofit pair that each instance
 * holds. The context constructor first builds a Gson with a fixed date pattern and a client with
 * five-second connect, write and read timeouts. It then builds Retrofit for the base URL stored in
 * shared preferences, or a fixed default when none is stored. The second constructor takes a ready
 * client and Retrofit instead and leaves gson unset. buildService asks whichever Retrofit was kept
 * for an implementation of the given interface.
 */
package com.callevik.primary_alerting.api

import android.content.Context
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceBuilder {

    private val _ctx: Context
    private lateinit var client: OkHttpClient
    private lateinit var retrofit: Retrofit
    private lateinit var gson: Gson

    var apiBaseUrl: String = "https://www.nu.nl"

    constructor(ctx: Context) {
        _ctx = ctx

        // Dates use millisecond precision with a zone suffix; Z reads as UTC.
        gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create()
        initializeOkHTTPData()

        val appEnvironment = SharedPreferencesManager.getAppEnvironment(_ctx)

        // This must come after gson and the client are assigned, because initializeRetrofitData
        // reads both lateinit fields and would throw if either were still unset.
        changeApiBaseUrl(appEnvironment ?: "https://api.production.example")
    }

    constructor(ctx: Context, client: OkHttpClient, api: Retrofit) {
        _ctx = ctx
        initializeOkHTTPData(client)
        initializeRetrofitData(api)
    }

    private fun changeApiBaseUrl(newApiBaseUrl: String) {
        apiBaseUrl = newApiBaseUrl

        // An empty URL skips the build and leaves retrofit unassigned, so a later buildService
        // call fails on the lateinit field.
        if (newApiBaseUrl != "") {
            initializeRetrofitData()
        }
    }

    private fun initializeOkHTTPData() {
        client = OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .writeTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(5L, TimeUnit.SECONDS)
                .build()
    }

    private fun initializeOkHTTPData(okHttpClient: OkHttpClient) {
        client = okHttpClient
    }

    private fun initializeRetrofitData() {
        retrofit = Retrofit.Builder()
                .baseUrl(apiBaseUrl)
                .addCallAdapterFactory(RetryCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(client)
                .build()
    }

    private fun initializeRetrofitData(retrofitData: Retrofit) {
        retrofit = retrofitData
    }

    fun <T> buildService(service: Class<T>): T {
        return retrofit.create(service)
    }
}
