package com.rennefen.recovery.app

/**
 * Transition kind stored with each NavigationFrame beside its back stack snapshot.
 */
enum class NavigationMotion { None, Forward, Back, Tab }
