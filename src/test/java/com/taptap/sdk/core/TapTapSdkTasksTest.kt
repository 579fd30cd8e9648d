/*
 * Checks how TapTapSdk.runTasks orders and runs InitializeTask classes given by name. An
 * @Initialize dependsOn name makes a task run after the named task. A name with no class is
 * skipped. A task that throws an Error does not stop the tasks that depend on it.
 */
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Kept at top level because runTasks creates the tasks from their class names, so they cannot
 * reach a field of the test instance.
 */
val ran = mutableListOf<String>()

@Initialize(dependsOn = "com.taptap.sdk.core.FirstTask")
class FailingTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        ran += "failing"
        // UnsatisfiedLinkError is an Error, not an Exception. runTasks still runs LastTask, which
        // depends on this task, afterwards.
        throw UnsatisfiedLinkError("no native library")
    }
}

class FirstTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        ran += "first:" + options.clientId
    }
}

@Initialize(dependsOn = "com.taptap.sdk.core.FailingTask")
class LastTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        ran += "last"
    }
}

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTasksTest {
    @Test
    fun tasksRunAfterTheirDependencyAndAFailureStopsNoOther() {
        // Init comes before clear(), so anything init itself adds to ran is discarded before the
        // checked run.
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-id-0001", "client-token-0001"))
        ran.clear()
        // The names are listed in reverse of their dependency order and include a class that does
        // not exist. The result follows dependsOn order: FirstTask, then FailingTask, then
        // LastTask.
        TapTapSdk.runTasks(listOf(LastTask::class.java.name, FailingTask::class.java.name, "com.example.Absent", FirstTask::class.java.name))
        assertEquals(listOf("first:client-id-0001", "failing", "last"), ran)
    }
}
