/*
 * Form states, where the Missing values report which check stopped a submit.
 */
package com.rennefen.recovery.feature.support

enum class AfterSalesStatus { Editing, MissingType, MissingDescription, Sending, Sent, SendFailed }
