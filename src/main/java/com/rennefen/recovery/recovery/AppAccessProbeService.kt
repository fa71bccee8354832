/*
 * Declares a separate service type adding nothing to SafEnumerationService.
 */
package com.rennefen.recovery.recovery

class AppAccessProbeService : SafEnumerationService()
