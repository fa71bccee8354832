/*
 * Enumerates five content-inspection states; no transitions between them are enforced here.
 */
package com.rennefen.recovery.core.recovery

enum class ContentInspection { Pending, Running, Checked, Failed, Blocked }
