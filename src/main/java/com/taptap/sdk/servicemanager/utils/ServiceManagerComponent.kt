package com.taptap.sdk.servicemanager.utils

import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.annotation.Service

/**
 * Registers the `@Service` implementations the program has, under each interface they implement.
 * Modules that are not in the program are skipped. First touching the object does the registration.
 */
object ServiceManagerComponent {
    private val IMPLEMENTATIONS = listOf(
        "com.taptap.sdk.common.internal.OpenLogServiceImpl",
        "com.taptap.sdk.core.internal.InitializerServiceImpl",
        "com.taptap.sdk.login.internal.LoginServiceImpl",
        "com.taptap.sdk.leaderboard.androidx.LeaderboardServiceImpl",
        "com.taptap.sdk.profile.internal.RelationServiceImpl",
    )

    init {
        IMPLEMENTATIONS.forEach { name ->
            val impl = runCatching { Class.forName(name) }.getOrNull() ?: return@forEach
            if (!impl.isAnnotationPresent(Service::class.java)) return@forEach
            val factory = { runCatching { impl.getField("INSTANCE").get(null) }.getOrNull() ?: impl.getDeclaredConstructor().newInstance() }
            impl.interfaces.forEach { register(it, factory) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun register(type: Class<*>, factory: () -> Any) = ServiceManager.registerFactory(type as Class<Any>, factory)
}
