/*
 * Declares private value types for a diagnosis form: an editable draft, a stored variant whose
 * issue is typed, and an expiry pairing a label with a millisecond value.
 */
package com.rennefen.recovery.feature.service

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect

import com.rennefen.recovery.app.AppContainer
import com.rennefen.recovery.app.AppRoute
import com.rennefen.recovery.app.LocalPageActive
import com.rennefen.recovery.core.product.MemberEntitlement
import com.rennefen.recovery.core.product.MemberPlan
import com.rennefen.recovery.core.product.PaymentMethod
import com.rennefen.recovery.core.support.LegalType
import com.rennefen.recovery.design.components.AgreementLink
import com.rennefen.recovery.design.components.FlowPage
import com.rennefen.recovery.design.components.rememberAgreementAction
import kotlinx.coroutines.CancellationException

/**
 * Holds the form fields as plain strings plus the agreement flag; as a data class, copy() builds
 * each updated draft and equality compares all five fields.
 */
private data class DiagnosisDraft(
    val phone: String,
    val issue: String,
    val occurredAt: String,
    val notes: String,
    val agreementChecked: Boolean,
)

/**
 * Matches DiagnosisDraft field for field except issue, so converting between them only maps that
 * field.
 */
private data class StoredDiagnosisDraft(
    val phone: String,
    val issue: DiagnosisIssue,
    val occurredAt: String,
    val notes: String,
    val agreementChecked: Boolean,
)

/**
 * Nothing here links label to atMillis; callers must keep them consistent.
 */
private data class DiagnosisCacheExpiry(val label: String, val atMillis: Long)
