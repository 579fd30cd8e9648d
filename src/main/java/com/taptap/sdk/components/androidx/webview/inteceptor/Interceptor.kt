package com.taptap.sdk.components.androidx.webview.inteceptor

/** One link of a chain: answers [input] itself or hands it on through [chain]. */
interface Interceptor<T, R> {
    fun intercept(input: T, chain: Chain<T, R>): R

    interface Chain<T, R> {
        fun process(input: T): R
    }
}
