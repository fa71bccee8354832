package com.rennefen.recovery.design.components

/**
 * Reordering constants changes their ordinal values, and renaming changes their name() strings.
 */
enum class RecoveryIcon {
    Home, History, Person,
    Photo, Video,
    Headset, Help,
    Book, Computer, Phone,
    Settings, Feedback, Privacy,
    Document, Info, Chevron,
    Back, Arrow, Check, Crown, Lock,
    Folder, Download,
    Filter, Sort, Close,
    Zoom, Play, Search, Refresh, Scan,
}
