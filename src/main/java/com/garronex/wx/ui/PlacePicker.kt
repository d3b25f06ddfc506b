package com.garronex.wx.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garronex.wx.data.Place

/** The places the picker offers, the default place of Prefs first. */
val PLACES = listOf(
    Place("brevard", "Brevard", "Transylvania Co.", 35.23345, -82.73429),
    Place("asheville", "Asheville", "Buncombe Co.", 35.5951, -82.5515),
    Place("hendersonville", "Hendersonville", "Henderson Co.", 35.3187, -82.4610),
    Place("waynesville", "Waynesville", "Haywood Co.", 35.4887, -82.9887),
    Place("highlands", "Highlands", "Macon Co.", 35.0526, -83.1968),
)

/** Place picker: tapping a place chooses it; Close and an outside tap dismiss the picker. */
@Composable
fun PlacePicker(model: WxViewModel) {
    val close = { model.showPlacePicker = false }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(onClick = close) { Text("Close", color = Wx.accent) } },
        title = { Text("Choose a place") },
        text = {
            Column {
                for (p in PLACES) {
                    Column(Modifier.fillMaxWidth().clickable { model.choosePlace(p) }.padding(vertical = 10.dp)) {
                        Text(p.name, color = Wx.text, fontSize = 14.sp)
                        p.sub?.let { Text(it, color = Wx.dim, fontSize = 11.sp) }
                    }
                }
            }
        },
        containerColor = Wx.panel,
    )
}
