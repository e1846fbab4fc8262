package com.jaltenex.store.ui

/** Why an install will not happen. */
enum class Block {
  HASH, SIGNER, CONFLICT, EXPIRED, UNTRUSTED, DOWNGRADE,
  UNSUPPORTED, UNAVAILABLE, BUSY, NETWORK, SYSTEM_BLOCKED, FAILED,
}
