package com.jaltenex.store.account

/** One immutable frame of the Account screen. */
data class AccountUi(
    val session: SessionUi = SessionUi.Restoring,
    val saved: SavedUi = SavedUi.NotLoaded,
    /** The package ids saved on the open list, for a per-row "is it saved?" lookup. */
    val savedIds: Set<String> = emptySet(),
    val notice: AccountNotice? = null,
    val problem: AccountProblem? = null,
    /** Package ids with a save/unsave in flight -- that save's toggle greys while they are here. */
    val changing: Set<String> = emptySet(),
    /** The package id of the row an action is open for; null when there is none. */
    val actionPackage: String? = null,
    /** That row's action failure. */
    val actionProblem: AccountProblem? = null,
    val closing: Boolean = false,
    val closeProblem: AccountProblem? = null,
    /** The page to open on a landing. */
    val openPage: String? = null,
    /** Where the post-sign-in landing's primary action leads back to. Null = a neutral primary. */
    val landing: SignInOrigin? = null,
    /** Where the sign-in screen's back-arrow returns. Null = back to the neutral home. */
    val from: SignInOrigin? = null,
)
