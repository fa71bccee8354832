/*
 * Possible outcomes of choosing a scan source, from Ready to failure cases.
 */
package com.rennefen.recovery.core.recovery

enum class SourceChoiceState {
    Ready,
    Cancelled,
    WrongFolder,
    Empty,
    TimedOut,
    Denied,
    Unavailable,
    Failed,
    NotFound,
}
