/*
 * Drives MainActivity under Robolectric with the Compose test APIs. The tests cover fare
 * estimates, a template choice kept across a restart, adding and deleting templates, template
 * edits with the gap warning, and rule edits. Each test launches its own activity and, where the
 * UI is slow to reach, sets up state through the activity's FareViewModel. Expected totals use the
 * default day rule: 22 covers the first 5 km, then 4.5 per km. 12.3 km is billed as 13 km, so the
 * total is 22 + 8 × 4.5 = 58.
 */
package com.jalvovio.ridefare

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalvovio.ridefare.viewmodel.FareViewModel
import java.util.Calendar
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric gives each test a new Application, but lifecycle keeps the first test's in a static factory that
// would hand it to this test's FareViewModel: forget it, as a new process would.
fun launchMainActivity(): ActivityScenario<MainActivity> {
    // This reflects on a private field, so a lifecycle release that renames the field makes this
    // line throw.
    AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Formats a string resource the way stringResource does, so expected texts match the screen,
 * number formats included.
 */
fun text(id: Int, vararg args: Any): String =
    ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start(): FareViewModel {
        scenario = launchMainActivity()
        lateinit var viewModel: FareViewModel
        // onActivity runs before it returns, so viewModel is set. The provider returns the same
        // instance that viewModel() gave the screens.
        scenario.onActivity { viewModel = ViewModelProvider(it)[FareViewModel::class.java] }
        return viewModel
    }

    @After
    fun close() = scenario.close()

    private fun node(text: String) = composeRule.onNodeWithText(text)

    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))

    private fun assertNoTotal() = composeRule.onNode(hasText("预估总价", substring = true)).assertDoesNotExist()

    // Picks the day rule first so the result does not depend on the clock.
    private fun estimateDayRule(distance: String) {
        node("07:00-19:59").performClick()
        field(text(R.string.distance_km)).performTextReplacement(distance)
    }

    private fun systemBack() {
        // Settles pending clicks and recomposition first, so the BackHandler registered is the one
        // for the screen now shown.
        composeRule.waitForIdle()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    @Test
    fun startShowsTheFareScreenWithTheDefaultTemplate() {
        start()
        node("默认模板").assertExists()
        field(text(R.string.distance_km)).assertExists()
        node("20:00-23:59").assertExists()
    }

    @Test
    fun estimateShowsTotalAndPartsWithTheTemplatesDiscount() {
        val viewModel = start()
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // The rule selected at start is the one whose span holds the current hour.
        node(if (hour in 7..19) "07:00-19:59" else if (hour in 20..23) "20:00-23:59" else "00:00-06:59")
            .assertIsSelected()
        assertNoTotal()

        estimateDayRule("12.3")
        // Of the 13 billed km, 8 lie past the 5 km base, and 8 × 4.5 = 36. 13 km is under the 30
        // km threshold, so there is no surcharge.
        node(text(R.string.total_estimate, 58.0)).assertExists()
        node("计费里程: 13 公里").assertExists()
        node(text(R.string.distance_cost, 36.0)).assertExists()
        node(text(R.string.long_distance_surcharge, 0.0)).assertExists()

        // Sets the factor through the viewModel, then turns the switch on: 58 × 0.8 = 46.4.
        viewModel.updateTemplateDiscount(viewModel.selectedTemplateId.value, 0.8)
        composeRule.onNode(isToggleable()).performClick()
        node(text(R.string.total_estimate, 46.4)).assertExists()
        node(text(R.string.discount_applied, 80)).assertExists()

        field(text(R.string.distance_km)).performTextReplacement(" ")
        assertNoTotal()
    }

    @Test
    fun chosenTemplateIsUsedAndKeptAcrossRestarts() {
        val viewModel = start()
        viewModel.addTemplate("经济型")
        val template = viewModel.templates.value.last()
        // The new template's first rule is the day rule, as the later chip click shows; a base
        // fare of 30 gives 30 + 36 = 66.
        viewModel.updateRule(template.id, template.rules[0].copy(baseFare = 30.0))

        node(text(R.string.settings)).performClick()
        node("经济型").performClick()
        node(text(R.string.selected)).assertExists()
        systemBack()
        estimateDayRule("12.3")
        node(text(R.string.total_estimate, 66.0)).assertExists()

        // A new scenario means a new activity and viewModel, so the template name and total must
        // come from stored data.
        scenario.close()
        start()
        node("经济型").assertExists()
        estimateDayRule("12.3")
        node(text(R.string.total_estimate, 66.0)).assertExists()
    }

    @Test
    fun addAndDeleteTemplatesKeepingTheLastOne() {
        start()
        node(text(R.string.settings)).performClick()
        field(text(R.string.template_name)).performTextInput("经济型")
        node(text(R.string.add_template)).performClick()
        node("经济型").assertExists()

        // The first delete removes the default template, and the selection mark moves to the only
        // template left; deleting that one is refused.
        composeRule.onAllNodesWithText(text(R.string.delete))[0].performClick()
        node("默认模板").assertDoesNotExist()
        node(text(R.string.selected)).assertExists()
        node(text(R.string.delete)).performClick()
        node("经济型").assertExists()

        systemBack()
        node("经济型").assertExists()
        node("00:00-06:59").assertExists()
    }

    @Test
    fun editTemplateRenamesSetsTheDiscountAndWarnsOnGaps() {
        val viewModel = start()
        node(text(R.string.settings)).performClick()
        node("编辑").performClick()
        field("模板名称").performTextReplacement("日间模板")
        composeRule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.9f) }
        node(text(R.string.discount_factor, 90)).assertExists()
        // The one clickable node with no text is the editor's icon button; afterwards the settings
        // list shows the new name.
        composeRule.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        node("日间模板").assertExists()

        val template = viewModel.templates.value.single()
        // Moving the day rule's start to 08:00 leaves an hour uncovered, so system back from the
        // editor asks first: 继续编辑 stays, and 确认 leaves to settings.
        viewModel.updateRule(template.id, template.rules[0].copy(name = "08:00-19:59"))
        node("编辑").performClick()
        systemBack()
        node("继续编辑").performClick()
        node("时段规则").assertExists()
        systemBack()
        node("确认").performClick()
        node(text(R.string.check_update)).assertExists()
    }

    @Test
    fun editedRuleShowsInTheTemplateAndTheEstimate() {
        start()
        node(text(R.string.settings)).performClick()
        node("编辑").performClick()
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("07:00-19:59"))
        node("07:00-19:59").performClick()
        field(text(R.string.base_fare_yuan)).performTextReplacement("30")
        // Text that does not parse leaves the unit price at 4.5.
        field(text(R.string.unit_price_km)).performTextReplacement("四块五")
        node(text(R.string.save)).performScrollTo().performClick()
        node("30.0元 (5.0km) + 4.5元/km").assertExists()
        // Save has already returned to the template editor, so two backs reach settings and then
        // the fare screen, where 30 + 36 = 66.
        systemBack()
        systemBack()
        estimateDayRule("12.3")
        node(text(R.string.total_estimate, 66.0)).assertExists()
    }
}
