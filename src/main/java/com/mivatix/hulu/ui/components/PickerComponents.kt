/*
 * Shows a two-pane cascading picker sheet and a preference summary card, and provides helpers that
 * map a set of selected ids onto PickerNode trees. CascadePickerSheet keeps its own copy of the
 * selection. The left pane lists top-level nodes, and the right pane lists the options that
 * buildCascadeOptions makes for the active parent. Each tap goes through
 * toggleCascadeOptionSelection, and the set reaches the caller only through onSave, so dismissing
 * drops any edits. The tree helpers walk nodes depth-first in list order, parents before children,
 * and return results in first-found order.
 */
package com.mivatix.hulu.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivatix.hulu.ui.app.AppCopy
import com.mivatix.hulu.ui.app.PickerNode
import com.mivatix.hulu.ui.theme.AppTheme
import com.mivatix.hulu.ui.theme.brandOrange
import com.mivatix.hulu.ui.theme.brandOrangeSoft

/**
 * Two-level picker for a list of top-level nodes. Taps change only local state until Save passes
 * the whole id set to onSave. With singleSelect the set holds at most one id. Otherwise a parent
 * id and that parent's descendant ids are kept apart by the toggle rules. The
 * showParentAsAllOption, parentAllOptionLabel and parentIdsWithoutAllOption settings decide
 * whether a parent gets its own "all" row.
 */
@Composable
fun CascadePickerSheet(
    copy: AppCopy,
    title: String,
    nodes: List<PickerNode>,
    selectedIds: Set<String>,
    isLoading: Boolean,
    showParentSelectionCount: Boolean = false,
    showParentAsAllOption: Boolean = false,
    parentAllOptionLabel: String = "",
    parentIdsWithoutAllOption: Set<String> = emptySet(),
    singleSelect: Boolean = false,
    showResetButton: Boolean = true,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    val colors = AppTheme.colors
    // Keyed on selectedIds, so passing a set with different contents throws away local edits.
    // Remember keys compare with equals, so a new set with the same ids keeps the edits.
    var localSelection by remember(selectedIds) { mutableStateOf(selectedIds) }
    // Opens on the first top-level node that is selected itself or has a selected direct child,
    // otherwise on the first node. It is null only for an empty list. Grandchildren are not
    // checked. It is keyed on the incoming selectedIds, not localSelection, so taps inside the
    // sheet never move the active parent.
    var activeParentId by remember(nodes, selectedIds) {
        mutableStateOf(
            nodes.firstOrNull { parent ->
                selectedIds.contains(parent.id) || parent.children.any { child -> selectedIds.contains(child.id) }
            }?.id ?: nodes.firstOrNull()?.id
        )
    }
    val configuration = LocalConfiguration.current
    // Both heights scale with the screen but have floors. On a 700dp-tall screen the sheet is
    // max(616, 680) = 680dp and the body is max(420, 420) = 420dp.
    val sheetHeight = (configuration.screenHeightDp.dp * 0.88f).coerceAtLeast(680.dp)
    val bodyHeight = (configuration.screenHeightDp.dp * 0.6f).coerceAtLeast(420.dp)
    // Falls back to the first node when activeParentId matches nothing, so the highlight and the
    // options always come from this resolved node.
    val parent = nodes.firstOrNull { it.id == activeParentId } ?: nodes.firstOrNull()
    // Rebuilt only when the active parent or one of the "all" option settings changes, not on
    // selection changes.
    val options = remember(parent, showParentAsAllOption, parentAllOptionLabel, parentIdsWithoutAllOption) {
        buildCascadeOptions(
            parent = parent,
            showParentAsAllOption = showParentAsAllOption,
            parentAllOptionLabel = parentAllOptionLabel,
            parentIdsWithoutAllOption = parentIdsWithoutAllOption,
        )
    }
    // Chips are recomputed from the whole tree after every local change. Selected ids that match
    // no node in the tree produce no chip.
    val selectedNodes = remember(nodes, localSelection) { collectSelectedPickerNodes(nodes, localSelection) }

    AppModalSheet(
        onDismiss = onDismiss,
        maxHeight = sheetHeight,
    ) {
        AppSheetHeader(
            title = title,
            onClose = onDismiss,
        )
        // Loading takes precedence over empty, so an empty list during loading still shows the
        // loading text.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bodyHeight),
                contentAlignment = Alignment.Center,
            ) {
                Text(copy.pickerLoading, color = colors.textTertiary)
            }
        } else if (nodes.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bodyHeight),
                contentAlignment = Alignment.Center,
            ) {
                Text(copy.pickerEmpty, color = colors.textTertiary)
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(bodyHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Fixed 120dp column of top-level nodes. Tapping a row only changes which parent's
                // options appear on the right, never the selection.
                Column(
                    modifier = Modifier
                        .width(120.dp)
                        .fillMaxHeight()
                        .background(colors.backgroundGrouped),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxHeight(),
                    ) {
                        items(nodes.size) { index ->
                            val item = nodes[index]
                            // Compares against the resolved parent rather than activeParentId, so
                            // the fallback first node is highlighted when the id is stale.
                            val selected = item.id == parent?.id
                            // Badge value from directSelectedCount. A selected parent shows 1,
                            // otherwise the count of its selected direct children, for example 2
                            // when two children are picked.
                            val count = remember(item, localSelection) { directSelectedCount(item, localSelection) }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(if (selected) colors.surface else Color.Transparent)
                                    .clickable { activeParentId = item.id },
                            ) {
                                // A narrow orange bar pinned to the start edge marks the active
                                // parent.
                                if (selected) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .width(3.dp)
                                            .height(16.dp)
                                            .background(
                                                brandOrange,
                                                RoundedCornerShape(topEnd = 2.dp, bottomEnd = 2.dp),
                                            ),
                                    )
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 12.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = item.label,
                                        modifier = Modifier.weight(1f),
                                        color = if (selected) brandOrange else colors.textSecondary,
                                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The badge appears only when the caller turns it on and the
                                    // parent has at least one counted selection.
                                    if (showParentSelectionCount && count > 0) {
                                        Spacer(modifier = Modifier.width(3.dp))
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(999.dp))
                                                .background(if (selected) brandOrange else colors.warmSurfaceStrong)
                                                .padding(horizontal = 4.dp, vertical = 1.dp),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // Uses labelSmall at 90% of its font size, so a 11sp
                                            // style renders at 9.9sp.
                                            val parentSelectionCountStyle = MaterialTheme.typography.labelSmall
                                            Text(
                                                text = count.toString(),
                                                color = if (selected) Color.White else brandOrange,
                                                fontWeight = FontWeight.SemiBold,
                                                style = parentSelectionCountStyle.copy(
                                                    fontSize = parentSelectionCountStyle.fontSize * 0.9f
                                                ),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .background(colors.surface),
                ) {
                    if (options.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(copy.pickerEmpty, color = colors.textTertiary)
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxHeight(),
                        ) {
                            items(options.size) { index ->
                                val option = options[index]
                                // The "all" row checks the active parent's own id. Child rows
                                // check their own ids, so a selected parent does not tick its
                                // children.
                                val selected = if (option.representsParentSelection) {
                                    parent?.id?.let(localSelection::contains) == true
                                } else {
                                    localSelection.contains(option.id)
                                }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // Replaces the whole local set with the result of the
                                            // toggle rules. The parent is passed along so
                                            // selecting a child can drop the parent id.
                                            localSelection = toggleCascadeOptionSelection(
                                                selectedIds = localSelection,
                                                activeParent = parent,
                                                option = option,
                                                singleSelect = singleSelect,
                                            )
                                        }
                                        .padding(horizontal = 16.dp, vertical = 14.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = option.label,
                                        modifier = Modifier.weight(1f),
                                        color = if (selected) brandOrange else colors.textPrimary,
                                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    Box(
                                        modifier = Modifier
                                            .size(16.dp)
                                            .clip(CircleShape)
                                            .background(if (selected) brandOrange else Color.Transparent),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        if (selected) {
                                            Icon(
                                                imageVector = Icons.Outlined.Check,
                                                contentDescription = null,
                                                modifier = Modifier.size(10.dp),
                                                tint = Color.White,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Chips are hidden while loading or when there are no nodes, even if stale ids remain in
        // the local set.
        if (selectedNodes.isNotEmpty() && !isLoading && nodes.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .border(width = 0.5.dp, color = colors.border)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chips follow tree order, not the order in which items were tapped.
                    selectedNodes.forEach { node ->
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(colors.surface)
                                .border(0.5.dp, brandOrange, RoundedCornerShape(999.dp))
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = node.label,
                                color = brandOrange,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Text(
                                text = "×",
                                color = brandOrange,
                                modifier = Modifier.clickable {
                                    // Removing a chip drops only that node's id. It leaves any
                                    // selected descendants or parents alone and ignores
                                    // singleSelect.
                                    localSelection = localSelection - node.id
                                },
                            )
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reset only empties the local set. The caller learns nothing until Save is pressed,
            // and dismissing restores the earlier selection.
            if (showResetButton) {
                Button(
                    onClick = { localSelection = emptySet() },
                    modifier = Modifier.height(44.dp),
                    enabled = !isLoading && nodes.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.surface, contentColor = colors.textSecondary),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
                    border = BorderStroke(0.5.dp, colors.border),
                ) {
                    Text(copy.pickerReset)
                }
            }
            // In single-select mode Save stays disabled until an id is chosen. In multi-select an
            // empty set can be saved. Save takes the remaining width next to Reset, or the full
            // row when Reset is hidden.
            Button(
                onClick = { onSave(localSelection) },
                modifier = Modifier
                    .then(if (showResetButton) Modifier.weight(1f) else Modifier.fillMaxWidth())
                    .height(44.dp),
                enabled = !isLoading && nodes.isNotEmpty() && (!singleSelect || localSelection.isNotEmpty()),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandOrange, contentColor = Color.White),
            ) {
                Text(copy.pickerConfirm)
            }
        }
    }
}

/**
 * Tappable card with a round icon, a title and a comma-joined summary of values.
 */
@Composable
fun PreferenceSummaryCard(
    title: String,
    values: List<String>,
    iconType: String,
    onClick: () -> Unit,
) {
    val colors = AppTheme.colors
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (colors.isDark) colors.warmSurface else brandOrangeSoft),
                contentAlignment = Alignment.Center,
            ) {
                // Only the exact string "city" picks the location icon. Any other iconType,
                // including an empty one, shows the work icon.
                Icon(
                    imageVector = if (iconType == "city") Icons.Outlined.LocationOn else Icons.Outlined.Work,
                    contentDescription = null,
                    tint = brandOrange,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The default separator gives "A, B" for listOf("A", "B"). An empty list joins to
                // "" and is shown as "-".
                val summary = values.joinToString()
                Text(
                    text = summary.ifBlank { "-" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Returns selected nodes from anywhere in the tree, in pre-order. Selected ids with no matching
 * node are skipped. If two nodes share an id, the first one reached is kept. For roots A(children
 * a1, a2) and B with selection {a2, B}, the result is [a2, B].
 */
fun collectSelectedPickerNodes(
    nodes: List<PickerNode>,
    selectedIds: Set<String>,
): List<PickerNode> {
    val result = linkedMapOf<String, PickerNode>()

    fun visit(node: PickerNode) {
        if (node.id in selectedIds) {
            result.putIfAbsent(node.id, node)
        }
        node.children.forEach(::visit)
    }

    nodes.forEach(::visit)
    return result.values.toList()
}

/**
 * Makes the right-pane rows for the active parent. A null parent gives no rows. A parent without
 * children becomes a single ordinary row with its own id. Otherwise the rows are an optional "all"
 * row followed by the direct children only, so grandchildren never appear as rows.
 */
private fun buildCascadeOptions(
    parent: PickerNode?,
    showParentAsAllOption: Boolean,
    parentAllOptionLabel: String,
    parentIdsWithoutAllOption: Set<String>,
): List<CascadePickerOption> {
    parent ?: return emptyList()
    if (parent.children.isEmpty()) {
        return listOf(CascadePickerOption(id = parent.id, label = parent.label))
    }

    return buildList {
        // The "all" row needs the feature turned on and the parent not listed in
        // parentIdsWithoutAllOption. It reuses the parent's id and is flagged so the toggle treats
        // it as a parent selection.
        if (showParentAsAllOption && parent.id !in parentIdsWithoutAllOption) {
            add(
                CascadePickerOption(
                    id = parent.id,
                    label = parentAllOptionLabel.ifBlank { parent.label },
                    representsParentSelection = true,
                )
            )
        }
        addAll(parent.children.map { child ->
            CascadePickerOption(id = child.id, label = child.label)
        })
    }
}

/**
 * 选中父级“全部”时移除其所有后代；选中子项时移除父级本身。
 */
private fun toggleCascadeOptionSelection(
    selectedIds: Set<String>,
    activeParent: PickerNode?,
    option: CascadePickerOption,
    singleSelect: Boolean,
): Set<String> {
    // With no active parent the selection is returned unchanged.
    activeParent ?: return selectedIds
    // Single-select ignores the parent and child rules. Tapping the chosen id clears the set, and
    // tapping any other id replaces the set, even across parents. For example, {a1} becomes {b2}.
    if (singleSelect) {
        return if (option.id in selectedIds) emptySet() else setOf(option.id)
    }
    // Selecting "all" removes the parent and every descendant at any depth, then adds the parent
    // id, so {a1, a2, b1} becomes {b1, A}. Tapping "all" again removes only A.
    return if (option.representsParentSelection) {
        if (activeParent.id in selectedIds) {
            selectedIds - activeParent.id
        } else {
            selectedIds - activeParent.id - descendantIds(activeParent) + activeParent.id
        }
    } else {
        // Deselecting a child removes just its id. Selecting a child removes the parent id and
        // adds the child, so {A} becomes {a1}. For a childless parent, option.id is the parent id,
        // so it is simply added or removed.
        if (option.id in selectedIds) {
            selectedIds - option.id
        } else {
            selectedIds - activeParent.id + option.id
        }
    }
}

/**
 * A leaf counts 1 when selected, otherwise 0. A selected parent counts 1 whatever its children
 * hold. Otherwise the count is the number of selected direct children, with grandchildren ignored.
 * For A(a1, a2, a3) and {a1, a3}, the count is 2.
 */
private fun directSelectedCount(node: PickerNode, selectedIds: Set<String>): Int {
    if (node.children.isEmpty()) return if (node.id in selectedIds) 1 else 0
    if (node.id in selectedIds) return 1
    return node.children.count { it.id in selectedIds }
}

/**
 * Collects every id below the node, depth-first and excluding the node itself. The linked set
 * keeps ids in pre-order and drops duplicates.
 */
private fun descendantIds(node: PickerNode): Set<String> {
    val result = linkedSetOf<String>()
    node.children.forEach { child ->
        result += child.id
        result += descendantIds(child)
    }
    return result
}

/**
 * Labels of selected nodes in pre-order, with no limit on depth.
 */
fun resolvePickerNodeLabels(
    nodes: List<PickerNode>,
    selectedIds: Set<String>,
): List<String> {
    if (selectedIds.isEmpty()) return emptyList()
    // Deduplicates by label text, so two selected nodes both labelled "Central" produce one entry.
    val result = linkedSetOf<String>()
    fun visit(node: PickerNode) {
        if (node.id in selectedIds) result += node.label
        node.children.forEach(::visit)
    }
    nodes.forEach(::visit)
    return result.toList()
}

/**
 * 从级联树中解析已选节点对应的 Google Place id。
 * 多选时取最深层已绑定 [PickerNode.placeId] 的那一项。
 */
fun resolveGoogleAnchorPlaceId(
    nodes: List<PickerNode>,
    selectedIds: Set<String>,
): String? {
    // An empty selection returns null without walking the tree.
    if (selectedIds.isEmpty()) return null
    // Place ids are trimmed, and blank or null ones are skipped. Among the remaining selected
    // nodes the greatest depth wins. maxByOrNull keeps the first maximum, so ties go to the node
    // found first in pre-order. For a selected root with id "p1" at depth 0 and a selected
    // grandchild with a blank id, the result is "p1".
    return walkNodeDepths(nodes, 0)
        .asSequence()
        .filter { it.node.id in selectedIds }
        .mapNotNull { nd -> nd.node.placeId?.trim()?.takeIf { it.isNotEmpty() }?.let { nd.depth to it } }
        .maxByOrNull { it.first }
        ?.second
}

/**
 * Flattens the tree into pre-order pairs of node and depth, with the given list at the starting
 * depth. Each child list is one deeper.
 */
private fun walkNodeDepths(nodes: List<PickerNode>, depth: Int): List<NodeDepth> =
    nodes.flatMap { node ->
        listOf(NodeDepth(node, depth)) + walkNodeDepths(node.children, depth + 1)
    }
