/*
 * Renders a product's option picker in one Compose column: a header, a scrollable list of option
 * groups shown as two-column chips, and a footer with a quantity stepper and a confirm button. The
 * caller owns the two pieces of shared state. picked maps each group name to a map from choice
 * name to chosen count, and qty holds the line quantity. Chip taps and per-choice steppers replace
 * picked with fresh copies, and the footer stepper edits qty. The confirm button reads both
 * values, checks required groups, then passes the quantity, the selections, a readable description
 * and the given unitPrice to onConfirm.
 */
package id.ralmelin.admin.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import id.ralmelin.admin.data.PosSelectionReq
import id.ralmelin.admin.data.ProductDto
import id.ralmelin.admin.data.formatRp

/**
 * Bottom-sheet body untuk memilih varian & add-on sebelum produk
 * masuk cart. Struktur sheet:
 *
 * - Header strip: nama produk + harga dasar + close
 * - Scrollable body: group→chips
 * - Pinned footer: quantity stepper + button "Tambah" yang submit
 *   ke `onConfirm(qty, selections, optionsDesc, unitPrice)`.
 */
class ProductOptionSheetContent(
    private val onDismiss: () -> Unit,
    private val product: ProductDto,
    private val picked: MutableState<Map<String, Map<String, Int>>>,
    private val ctx: Context,
    private val onConfirm: (Int, List<PosSelectionReq>, String, Long) -> Unit,
    private val unitPrice: Long,
    private val qty: MutableState<Int>
) {
    /**
     * Emits the whole sheet. Because it reads picked.value and qty.value during composition, any
     * new value assigned to either one recomposes the chips, the counts and the button label.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            // Header row. The name column takes the spare width through weight, so the close
            // button stays at the right edge even when the product name is long.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        product.name,
                        color = PosInk,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // Shows product.price, the base price, which does not change with the chosen
                    // options.
                    Text(
                        formatRp(product.price),
                        color = PosPop,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The close button is the only place this sheet calls onDismiss.
                IconButton(onClick = onDismiss) { Text("✕") }
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = Color(0xFFF1EFEA))
            Spacer(Modifier.height(10.dp))

            // weight with fill = false lets this body take at most the height left over by the
            // header and footer, without being stretched to fill it. In a sheet with bounded
            // height, only this section scrolls and the footer stays visible.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
            ) {
                // curMap holds this group's current choice counts. A group with no entry in picked
                // reads as an empty map, so all of its chips start unselected.
                product.options.forEach { group ->
                    val curMap = picked.value[group.name] ?: emptyMap()
                    Row(
                        Modifier.padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            group.name,
                            color = PosInk,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The badge appears only for required groups. The same flag drives the
                        // check in the confirm button.
                        if (group.required) {
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = Color(0xFFFEE2E2)
                            ) {
                                Text(
                                    "WAJIB",
                                    modifier = Modifier.padding(
                                        horizontal = 6.dp,
                                        vertical = 1.dp
                                    ),
                                    color = Color(0xFFB42318),
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                            }
                        }
                    }
                    // Chunks of 2 per baris.
                    val chips = group.choices.chunked(2)
                    // chunked(2) turns five choices into rows of 2, 2 and 1. The single-item row
                    // gets a filler at the end of the row body.
                    chips.forEach { row ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { c ->
                                val curQty = curMap[c.name] ?: 0
                                // A choice is selected only while its count is above zero. The
                                // handlers in this file remove the key instead of storing 0, so a
                                // missing key and a zero count both read as unselected.
                                val selected = curQty > 0
                                Surface(
                                    modifier = Modifier.weight(1f).clickable {
                                        // Both the outer map and the group map are copied, edited,
                                        // and then assigned back as a new value. Assigning a new
                                        // value to the MutableState is what notifies readers and
                                        // causes recomposition.
                                        val next = picked.value.toMutableMap()
                                        val g = (next[group.name] ?: emptyMap()).toMutableMap()
                                        // For a single group, tapping an unselected chip leaves
                                        // only that choice, at count 1. Tapping the selected chip
                                        // empties the group. These handlers therefore leave a
                                        // single group with zero or one entry.
                                        if (group.type == "single") {
                                            // radio-style: reset, pilih/unpilih, qty fixed 1.
                                            g.clear()
                                            if (!selected) g[c.name] = 1
                                        } else {
                                            // For other groups, a tap toggles the choice. It is
                                            // added at count 1, or removed entirely whatever its
                                            // count was, so a choice at x3 goes straight to
                                            // unselected.
                                            if (selected) g.remove(c.name) else g[c.name] = 1
                                        }
                                        // The group map is written back even when it ends up
                                        // empty. That is why the required check treats an empty
                                        // map the same as a missing key.
                                        next[group.name] = g
                                        picked.value = next
                                    },
                                    shape = RoundedCornerShape(14.dp),
                                    color = if (selected) PosPopSoft else PosCanvas,
                                    border = BorderStroke(
                                        width = if (selected) 1.5.dp else 1.dp,
                                        color = if (selected) PosPop else Color.Transparent
                                    )
                                ) {
                                    // When group.qty is set, ProductOptionChoiceRow draws the
                                    // chip's content and also receives picked. Otherwise the
                                    // built-in name, price and stepper layout below is used. The
                                    // Surface's click toggle applies in both cases.
                                    if (group.qty) ProductOptionChoiceRow(group, selected, c, curQty, picked) else
                                    Column(
                                        Modifier.padding(
                                            horizontal = 10.dp,
                                            vertical = 10.dp
                                        )
                                    ) {
                                        Text(
                                            c.name,
                                            color = PosInk,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.ExtraBold
                                        )
                                        // The price delta is shown only when it is positive. A
                                        // zero or negative price gets the spacer instead.
                                        if (c.price > 0) {
                                            Text(
                                                "+" + formatRp(c.price),
                                                color = if (selected) PosPop else Color.Gray,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                        } else {
                                            // Slot kosong agar tinggi card
                                            // konsisten walau salah satu
                                            // chip tanpa price delta.
                                            Spacer(Modifier.height(12.dp))
                                        }
                                        // A single-choice pick stays at 1, so it gets no stepper.
                                        if (selected && group.type != "single") {
                                            // This stepper is shown only for selected choices in
                                            // groups that are not single and do not use qty, since
                                            // those groups go through the other branch.
                                            Spacer(Modifier.height(6.dp))
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(
                                                    4.dp
                                                )
                                            ) {
                                                // Minus works from curQty as it was read in this
                                                // composition. At x1 it removes the key, and at x3
                                                // it stores 2. This nested Surface has its own
                                                // onClick, so the tap is handled here and does not
                                                // toggle the chip around it.
                                                Surface(
                                                    modifier = Modifier.size(28.dp),
                                                    shape = CircleShape,
                                                    color = Color.White,
                                                    onClick = {
                                                        val next = picked.value.toMutableMap()
                                                        val g = (next[group.name] ?: emptyMap()).toMutableMap()
                                                        val v = curQty - 1
                                                        if (v <= 0) g.remove(c.name) else g[c.name] = v
                                                        next[group.name] = g
                                                        picked.value = next
                                                    }
                                                ) {
                                                    Box(contentAlignment = Alignment.Center) {
                                                        Text(
                                                            "−",
                                                            color = PosInk,
                                                            fontSize = 13.sp,
                                                            fontWeight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                                // widthIn(min = 24.dp) keeps the count label from
                                                // shrinking between the two buttons when the number
                                                // is short.
                                                Text(
                                                    "x$curQty",
                                                    modifier = Modifier.widthIn(min = 24.dp),
                                                    color = PosInk,
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    textAlign = TextAlign.Center
                                                )
                                                // Plus stores curQty + 1 with no upper limit. The 99
                                                // cap applies only to the footer quantity.
                                                Surface(
                                                    modifier = Modifier.size(28.dp),
                                                    shape = CircleShape,
                                                    color = PosPop,
                                                    contentColor = Color.White,
                                                    onClick = {
                                                        val next = picked.value.toMutableMap()
                                                        val g = (next[group.name] ?: emptyMap()).toMutableMap()
                                                        g[c.name] = curQty + 1
                                                        next[group.name] = g
                                                        picked.value = next
                                                    }
                                                ) {
                                                    Box(contentAlignment = Alignment.Center) {
                                                        Text(
                                                            "+",
                                                            color = Color.White,
                                                            fontSize = 13.sp,
                                                            fontWeight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Filler agar chip terakhir ganjil tetap
                            // selebar yang sama dengan grid row-nya.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    // Adds a gap after each group's chip rows, before the next group's title.
                    Spacer(Modifier.height(6.dp))
                }
            }

            // These divider spacers sit outside the scroll column, so they stay visible together
            // with the footer.
            Spacer(Modifier.height(8.dp))
            HorizontalDivider(color = Color(0xFFF1EFEA))
            Spacer(Modifier.height(12.dp))

            // Footer row. The stepper keeps its natural width and the confirm button takes the
            // rest through weight.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Inline qty stepper
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Decrement stops at 1, so the line quantity never drops to zero from this
                    // control.
                    Surface(
                        modifier = Modifier.size(38.dp).clickable { if (qty.value > 1) qty.value -= 1 },
                        shape = CircleShape,
                        color = PosCanvas
                    ) { Box(contentAlignment = Alignment.Center) { Text("−", color = PosInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) } }
                    // Shows qty.value directly. It updates on each tap because the stepper assigns
                    // a new value to the state.
                    Text(
                        "${qty.value}",
                        color = PosInk,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // Increment stops at 99. Together with the floor, taps keep qty within 1..99
                    // as long as the caller starts it inside that range.
                    Surface(
                        modifier = Modifier.size(38.dp).clickable { if (qty.value < 99) qty.value += 1 },
                        shape = CircleShape,
                        color = PosCanvas
                    ) { Box(contentAlignment = Alignment.Center) { Text("+", color = PosInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) } }
                }
                // On confirm, firstOrNull walks product.options in order. The first required group
                // with no entry, or with an empty map, is the one named in the message.
                Button(
                    onClick = {
                        // Validasi required group
                        val miss = product.options.firstOrNull { g ->
                            g.required && (picked.value[g.name]?.isEmpty() ?: true)
                        }
                        if (miss != null) {
                            // A short toast names the missing group, and the early return means
                            // onConfirm is not called.
                            Toast.makeText(
                                ctx,
                                "Pilih ${miss.name} terlebih dahulu",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Returns from this click lambda only. The sheet stays open and picked
                            // and qty are left as they are.
                            return@Button
                        }
                        // Build selection list + desc
                        val sels = mutableListOf<PosSelectionReq>()
                        val descParts = mutableListOf<String>()
                        product.options.forEach { g ->
                            val c = picked.value[g.name] ?: emptyMap()
                            // Each picked entry becomes one PosSelectionReq holding the group,
                            // choice and count. Groups follow the product.options order, and keys
                            // in picked that match no current group are skipped.
                            c.forEach { (cn, cq) ->
                                sels += PosSelectionReq(g.name, cn, cq)
                                // Counts above 1 get a suffix. Keju at 2 and Saus at 1 give "Keju
                                // (2x), Saus" after the join. When nothing is picked, the
                                // description is an empty string.
                                descParts += if (cq > 1) "$cn (${cq}x)" else cn
                            }
                        }
                        onConfirm(qty.value, sels, descParts.joinToString(", "), unitPrice)
                    },
                    modifier = Modifier.weight(1f).height(48.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PosInk,
                        contentColor = Color.White
                    )
                ) {
                    // The label shows unitPrice times qty, so 15000 with qty 3 formats 45000.
                    // unitPrice comes from the constructor and is not recomputed from picked in
                    // this class.
                    Text(
                        "Tambah · ${formatRp(unitPrice * qty.value)}",
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }
    }
}
