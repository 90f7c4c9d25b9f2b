package com.callevik.primary_alerting.api

import java.io.IOException
import java.lang.reflect.Type
import okhttp3.Request
import okio.Timeout
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Retries the calls of RestApi methods annotated with @Retry up to max times when they fail with
 * a network error (IOException). An HTTP error status is a response, not a failure, so it is
 * passed on as it is. Calls of methods without @Retry are left to the next adapter unchanged.
 * Suspend methods reach this factory as Call<T> too, so they are retried the same way.
 */
class RetryCallAdapterFactory private constructor() : CallAdapter.Factory() {

    override fun get(
        returnType: Type,
        annotations: Array<Annotation>,
        retrofit: Retrofit
    ): CallAdapter<*, *>? {
        val retry = annotations.filterIsInstance<Retry>().firstOrNull() ?: return null
        @Suppress("UNCHECKED_CAST")
        val delegate =
            retrofit.nextCallAdapter(this, returnType, annotations) as CallAdapter<Any?, Any>
        return object : CallAdapter<Any?, Any> {
            override fun responseType(): Type = delegate.responseType()
            override fun adapt(call: Call<Any?>): Any = delegate.adapt(RetryingCall(call, retry.max))
        }
    }

    /**
     * Runs a fresh clone of the call after each network failure, at most max more times.
     */
    private class RetryingCall<T>(@Volatile private var current: Call<T>, private val max: Int) :
        Call<T> {

        override fun execute(): Response<T> {
            repeat(max) {
                try {
                    return current.execute()
                } catch (e: IOException) {
                    if (current.isCanceled) throw e
                    current = current.clone()
                }
            }
            return current.execute()
        }

        override fun enqueue(callback: Callback<T>) = enqueue(callback, max)

        private fun enqueue(callback: Callback<T>, retriesLeft: Int) {
            current.enqueue(object : Callback<T> {
                override fun onResponse(call: Call<T>, response: Response<T>) =
                    callback.onResponse(this@RetryingCall, response)

                override fun onFailure(call: Call<T>, t: Throwable) {
                    if (t is IOException && retriesLeft > 0 && !call.isCanceled) {
                        current = call.clone()
                        enqueue(callback, retriesLeft - 1)
                    } else {
                        callback.onFailure(this@RetryingCall, t)
                    }
                }
            })
        }

        override fun clone(): Call<T> = RetryingCall(current.clone(), max)
        override fun isExecuted(): Boolean = current.isExecuted
        override fun cancel() = current.cancel()
        override fun isCanceled(): Boolean = current.isCanceled
        override fun request(): Request = current.request()
        override fun timeout(): Timeout = current.timeout()
    }

    companion object {
        @JvmStatic
        fun create(): RetryCallAdapterFactory = RetryCallAdapterFactory()
    }
}
