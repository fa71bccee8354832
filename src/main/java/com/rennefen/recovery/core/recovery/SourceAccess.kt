package com.rennefen.recovery.core.recovery

enum class SourceAccess {
    NeedsPermission,
    EnumerationVerified,
    Unverified,
    Restricted,
    Unavailable,
}
