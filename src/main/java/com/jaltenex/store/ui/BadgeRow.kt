package com.jaltenex.store.ui

/** One badge with its tone, label, facts and limits. */
data class BadgeRow(
    val id: String,
    val tone: Tone,
    val label: String,
    val facts: List<String>,
    val limits: List<String>,
    val dev: Boolean,
)
