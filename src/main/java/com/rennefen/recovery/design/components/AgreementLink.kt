/*
 * Pairs an agreement's display label with the action that opens it.
 */
package com.rennefen.recovery.design.components

class AgreementLink(val label: String, val onOpen: () -> Unit)
