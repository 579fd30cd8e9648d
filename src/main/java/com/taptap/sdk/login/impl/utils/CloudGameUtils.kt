/*
 * Detects a cloud-gaming host by trying to bind a service in a fixed package, then releasing the
 * binding at once; only the bind result matters.
 */
package com.taptap.sdk.login.impl.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

internal object CloudGameUtils {
    /** Returns true when the cloud gaming daemon service can be bound, i.e. the game runs in the cloud. */
    fun isCloudGame(activity: Activity): Boolean {
        val intent = Intent("com.cloud.taptap.gaming.daemon")
        // Setting the package makes the intent explicit, which bindService requires.
        intent.setPackage("com.cloud.taptap.gaming")
        val cloudConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            }

            override fun onServiceDisconnected(name: ComponentName?) {
            }
        }
        val result = activity.bindService(
                intent,
                cloudConnection,
                Context.BIND_AUTO_CREATE
        )
        // Unbinding only after success avoids holding the auto-created service.
        if (result) {
            activity.unbindService(cloudConnection)
        }
        return result
    }
}
