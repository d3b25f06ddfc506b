/*
 * Holds one weather alert, with the event and id always present and the other fields optional.
 */
package com.garronex.wx.data

data class Alert(
    val id: String,
    val event: String,
    val severity: String?,
    val headline: String?,
    val description: String?,
    val instruction: String?,
    val onset: String?,
    val expires: String?,
)
