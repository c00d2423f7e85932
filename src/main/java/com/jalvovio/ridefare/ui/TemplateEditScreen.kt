/*
 * Shows an editing screen for one fare template, found by id in the view model's template list,
 * where the user can rename it, set its discount with a slider and open its time-slot rules. Each
 * edit goes straight to the view model, and the screen reads the template again from the collected
 * state on every recomposition. Both the system back gesture and the toolbar arrow go through
 * handleBack. It checks that the rules' "HH:mm-HH:mm" names cover all 1440 minutes of the day, and
 * if they don't, it asks for confirmation before calling onBackClick.
 */
package com.jalvovio.ridefare.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalvovio.ridefare.R
import com.jalvovio.ridefare.data.FareRule
import com.jalvovio.ridefare.data.FareTemplate
import com.jalvovio.ridefare.viewmodel.FareViewModel
import kotlin.math.roundToInt

@Composable
fun TemplateEditScreen(
    templateId: String,
    viewModel: FareViewModel,
    onBackClick: () -> Unit,
    onRuleClick: (String) -> Unit
) {
    // The screen recomposes whenever the view model emits a new template list, so edits made here
    // show up right after the view model updates it.
    val templates by viewModel.templates.collectAsState()
    val template = templates.find { it.id == templateId }
    var showCoverageWarning by remember { mutableStateOf(false) }

    if (template == null) {
        // Navigation runs once from an effect rather than during composition, and the early return
        // means nothing is drawn for a missing template.
        LaunchedEffect(Unit) { onBackClick() }
        return
    }

    // Rule names are time ranges "HH:mm-HH:mm"; every minute of the day must be covered by some rule.
    fun isCoverageComplete(rules: List<FareRule>): Boolean {
        if (rules.isEmpty()) return false

        // Holds one flag per minute of the day, indexed as hour * 60 + minute.
        val covered = BooleanArray(1440) { false }
        for (rule in rules) {
            // A name contributes nothing unless it has exactly one "-" and each side has exactly
            // one ":".
            val parts = rule.name.split("-")
            if (parts.size == 2) {
                val startStr = parts[0].split(":")
                val endStr = parts[1].split(":")
                if (startStr.size == 2 && endStr.size == 2) {
                    // Non-numeric hour or minute fields count as 0, so "ab:30" parses as minute
                    // 30.
                    val s = (startStr[0].toIntOrNull() ?: 0) * 60 + (startStr[1].toIntOrNull() ?: 0)
                    val e = (endStr[0].toIntOrNull() ?: 0) * 60 + (endStr[1].toIntOrNull() ?: 0)
                    // Both ends are inclusive, so "08:00-09:00" marks minutes 480 through 540. An
                    // end of "24:00" gives 1440, which the bound check drops.
                    if (s <= e) {
                        for (i in s..e) {
                            if (i < 1440) covered[i] = true
                        }
                    } else {
                        // Range wraps past midnight
                        for (i in s until 1440) covered[i] = true
                        // For "22:00-06:00", s = 1320 and e = 360, so minutes 1320–1439 and 0–360
                        // are marked.
                        for (i in 0..e) {
                            if (i < 1440) covered[i] = true
                        }
                    }
                }
            }
        }
        // A single unmarked minute anywhere in the day makes coverage incomplete.
        for (i in 0 until 1440) {
            if (!covered[i]) return false
        }
        return true
    }

    // The back gesture and the toolbar arrow both use this, so each exit path runs the same
    // coverage check.
    fun handleBack() {
        if (isCoverageComplete(template.rules)) {
            onBackClick()
        } else {
            showCoverageWarning = true
        }
    }

    // Intercepts the system back action while this screen is composed, so back cannot skip the
    // coverage check.
    BackHandler {
        handleBack()
    }

    // Confirming clears the flag and leaves anyway. Dismissing or choosing to keep editing only
    // hides the dialog.
    if (showCoverageWarning) {
        AlertDialog(
            onDismissRequest = { showCoverageWarning = false },
            title = { Text("时间段不完整") },
            text = { Text("非全天计费模板必须覆盖 00:00 - 24:00 的所有时间段（或使用全天模板）。仍要退出吗？") },
            confirmButton = {
                TextButton(onClick = {
                    showCoverageWarning = false
                    onBackClick()
                }) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { showCoverageWarning = false }) { Text("继续编辑") }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(template.name) },
                navigationIcon = {
                    IconButton(onClick = { handleBack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                }
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Text("基本信息", style = MaterialTheme.typography.titleMedium)
            }
            item {
                OutlinedTextField(
                    value = template.name,
                    onValueChange = { viewModel.updateTemplateName(templateId, it) },
                    label = { Text("模板名称") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                Spacer(modifier = Modifier.height(8.dp))
                // Shows the discount as a whole percent, for example 1.25 shows as 125.
                Text(stringResource(R.string.discount_factor, (template.discount * 100).toInt()))
                Slider(
                    value = template.discount.toFloat(),
                    onValueChange = { viewModel.updateTemplateDiscount(templateId, (it * 100).roundToInt() / 100.0) },
                    valueRange = 0.1f..2.0f,
                    steps = 189
                )
            }
            item {
                Text("时段规则", style = MaterialTheme.typography.titleMedium)
            }
            
            // Draws one card per rule in list order. Tapping a card passes that rule's id up to
            // the caller.
            items(template.rules) { rule ->
                RuleListItem(rule = rule, onClick = { onRuleClick(rule.id) })
            }
        }
    }
}

/**
 * Shows one rule as a clickable card with its name and a pricing line: the base fare covering the
 * base distance, plus the price per km.
 */
@Composable
fun RuleListItem(rule: FareRule, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(rule.name, style = MaterialTheme.typography.titleMedium)
            Text(
                "${rule.baseFare}元 (${rule.baseDistance}km) + ${rule.unitPrice}元/km",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
