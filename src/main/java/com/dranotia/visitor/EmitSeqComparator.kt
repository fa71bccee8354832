package com.dranotia.visitor

import kotlin.comparisons.compareValues

/** Orders messages by their `seq`. */
private class EmitSeqComparator : Comparator<PwVisitorMessage> {
    /**
     * Ascending seq order; a null seq compares lower than any value.
     */
    override fun compare(a: PwVisitorMessage, b: PwVisitorMessage) = compareValues(a.seq, b.seq)
}
