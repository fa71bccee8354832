/*
 * Levels a file-structure check can reach, from unrecognized to read or source failures.
 */
package com.rennefen.recovery.core.recovery

enum class StructureStatus {
    Unrecognized,
    Empty,
    SignatureOnly,
    BasicStructure,
    Damaged,
    BudgetLimited,
    Unsupported,
    ReadFailed,
    SourceChanged,
}
