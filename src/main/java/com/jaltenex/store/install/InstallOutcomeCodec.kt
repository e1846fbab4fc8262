package com.jaltenex.store.install

import com.jaltenex.store.ui.Block
import com.jaltenex.store.ui.InstallUi

/**
 * The stored form of a decisive install outcome: a single line for the preference, with U+001F as
 * the separator. Outcomes other than installed, permission, interrupted and blocked are not encoded.
 */
object InstallOutcomeCodec {
    /**
     * Fields must not contain this character. If one does, a blocked entry splits into more than 5
     * parts and decodes to null.
     */
    private const val SEP = '\u001F'
    fun encode(ui: InstallUi): String? = when (ui) {
        is InstallUi.Blocked ->
            listOf("blocked", ui.why.name, ui.code.orEmpty(), ui.expected.orEmpty(), ui.actual.orEmpty())
                .joinToString(SEP.toString())
        InstallUi.NeedsPermission -> "permission"
        is InstallUi.Interrupted -> "interrupted$SEP${ui.bytes}"
        InstallUi.Installed -> "installed"
        else -> null
    }

    fun decode(s: String): InstallUi? {
        val p = s.split(SEP)
        // split always returns at least one element, so p[0] exists even for an empty string.
        return when (p[0]) {
            "installed" -> InstallUi.Installed
            "blocked" -> if (p.size == 5) Block.entries.find { it.name == p[1] }?.let {
                // Empty fields come back as null, and an unknown Block name yields null. The
                // constructor takes expected and actual before code.
                InstallUi.Blocked(it, p[3].ifEmpty { null }, p[4].ifEmpty { null }, p[2].ifEmpty { null })
            } else null
            "permission" -> InstallUi.NeedsPermission
            "interrupted" -> p.getOrNull(1)?.toLongOrNull()?.let(InstallUi::Interrupted)
            else -> null
        }
    }
}
