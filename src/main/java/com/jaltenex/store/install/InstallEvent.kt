package com.jaltenex.store.install

/**
 * What happened when Android was asked to install something.
 */
sealed interface InstallEvent {
  /** Android needs a human tap to confirm. */
  data class NeedsUser(val prompt: SystemPrompt) : InstallEvent

  /** Installed. */
  data object Success : InstallEvent

  /** This device cannot run it. */
  data object Incompatible : InstallEvent

  /** Conflicts with what is already installed. */
  data object Conflict : InstallEvent

  /** User dismissed the confirmation. */
  data object Cancelled : InstallEvent

  /** The install was blocked. */
  data object Blocked : InstallEvent

  /** Any other failure, with its status code. */
  data class Failed(val code: Int) : InstallEvent
}
