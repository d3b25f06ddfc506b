// Stand-in routing: the setting that points the app's own https addresses at this machine.
package com.garronex.wx.stub

import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Installs, once in the JVM that hosts the app, a handler for https URLs that sends every request
 * for a host under .example (the app's weather API, radar relay and update feed) to the host:port
 * named by the system property "wx.stub", as plain http. Other hosts keep the JDK's own handler.
 */
object Routing {
    const val PROPERTY = "wx.stub"

    @Synchronized
    fun install(address: String) {
        // A system property, not a field, marks the JVM's one factory: each Robolectric sandbox
        // loads this class anew.
        val installed = System.getProperty(PROPERTY) != null
        System.setProperty(PROPERTY, address)
        if (installed) return
        // Made before the factory exists, so it carries the JDK's own https handler.
        val jdk = URL("https://localhost/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection = openConnection(u, null)

                override fun openConnection(u: URL, proxy: Proxy?): URLConnection {
                    if (!u.host.endsWith(".example")) return URL(jdk, u.toExternalForm()).openConnection()
                    val to = System.getProperty(PROPERTY) ?: throw IOException("no stand-in for ${u.host}")
                    return URL("http://$to${u.file}").openConnection()
                }
            }
        }
    }
}
