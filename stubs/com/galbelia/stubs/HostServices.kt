/*
 * Stand-in for the system's starting of services: Robolectric records each startService intent
 * and starts nothing. run creates and starts, as the manifest declares them, the services the app
 * asked for since the last call, then gives every service it started up to waitMs of real time to
 * stop itself (an export works on its own thread).
 */
package com.galbelia.stubs

import android.app.Application
import android.app.Service
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HostServices(private val app: Application) {
    private val running = mutableListOf<Service>()

    /** The intents of the services started by this call. */
    fun run(waitMs: Long): List<Intent> {
        val started = mutableListOf<Intent>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            running += Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
            started += intent
        }
        val deadline = System.currentTimeMillis() + waitMs
        while (running.any { !shadowOf(it).isStoppedBySelf } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        running.removeAll { shadowOf(it).isStoppedBySelf }
        return started
    }
}
