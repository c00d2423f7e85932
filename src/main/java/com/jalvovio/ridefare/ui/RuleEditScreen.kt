/*
 * Edits one rule of one template, found by ids in the viewModel's template list on every
 * composition. The name and the six numbers are copied once into local text state and edited
 * freely. They are written back only when Save builds a copy of the rule for viewModel.updateRule;
 * Cancel and back drop the edits. A field that does not parse keeps the rule's old value rather
 * than blocking the save.
 */
package com.jalvovio.ridefare.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import com.jalvovio.ridefare.viewmodel.FareViewModel

// 编辑模板中的一条时段规则
@Composable
fun RuleEditScreen(templateId: String, ruleId: String, viewModel: FareViewModel, onBackClick: () -> Unit) {
    val templates by viewModel.templates.collectAsState()
    // Null when the template, or the rule within it, no longer exists.
    val rule = templates.find { it.id == templateId }?.rules?.find { it.id == ruleId }

    // A rule that is gone makes the screen leave, as TemplateEditScreen does for its template.
    if (rule == null) {
        // The exit runs once as an effect after composition, not as a screen change during
        // composition. Returning skips the form, which needs a non-null rule.
        LaunchedEffect(Unit) { onBackClick() }
        return
    }

    // remember has no key, so the fields hold what the rule had on arrival and do not refresh if
    // the rule changes while this screen is open.
    var name by remember { mutableStateOf(rule.name) }
    // The six numbers in FareRule's order, kept as typed.
    val labels = listOf(
        R.string.base_fare_yuan, R.string.base_distance_km, R.string.unit_price_km,
        R.string.threshold_km, R.string.surcharge_km, R.string.cap_amount_yuan
    )
    // The values are kept as text rather than Double, so partial input such as "4." stays in the
    // field; a value of 22.0 starts as "22.0".
    val numbers = remember {
        listOf(
            rule.baseFare, rule.baseDistance, rule.unitPrice,
            rule.longDistanceThreshold, rule.longDistanceSurcharge, rule.longDistanceCap
        ).map { mutableStateOf(it.toString()) }
    }

    // A number that does not parse keeps the rule's value.
    fun number(index: Int, old: Double) = numbers[index].value.toDoubleOrNull() ?: old

    Scaffold(
        topBar = { TopAppBar(title = { Text(stringResource(R.string.edit_rule)) }) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.rule_name)) },
                modifier = Modifier.fillMaxWidth()
            )
            // labels, numbers and the indexes in the save below must keep the same order, or a
            // value lands in the wrong field.
            labels.forEachIndexed { index, label ->
                OutlinedTextField(
                    value = numbers[index].value,
                    onValueChange = { numbers[index].value = it },
                    label = { Text(stringResource(label)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBackClick) { Text(stringResource(R.string.cancel)) }
                // Saving before leaving means the template editor already shows the new values,
                // and copy keeps the rule's id. Example: base fare typed as 30 and unit price
                // typed as text that does not parse give baseFare 30.0 and the old unitPrice of
                // 4.5.
                Button(onClick = {
                    viewModel.updateRule(
                        templateId,
                        rule.copy(
                            name = name,
                            baseFare = number(0, rule.baseFare),
                            baseDistance = number(1, rule.baseDistance),
                            unitPrice = number(2, rule.unitPrice),
                            longDistanceThreshold = number(3, rule.longDistanceThreshold),
                            longDistanceSurcharge = number(4, rule.longDistanceSurcharge),
                            longDistanceCap = number(5, rule.longDistanceCap)
                        )
                    )
                    onBackClick()
                }) { Text(stringResource(R.string.save)) }
            }
        }
    }
}
