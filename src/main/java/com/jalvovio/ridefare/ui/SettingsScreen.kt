/*
 * Lists the templates for choosing, editing and deleting, adds new ones by name, and starts the
 * update check and download. Every change goes through FareViewModel; the only local state is the
 * name being typed. The update dialog depends only on updateInfo. It appears when updateInfo is
 * non-null, and its confirm button passes that same info to startDownload. Tapping outside, back
 * and Cancel all call dismissUpdate.
 */
package com.jalvovio.ridefare.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.jalvovio.ridefare.R
import com.jalvovio.ridefare.viewmodel.FareViewModel

// 设置页：选择、编辑、删除、添加模板，以及检查更新
@Composable
fun SettingsScreen(viewModel: FareViewModel, onBackClick: () -> Unit, onEditClick: (String) -> Unit) {
    val templates by viewModel.templates.collectAsState()
    val selectedTemplateId by viewModel.selectedTemplateId.collectAsState()
    val updateInfo by viewModel.updateInfo.collectAsState()
    val isDownloading by viewModel.isDownloading.collectAsState()
    var newName by remember { mutableStateOf("") }

    // Placed outside the Scaffold so it overlays the screen. Nothing here hides it; it closes only
    // when the viewModel clears updateInfo.
    updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdate() },
            title = { Text(stringResource(R.string.update_available_title)) },
            text = { Text(stringResource(R.string.update_available_message, info.versionName, info.updateLog)) },
            confirmButton = {
                TextButton(onClick = { viewModel.startDownload(info) }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.dismissUpdate() }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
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
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Tapping a card anywhere except its buttons selects that template for the fare
            // screen.
            items(templates) { template ->
                Card(modifier = Modifier.fillMaxWidth().clickable { viewModel.selectTemplate(template.id) }) {
                    Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(template.name, modifier = Modifier.weight(1f))
                        // Only the card whose id equals selectedTemplateId is marked; if none
                        // matches, no card shows the mark.
                        if (template.id == selectedTemplateId) Text(stringResource(R.string.selected))
                        // The label is literal text, and the tests find the button by it.
                        TextButton(onClick = { onEditClick(template.id) }) { Text("编辑") }
                        // Any rules about the last template and the selection are applied beyond
                        // this call. As the tests show, the last template is kept, and deleting
                        // the selected template marks a remaining one.
                        TextButton(onClick = { viewModel.deleteTemplate(template.id) }) {
                            Text(stringResource(R.string.delete))
                        }
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    label = { Text(stringResource(R.string.template_name)) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                // The name goes to addTemplate with no check here, and the field is cleared right
                // after. The new template ends the list, which the tests rely on.
                Button(onClick = {
                    viewModel.addTemplate(newName)
                    newName = ""
                }) { Text(stringResource(R.string.add_template)) }
            }
            item {
                // The answer comes later from another thread. A newer release sets updateInfo and
                // opens the dialog; otherwise a toast reports the current version.
                Button(onClick = { viewModel.checkForUpdates() }) { Text(stringResource(R.string.check_update)) }
            }
            // Last item while a download runs; it goes away once the viewModel clears the flag
            // after the download completes.
            if (isDownloading) {
                item { Text(stringResource(R.string.downloading_update)) }
            }
        }
    }
}
