/*
 * Renders one editable entry of a shared draft list and writes every change back into that list by
 * position. Each callback builds a new list and assigns it to selectedRows.value; the row passed
 * in is only read, never changed in place. Removal and edits both find the entry by idx, so idx
 * must be the row's position in the current list for the right entry to change.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.formatRp

/**
 * Content of one selected product in the flash sale sheet: the product title
 * with a remove button, followed by digit-only price and quota inputs.
 */
internal class FlashDraftRowContent(
    private val row: FlashDraftRow,
    private val idx: Int,
    private val selectedRows: MutableState<List<FlashDraftRow>>,
) {
    /**
     * Called as a composable with no arguments.
     */
    @Composable
    operator fun invoke() {
        // Stacks the title line above the two inputs.
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the title take the width the close button leaves, so a long name
                // cannot push the button off the row.
                Text(
                    text = "${row.product.name} (${formatRp(row.product.price)})",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // remember keyed on idx keeps the same click lambda across recompositions until
                // the row's position changes.
                IconButton(
                    onClick = remember(idx) {
                        {
                            // Drops only the entry at idx; later rows shift down one position, so
                            // a row at index 3 becomes index 2. An idx outside the list leaves
                            // every row in place.
                            selectedRows.value = selectedRows.value.filterIndexed { i, _ -> i != idx }
                        }
                    },
                    content = { Icon(Icons.Outlined.Close, contentDescription = "Hapus") }
                )
            }
            // Top alignment keeps both fields level even if one grows taller than the other.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Input is reduced to digits before it is stored, so "12.500a" is saved as "12500"
                // and clearing the field stores an empty string.
                OutlinedTextField(
                    value = row.price,
                    onValueChange = remember(idx) {
                        { v: String ->
                            selectedRows.value = selectedRows.value.mapIndexed { i, r ->
                                if (i == idx) r.copy(price = v.filter { it.isDigit() }) else r
                            }
                        }
                    },
                    label = { Text("Harga promo") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // Quota gets the same digit-only filtering as price; only the field copied into
                // the row differs.
                OutlinedTextField(
                    value = row.quota,
                    onValueChange = remember(idx) {
                        { v: String ->
                            selectedRows.value = selectedRows.value.mapIndexed { i, r ->
                                if (i == idx) r.copy(quota = v.filter { it.isDigit() }) else r
                            }
                        }
                    },
                    label = { Text("Kuota (opsional)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
