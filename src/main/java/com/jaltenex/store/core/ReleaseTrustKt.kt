/*
 * Publishes the release signing key id and the signing and backup public keys as constants, and
 * exposes ReleaseTrust as the active BuildTrust for callers.
 */
@file:JvmName("ReleaseTrustKt")

package com.jaltenex.store.core

const val SIGNING_KEY_ID = "kms-bbcf6933-07f8-482d-8d6a-48873a233eb2"
const val SIGNING_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhjYNkSGC+aFKIoEL3yZUuc3xZrPNOWa8tO+pDxRcuQJccnzk7aroX6s++81vT0XygEmPX4dwIIXga/aT72xWsw=="
const val BACKUP_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEENUd0nBgJXWmpwyStwnAxu/pI7YgSnCtdRU5A8oc+BR2MxH9MgpFrePt789wAX684TOHjr5UzDr6Us32BXzGMA=="

val activeTrust: BuildTrust
    get() = ReleaseTrust
