package com.taptap.sdk.base.network.annotation

/** The requests of an API interface so marked carry the signed-in account's authorization. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RequiresAuthorization
