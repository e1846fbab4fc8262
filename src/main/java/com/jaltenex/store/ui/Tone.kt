package com.jaltenex.store.ui

/**
 * The semantic colour a status is shown in.
 */
enum class Tone { SUCCESS, WARNING, ERROR, GRAY, BRAND }
