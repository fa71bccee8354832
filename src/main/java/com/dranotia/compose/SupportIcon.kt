package com.dranotia.compose

/** Compose 层内置图标标识。 */
enum class SupportIcon { Photo, Video, Smile, Send, Close, Back, Voice, Keyboard, More, Feedback }
