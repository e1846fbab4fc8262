/*
 * Lists the outcomes of an install check: Allow is the only one that permits installing, and every
 * other object names one distinct reason for refusal, so a when over them can be exhaustive.
 */
package com.jaltenex.store.core

/** Why an install was refused, or [Allow]. */
sealed interface GateResult {
    data object Allow : GateResult
    data object Unreadable : GateResult

    /** APK is not signed with a compatible signer. */
    data object IncompatibleSigner : GateResult
    data object WrongPackage : GateResult
    data object WrongVersion : GateResult

    /** Older than what is currently installed. */
    data object Downgrade : GateResult

    /** The APK's signer does not match the one named in the manifest. */
    data object ManifestSignerMismatch : GateResult

    /** Already installed — nothing to do. */
    data object AlreadyInstalled : GateResult
}
