package com.taptap.sdk.base.network.annotation

/** Tags an API interface's requests with the module that makes them. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Module(val name: String, val version: String)
