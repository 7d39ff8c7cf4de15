/*
 * Describes the host view to accessibility services as a radio group listing the cards in one
 * column.
 */
package cc.sylatro.app.ui.addagent

import android.view.View
import android.widget.RadioGroup
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import cc.sylatro.app.core.Connection
import com.google.android.material.card.MaterialCardView

/** Presents the cards as a single-column, single-select collection to accessibility services. */
class CardAccessibilityDelegate(
    private val cards: List<Pair<MaterialCardView, Connection>>,
) : AccessibilityDelegateCompat() {
    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfoCompat,
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The RadioGroup class name signals that the choices are mutually exclusive.
        info.className = RadioGroup::class.java.name
        // Uses card count rows, one column, a flat list and single selection mode (1), so three
        // cards give a 3-by-1 collection.
        info.setCollectionInfo(
            AccessibilityNodeInfoCompat.CollectionInfoCompat.obtain(cards.size, 1, false, 1)
        )
    }
}
