package com.taptap.sdk.servicemanager

import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import java.util.concurrent.ConcurrentHashMap

/** Looks up a module's service by its interface; implementations are made once, on first use. */
object ServiceManager {
    private val factories = ConcurrentHashMap<Class<*>, () -> Any>()
    private val instances = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T> registerFactory(clazz: Class<T>, factory: () -> T & Any) {
        factories[clazz] = factory
        instances.remove(clazz)
    }

    @JvmStatic
    fun <T> getService(clazz: Class<T>): T? {
        ServiceManagerComponent
        @Suppress("UNCHECKED_CAST")
        return (instances[clazz] ?: factories[clazz]?.let { f -> instances.computeIfAbsent(clazz) { f() } }) as T?
    }
}
