/*
 * Renders one choice inside a product option group: its name, an optional surcharge and either a
 * quantity stepper or a selected/unselected icon. The stepper edits picked, keyed by group name
 * then choice name to a count. It copies both map levels and assigns a new outer map to
 * picked.value, so earlier maps stay unchanged. isOn and curQty come from the caller.
 */
package id.ralmelin.admin.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import id.ralmelin.admin.data.ProductOptionChoiceDto
import id.ralmelin.admin.data.ProductOptionGroupDto
import id.ralmelin.admin.data.formatRp
import id.ralmelin.admin.ui.theme.RalmelinColors

import kotlin.ranges.coerceAtMost

@Composable
internal fun ProductOptionChoiceRow(
    g: ProductOptionGroupDto,
    isOn: Boolean,
    c: ProductOptionChoiceDto,
    curQty: Int,
    picked: MutableState<Map<String, Map<String, Int>>>,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                c.name,
                color = PosInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // The surcharge line appears only for a positive price; zero or negative prices show
            // nothing.
            if (c.price > 0L) {
                Text(
                    "+${formatRp(c.price)}",
                    color = PosPop, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // The stepper appears only when the group allows quantities and this choice is on; in
        // every other case an icon reflects isOn.
        if (g.qty && isOn) {
            // qty-aware: [-] n [+]
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("-", modifier = Modifier
                    .clickable {
                        // The count floors at 0, and reaching 0 removes the choice key instead of
                        // storing 0. For example, curQty 1 gives newQ 0, so the key is removed.
                        // The group's inner map is kept even when it ends up empty.
                        val newQ = (curQty - 1).coerceAtLeast(0)
                        val newMap = picked.value.toMutableMap()
                        // A missing group starts from an empty map, so the first change in a group
                        // creates its entry.
                        val gm = (newMap[g.name] ?: emptyMap()).toMutableMap()
                        if (newQ <= 0) gm.remove(c.name) else gm[c.name] = newQ
                        newMap[g.name] = gm
                        picked.value = newMap
                    }
                    .padding(horizontal = 4.dp),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("$curQty", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("+", modifier = Modifier
                    .clickable {
                        // The count is capped at 20, so at curQty 20 the press writes 20 again.
                        // Both buttons start from the curQty passed in, not from picked.value.
                        val newQ = (curQty + 1).coerceAtMost(20)
                        val newMap = picked.value.toMutableMap()
                        val gm = (newMap[g.name] ?: emptyMap()).toMutableMap()
                        gm[c.name] = newQ
                        newMap[g.name] = gm
                        picked.value = newMap
                    }
                    .padding(horizontal = 4.dp),
                    fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // This icon only displays state and has no click handler or content description.
            Icon(
                if (isOn) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                null, modifier = Modifier.size(18.dp),
                tint = if (isOn) PosPop else RalmelinColors.Slate400
            )
        }
    }
}
