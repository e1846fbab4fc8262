package com.jaltenex.store.install

import android.content.Context
import com.jaltenex.store.core.KeyStateStore

/** Where the signing key chain lives: persisted in shared preferences. */
class SigningKeyMemory(ctx: Context) : KeyStateStore {
    private val prefs = ctx.getSharedPreferences("signing_keys", Context.MODE_PRIVATE)
    override fun load(): String? = prefs.getString("chain", null)
    /**
     * commit writes synchronously and returns whether the write succeeded, so a failed save
     * reaches the caller.
     */
    override fun save(state: String): Boolean = prefs.edit().putString("chain", state).commit()
}
