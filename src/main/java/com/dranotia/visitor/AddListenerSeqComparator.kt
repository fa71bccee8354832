/*
 * Supplies an ascending comparison of visitor messages by their seq values.
 */
package com.dranotia.visitor

import kotlin.comparisons.compareValues

/** Orders messages by their `seq`. */
private class AddListenerSeqComparator : Comparator<PwVisitorMessage> {
    override fun compare(a: PwVisitorMessage, b: PwVisitorMessage) = compareValues(a.seq, b.seq)
}
