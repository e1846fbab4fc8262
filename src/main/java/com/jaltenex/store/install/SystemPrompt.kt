package com.jaltenex.store.install

import android.content.Context

/** The OS prompt for the installation, as data. */
fun interface SystemPrompt { fun open(from: Context) }
