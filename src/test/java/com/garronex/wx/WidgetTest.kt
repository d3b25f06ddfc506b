/*
 * Tests the two home-screen widgets under Robolectric. Setup puts a nowcast into the data folder,
 * starts the stub server and pins one large and one small widget through the shadow
 * AppWidgetManager. Each test then runs the "laurel-wx-widgets" work through TestApp and reads the
 * text from the widgets' inflated views. The tests cover painting, repainting after the data or
 * the chosen place changes, and what happens when the server is gone.
 */
package com.garronex.wx

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import com.garronex.wx.stub.StubServer
import com.garronex.wx.ui.PLACES
import com.garronex.wx.ui.WxViewModel
import com.garronex.wx.widget.WidgetRefresh
import com.garronex.wx.widget.WxWidgetProvider
import com.garronex.wx.widget.WxWidgetSmallProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Job 8: the widgets, updated as the system and the app ask, painted by WidgetWorker. */
@RunWith(AndroidJUnit4::class)
class WidgetTest {
    private lateinit var data: File
    /**
     * This is nullable so that the test that stops the server early can clear it, which keeps the
     * After step from stopping it twice.
     */
    private var server: StubServer? = null
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(TestApp.context))
    /**
     * These are the widget ids returned by createWidget; each test uses them to find the views.
     */
    private var large = 0
    private var small = 0

    @Before fun start() {
        data = TestApp.data()
        // The nowcast is placed 40 minutes ahead, which the large widget is expected to show as
        // "Rain in 40 min".
        TestApp.nowcastIn(data, 40)
        server = TestApp.server(data)
        // Pinning a widget sends its provider the first update.
        large = widgets.createWidget(WxWidgetProvider::class.java, R.layout.widget_wx)
        small = widgets.createWidget(WxWidgetSmallProvider::class.java, R.layout.widget_wx_small)
    }

    @After fun stop() { server?.stop() }

    /**
     * The WorkInfo returned here lets the retry test inspect the state and the attempt count.
     */
    private fun redraw() = TestApp.runWork("laurel-wx-widgets")
    private fun text(widget: Int, id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id)
    /**
     * A hidden view gives null, so a view that keeps old text but is not visible counts as not
     * shown.
     */
    private fun shown(widget: Int, id: Int) = text(widget, id).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test fun updatesPaintBothWidgets() {
        redraw()
        for ((w, place) in listOf(large to R.id.widget_place, small to R.id.small_place)) {
            assertEquals("BREVARD", text(w, place).text.toString())
        }
        assertEquals("52°", text(large, R.id.widget_temp).text.toString())
        assertEquals("↑54°  ↓36°", text(large, R.id.widget_hilo).text.toString())
        assertEquals("⛅", text(large, R.id.widget_glyph).text.toString())
        assertEquals("Partly cloudy", text(small, R.id.small_cond).text.toString())
        assertEquals("FLASH FLOOD WARNING", shown(large, R.id.widget_alert))
        assertEquals("FLASH FLOOD WARNING", shown(small, R.id.small_alert))
        assertEquals("Rain in 40 min", shown(large, R.id.widget_soon))
        // Every second hour from index 1: 4p, 6p, 8p, 10p, 12a.
        assertEquals(listOf("4p", "6p", "8p", "10p", "12a"), listOf(R.id.h0_time, R.id.h1_time, R.id.h2_time,
            R.id.h3_time, R.id.h4_time).map { text(large, it).text.toString() })
        // The small widget is expected to show only the first three of the large widget's hourly
        // times.
        assertEquals(listOf("4p", "6p", "8p"), listOf(R.id.s0_time, R.id.s1_time, R.id.s2_time)
            .map { text(small, it).text.toString() })
        // The first hourly column is expected to match the current temperature.
        assertEquals("52°", text(large, R.id.h0_temp).text.toString())
    }

    @Test fun refreshAllAndChoosePlaceRedrawThem() {
        redraw()
        // Changing the current temperature to 61.2 is expected to show as 61°.
        TestApp.edit(data) { it.getJSONObject("current").put("temp_f", 61.2) }
        WidgetRefresh.all(TestApp.context)
        // The main looper is idled so that anything the refresh posted to it has run before the
        // work is run.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        redraw()
        assertEquals("61°", text(large, R.id.widget_temp).text.toString())

        // The widgets are expected to follow the place chosen in the app and not keep the first
        // one.
        WxViewModel(TestApp.context as Application).choosePlace(PLACES[1])
        redraw()
        assertEquals("ASHEVILLE", text(small, R.id.small_place).text.toString())
        assertEquals("Overcast", text(large, R.id.widget_cond).text.toString())
        // The second place has no alert, so both alert views must be hidden.
        assertEquals(null, shown(large, R.id.widget_alert))
        assertEquals(null, shown(small, R.id.small_alert))
    }

    @Test fun withoutTheServerTheWorkRetriesAndTheWidgetsKeepTheirText() {
        redraw()
        // The server is also cleared so that the After step does not stop it again.
        server!!.stop(); server = null
        WidgetRefresh.all(TestApp.context)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val info = redraw()
        // ENQUEUED after a single run attempt means the work asked to be retried instead of
        // failing.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        // A failed refresh leaves the text painted by the earlier redraw in place.
        assertEquals("52°", text(large, R.id.widget_temp).text.toString())
    }
}
