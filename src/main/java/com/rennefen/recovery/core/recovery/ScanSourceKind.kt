/*
 * Lists the kinds of place a scan source can come from.
 */
package com.rennefen.recovery.core.recovery

enum class ScanSourceKind {
    SharedMedia,
    GrantedFolder,
    SyntheticFixture,
    LegacyStorage,
    LegacyUnverified,
    AppTreeUnverified
}
