/*
 * Hosts every screen in one activity and switches among them with a remembered Screen value
 * instead of a navigation library. One activity-scoped FareViewModel is passed to every screen, so
 * whatever an editor saves shows on the fare screen at once. Screens move only through the
 * callbacks given here. Back leads RuleEdit to TemplateEdit of the same template, TemplateEdit to
 * Settings and Settings to Fare. Fare installs no BackHandler, so system back there gets the
 * activity's default handling.
 */
package com.jalvovio.ridefare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

import com.jalvovio.ridefare.ui.FareScreen
import com.jalvovio.ridefare.ui.RuleEditScreen
import com.jalvovio.ridefare.ui.SettingsScreen
import com.jalvovio.ridefare.ui.TemplateEditScreen
import com.jalvovio.ridefare.viewmodel.FareViewModel

// 当前显示的页面（不使用导航库）
private sealed interface Screen {
    object Fare : Screen
    object Settings : Screen
    /**
     * Screens carry ids rather than objects, so each one reads the current template or rule from
     * the viewModel and sees later changes.
     */
    data class TemplateEdit(val templateId: String) : Screen
    data class RuleEdit(val templateId: String, val ruleId: String) : Screen
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val viewModel: FareViewModel = viewModel()
                // Plain remember does not outlive activity recreation, so a rotation returns to
                // Fare while the viewModel keeps its data.
                var screen by remember { mutableStateOf<Screen>(Screen.Fare) }

                when (val current = screen) {
                    Screen.Fare -> FareScreen(viewModel, onSettingsClick = { screen = Screen.Settings })
                    Screen.Settings -> {
                        BackHandler { screen = Screen.Fare }
                        SettingsScreen(
                            viewModel,
                            onBackClick = { screen = Screen.Fare },
                            onEditClick = { screen = Screen.TemplateEdit(it) }
                        )
                    }
                    // TemplateEditScreen handles the system back itself.
                    is Screen.TemplateEdit -> TemplateEditScreen(
                        current.templateId,
                        viewModel,
                        onBackClick = { screen = Screen.Settings },
                        onRuleClick = { screen = Screen.RuleEdit(current.templateId, it) }
                    )
                    is Screen.RuleEdit -> {
                        // One lambda serves system back, the screen's own back and its exit when
                        // the rule is gone, so all three reach the same template editor.
                        val back = { screen = Screen.TemplateEdit(current.templateId) }
                        BackHandler(onBack = back)
                        RuleEditScreen(current.templateId, current.ruleId, viewModel, onBackClick = back)
                    }
                }
            }
        }
    }
}
