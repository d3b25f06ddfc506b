package com.garronex.wx

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garronex.wx.data.Api
import com.garronex.wx.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Api's parsing of absent, null and empty fields, and of a fetch that fails. */
@RunWith(AndroidJUnit4::class)
class ApiTest {
    private var server: StubServer? = null

    @After fun stop() { server?.stop() }

    /** Serves one place whose answers are the given JSON. */
    private fun serve(place: String) {
        val data = TestApp.data()
        File(data, "weather").listFiles()!!.forEach { it.delete() }
        File(data, "weather/p.json").writeText("""{"lat": 35.0, "lon": -82.0, $place}""")
        server = TestApp.server(data)
    }

    @Test fun absentNullAndEmptyFieldsBecomeNull() = runBlocking {
        serve("""
            "current": {"temp_f": null, "humidity_pct": 61, "conditions": "", "wind_dir": "NW"},
            "forecast": {"source": {"kind": "hrrr"}, "daily": [{"high_f": 50, "precip_chance_pct": null}, 7]},
            "alerts": [{"event": "Frost Advisory", "headline": "", "severity": null}],
            "narrative": {"headline": "Cold", "days": [{"line": "Clear"}]},
            "gauges": [{"name": "X", "discharge_cfs": null, "gage_height_ft": "high"}]
        """)
        val c = Api.current(35.0, -82.0)!!
        assertNull(c.tempF); assertNull(c.conditions); assertNull(c.station)
        assertEquals(61, c.humidityPct); assertEquals("NW", c.windDir)

        val f = Api.forecast(35.0, -82.0)!!
        assertEquals("hrrr", f.sourceKind); assertNull(f.locationName); assertTrue(f.hourly.isEmpty())
        // The element that is no object is dropped; a missing date reads "".
        assertEquals(1, f.daily.size)
        assertEquals("", f.daily[0].date); assertEquals(50.0, f.daily[0].highF); assertNull(f.daily[0].precipChancePct)

        val a = Api.alerts(35.0, -82.0).single()
        assertEquals("", a.id); assertEquals("Frost Advisory", a.event); assertNull(a.headline); assertNull(a.severity)

        val n = Api.narrative(35.0, -82.0)!!
        assertEquals(listOf("" to "Clear"), n.days); assertEquals(false, n.stale); assertNull(n.model)

        val g = Api.rivers(35.0, -82.0).single()
        assertNull(g.dischargeCfs); assertNull(g.gageHeightFt); assertEquals("", g.site)
    }

    @Test fun aFailedFetchGivesNoData() = runBlocking {
        serve(""" "current": {"temp_f": 40} """)
        // The place has no forecast or narrative: the stand-in answers 404 for them.
        assertNull(Api.forecast(35.0, -82.0))
        assertNull(Api.narrative(35.0, -82.0))
        server!!.stop(); server = null
        assertNull(Api.current(35.0, -82.0))
        assertTrue(Api.alerts(35.0, -82.0).isEmpty())
        assertTrue(Api.rivers(35.0, -82.0).isEmpty())
    }
}
