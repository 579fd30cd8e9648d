package com.taptap.sdk.startup.annotation

/** Marks an init task; [dependsOn] names the task class that must run before it. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Initialize(val dependsOn: String = "")
