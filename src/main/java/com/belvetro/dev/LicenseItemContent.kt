/*
 * Draws one row of the admin license list from a shared items list and an index, and reads the
 * busy flag from RoomUiState. The row revokes nothing itself. Pressing its button only stores the
 * license in revokeState, and whoever observes that state does the rest. Every entry in items must
 * be an AdminLicense.
 */
package com.belvetro.dev

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// 授权列表中的单个 License 条目：名称、状态、到期时间，未撤销时带撤销按钮。
class LicenseItemContent(
    private val items: List<Any?>,
    private val state: RoomUiState,
    private val revokeState: MutableState<AdminLicense?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException when the entry is null or not an AdminLicense, and an
        // index outside items throws before the cast.
        val license = items[index] as AdminLicense
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the optional button leaves, so a long
            // label is cut short instead of pushing the button off the row.
            val accessColumnModifier = Modifier
                .weight(1f)
            Column(
                modifier = accessColumnModifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A label longer than two lines ends in an ellipsis.
                    Text(
                        text = license.label,
                        modifier = Modifier,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Text(
                        text = statusLabel(license.status),
                        color = if (license.status == "active") {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Nothing is drawn when expiresAt is null, and otherwise the raw value follows the
                // prefix unformatted.
                license.expiresAt?.let { expiresAt ->
                    Text(
                        text = "到期 " + expiresAt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Any status other than exactly "revoked" shows the button, so an unrecognised status
            // can still be revoked.
            if (license.status != "revoked") {
                TextButton(
                    onClick = { revokeState.value = license },
                    modifier = Modifier,
                    enabled = !state.adminBusy,
                    content = { Text("撤销") }
                )
            }
        }
        // The divider sits outside the Row, so every item, including the last, ends with a
        // separator.
        HorizontalDivider()
    }
}
