package com.jaltenex.store.data

/** Kinds of problem that can be reported; [wire] is the serialized name. */
enum class ProblemKind(val wire: String) {
    /**
     * The wire strings are what gets serialized, so they must stay fixed even if a constant is
     * renamed.
     */
    DOES_NOT_INSTALL("does_not_install"),
    CRASHES("crashes"),
    MISLEADING_LISTING("misleading_listing"),
    SUSPECTED_MALWARE("suspected_malware"),
    INAPPROPRIATE_CONTENT("inappropriate_content"),
    INTELLECTUAL_PROPERTY("intellectual_property"),
    OTHER("other"),
}
