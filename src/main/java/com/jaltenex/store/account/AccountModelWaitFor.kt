package com.jaltenex.store.account

import kotlinx.coroutines.delay

// Waits out the remaining time, then lapses the sign-in if it is still the pending one.
internal suspend fun waitForPending(model: AccountModel, left: Long, p: PendingSignIn) {
    delay(left)
    // Identity check, so a newer sign-in started meanwhile isn't lapsed.
    if (model.pending === p) model.lapsed()
}
