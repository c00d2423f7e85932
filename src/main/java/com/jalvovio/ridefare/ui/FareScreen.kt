/*
 * Shows a fare estimate built only from FareViewModel's StateFlows: template, selected rule index,
 * distance text, discount switch and result. Every input goes back to the viewModel through
 * updateDistance, selectRule or toggleDiscount, and the viewModel recomputes fareResult. The
 * screen only formats what comes back. The top bar shows the template name and passes the settings
 * button to the caller.
 */
package com.jalvovio.ridefare.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalvovio.ridefare.R
import com.jalvovio.ridefare.viewmodel.FareViewModel

// 计价主页：输入里程，选择时段规则与折扣，查看费用明细
@Composable
fun FareScreen(viewModel: FareViewModel, onSettingsClick: () -> Unit) {
    // template can be null; the title is then empty and no rule chips are drawn.
    val template by viewModel.currentTemplate.collectAsState()
    val selectedRuleIndex by viewModel.selectedRuleIndex.collectAsState()
    val inputDistance by viewModel.inputDistance.collectAsState()
    val isDiscountEnabled by viewModel.isDiscountEnabled.collectAsState()
    val fareResult by viewModel.fareResult.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(template?.name ?: "") },
                actions = {
                    TextButton(onClick = onSettingsClick) { Text(stringResource(R.string.settings)) }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The field shows the viewModel's raw text, so anything typed stays visible even when
            // it does not parse to a distance.
            OutlinedTextField(
                value = inputDistance,
                onValueChange = { viewModel.updateDistance(it) },
                label = { Text(stringResource(R.string.distance_km)) },
                modifier = Modifier.fillMaxWidth()
            )
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Chips are matched by list position, not rule id: the chip whose index equals
                // selectedRuleIndex is selected, and a click passes that index on.
                template?.rules?.forEachIndexed { index, rule ->
                    FilterChip(
                        selected = index == selectedRuleIndex,
                        onClick = { viewModel.selectRule(index) },
                        label = { Text(rule.name) }
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.apply_rate), modifier = Modifier.weight(1f))
                // The new checked value is ignored and the viewModel flips its own flag, so the
                // switch always mirrors isDiscountEnabled.
                Switch(checked = isDiscountEnabled, onCheckedChange = { viewModel.toggleDiscount() })
            }
            // A blank distance gives no result, so nothing is shown.
            fareResult?.let { result ->
                Text(
                    stringResource(R.string.total_estimate, result.finalPrice),
                    style = MaterialTheme.typography.headlineSmall
                )
                // Billed distance is already rounded up (12.3 km gives 13.0), so toInt only drops
                // the fraction. The tests match this line as literal text, so rewording it breaks
                // them.
                Text("计费里程: ${result.distance.toInt()} 公里")
                Text(stringResource(R.string.base_fare, result.baseFare))
                Text(stringResource(R.string.distance_cost, result.distanceCost))
                Text(stringResource(R.string.long_distance_surcharge, result.longDistanceCost))
                if (isDiscountEnabled) {
                    // Shown only while the switch is on; a factor of 0.8 becomes 80.
                    Text(stringResource(R.string.discount_applied, (result.discount * 100).toInt()))
                }
            }
        }
    }
}
