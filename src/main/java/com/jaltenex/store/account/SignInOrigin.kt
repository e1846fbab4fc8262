package com.jaltenex.store.account

/**
 * Where a sign-in started. Turned into a string with [encode] and read back with [decode].
 */
sealed interface SignInOrigin {
    /** Not opened from any app. Encodes to `saved`. */
    data object Saved : SignInOrigin

    /** Opened from the app with [packageId]. Encodes to `app:<packageId>`. */
    data class App(val packageId: String) : SignInOrigin

    /**
     * encode does not check packageId, so an App whose id fails PACKAGE encodes fine but decodes
     * back to Saved.
     */
    companion object {
        /** A dotted package id with at least two segments; underscores allowed. */
        private val PACKAGE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")

        fun encode(o: SignInOrigin): String = when (o) {
            Saved -> "saved"
            is App -> "app:${o.packageId}"
        }

        /**
         * Decode only the `app:<package>` grammar, with a package id of at most 255 characters.
         * Anything else becomes [Saved].
         */
        fun decode(value: String?): SignInOrigin {
            // removePrefix returns the string unchanged when the prefix is absent, so the
            // startsWith check is what rejects a bare id like "com.example.app".
            val packageId = value?.removePrefix("app:")
                ?.takeIf { value.startsWith("app:") && it.length <= 255 && PACKAGE.matches(it) }
            return packageId?.let { App(it) } ?: Saved
        }
    }
}
