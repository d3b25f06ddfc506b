/*
 * Holds the weather screen's state for one place as Compose state and reloads it from Api. refresh
 * cancels any running loads, then starts two coroutines: one fetches current, forecast, alerts and
 * rivers in parallel and assigns them together, the other fetches the narrative on its own.
 * choosePlace saves the new place to Prefs, asks WidgetWorker to refresh, resets the day and
 * picker, then calls refresh.
 */
package com.garronex.wx.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garronex.wx.data.Alert
import com.garronex.wx.data.Api
import com.garronex.wx.data.Current
import com.garronex.wx.data.Forecast
import com.garronex.wx.data.Narrative
import com.garronex.wx.data.Place
import com.garronex.wx.data.RiverGauge
import com.garronex.wx.prefs.Prefs
import com.garronex.wx.widget.WidgetWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class WxViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = Prefs(app)

    /**
     * The starting place is rebuilt from the name and coordinates stored in Prefs, which
     * choosePlace keeps in step with each new pick.
     */
    var place by mutableStateOf(Place("saved", prefs.placeName, null, prefs.lat, prefs.lon)); private set
    var current by mutableStateOf<Current?>(null); private set
    var forecast by mutableStateOf<Forecast?>(null); private set
    var alerts by mutableStateOf<List<Alert>>(emptyList()); private set
    var narrative by mutableStateOf<Narrative?>(null); private set
    var rivers by mutableStateOf<List<RiverGauge>>(emptyList()); private set
    var loading by mutableStateOf(true); private set
    var narrativeLoading by mutableStateOf(true); private set
    var error by mutableStateOf<String?>(null); private set
    var alertDialog by mutableStateOf<Alert?>(null); private set
    var showPlacePicker by mutableStateOf(false)
    var selectedDay by mutableStateOf(0)
    private var loadJob: Job? = null
    private var narrativeJob: Job? = null

    init { refresh() }

    fun refresh() {
        // A refresh still in flight is cancelled, so an earlier place's late answers never land.
        loadJob?.cancel(); narrativeJob?.cancel()
        loadJob = viewModelScope.launch {
            loading = true; error = null
            // All four requests start at once, but loading clears only after every await returns,
            // so the screen updates after the slowest one.
            val c = async { Api.current(place.lat, place.lon) }
            val f = async { Api.forecast(place.lat, place.lon) }
            val a = async { Api.alerts(place.lat, place.lon) }
            val r = async { Api.rivers(place.lat, place.lon) }
            current = c.await(); forecast = f.await(); alerts = a.await(); rivers = r.await()
            loading = false
            // Only a null forecast sets error; a null current or empty alerts or rivers leave it
            // null.
            if (forecast == null) error = "Could not reach the forecast."
        }
        narrativeJob = viewModelScope.launch {
            // Narrative loads independently of the other requests.
            narrativeLoading = true
            narrative = Api.narrative(place.lat, place.lon)
            narrativeLoading = false
        }
    }

    fun choosePlace(p: Place) {
        place = p; prefs.lat = p.lat; prefs.lon = p.lon; prefs.placeName = p.name
        WidgetWorker.refreshNow(getApplication())
        // The day selection returns to the first day and the picker closes before the reload
        // starts.
        selectedDay = 0; showPlacePicker = false; refresh()
    }

    fun showAlert(alert: Alert?) { alertDialog = alert }
}
