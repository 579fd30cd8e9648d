package com.taptap.sdk.servicemanager.annotation

/** Marks a service implementation; ServiceManagerComponent lists the ones the program has. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service
