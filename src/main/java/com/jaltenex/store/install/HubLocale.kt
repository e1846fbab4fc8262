/*
 * Builds a context whose configuration uses the language tag saved under "lang" in settings, with
 * "fa" as the default, and sets the matching layout direction.
 */
package com.jaltenex.store.install

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Applies the language chosen in settings to a context. */
object HubLocale {

    fun tag(ctx: Context): String =
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("lang", "fa") ?: "fa"

    fun apply(base: Context): Context {
        val loc = Locale.forLanguageTag(tag(base))
        // Works on a copy, so the base context keeps its own configuration.
        val config = Configuration(base.resources.configuration)
        config.setLocale(loc)
        config.setLayoutDirection(loc)
        return base.createConfigurationContext(config)
    }
}
