package com.valmevan.app.core

/** The roles this app can act as. */
enum class Role(val key: String) {
    /**
     * Each role also carries a lowercase key string, separate from its enum name.
     */
    RECEIVER("receiver"),
    OPERATOR("operator");
}
