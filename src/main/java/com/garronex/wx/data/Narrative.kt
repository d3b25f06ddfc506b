package com.garronex.wx.data

/** A forecast narrative. */
data class Narrative(
    val headline: String?,
    val today: String?,
    val tonight: String?,
    val confidence: String?,
    val watchFor: String?,
    val days: List<Pair<String, String>>,
    val model: String?,
    val generatedAt: String?,
    val stale: Boolean,
)
