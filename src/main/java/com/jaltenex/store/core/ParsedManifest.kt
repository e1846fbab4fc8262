/*
 * Pairs a parsed manifest with the canonical bytes its signature covers.
 */
package com.jaltenex.store.core

class ParsedManifest(val manifest: DownloadManifest, val canonical: ByteArray)
