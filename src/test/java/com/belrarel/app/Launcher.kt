/*
 * Runs the app once against a SchoolServer on the port Api.base already names. It waits until no
 * loading text is shown and prints the visible text.
 */
package com.belrarel.app

import com.belrarel.app.stub.SchoolServer
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): runs the school-server stand-in with its seed data on the port that Api.base
 * names, opens MainActivity in Robolectric, the app's host here, and prints the first screen's text.
 * Its name is outside surefire's test patterns, so only `-Dtest=Launcher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test fun start() {
        // Unlike Kit.server, this leaves Api.base as it is and gives the server that port instead.
        val server = SchoolServer(SchoolServer.seed()).start(URL(Api.base).port)
        try {
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            Kit.until(a) { Kit.find(a, "Loading…") == null }
            println(Kit.screen(a))
        } finally {
            // Reached even when the wait times out, so the port is always released.
            server.stop()
        }
    }
}
