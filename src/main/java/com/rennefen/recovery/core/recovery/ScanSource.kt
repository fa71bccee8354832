/*
 * Describes one scan source: its id, label, kind, access and optional volume id.
 */
package com.rennefen.recovery.core.recovery

data class ScanSource(
    val id: ScanSourceId,
    val label: String,
    val kind: ScanSourceKind,
    val access: SourceAccess,
    val volumeId: String?
)
