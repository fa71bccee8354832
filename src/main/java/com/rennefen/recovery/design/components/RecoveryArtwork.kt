package com.rennefen.recovery.design.components

/**
 * Keys for the illustrations that recovery screens can pick from.
 */
enum class RecoveryArtwork {
    FolderPhotos,
    DesktopPhone,
    PhoneFolder,
    Support,
}
