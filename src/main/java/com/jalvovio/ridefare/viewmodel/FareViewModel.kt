/*
 * Holds the state behind a ride fare calculator screen and a self-update flow. Templates and the
 * selected template id come from the repository; user inputs (distance text, rule index, discount
 * switch) live in local state flows, and all of them are combined into a fare that is recomputed
 * whenever any input changes. Template edits copy the current template and hand the copy to the
 * repository, so the flows refresh from there. The update path runs in order: checkForUpdates
 * fetches remote version info, startDownload enqueues the package and waits for its completion
 * broadcast, and installApk opens the installer on the finished file.
 */
package com.jalvovio.ridefare.viewmodel

import android.app.Application
import android.app.DownloadManager
import android.net.Uri
import android.os.Environment

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.google.gson.Gson
import com.jalvovio.ridefare.R
import com.jalvovio.ridefare.data.FareCalculator
import com.jalvovio.ridefare.data.FareRepository
import com.jalvovio.ridefare.data.FareResult
import com.jalvovio.ridefare.data.FareRule
import com.jalvovio.ridefare.data.FareTemplate
import com.jalvovio.ridefare.data.UpdateInfo

import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FareViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the application, so it outlives no activity but lives as long as this view model.
     */
    private val repository = FareRepository(application)

    val templates = repository.templates
    val selectedTemplateId = repository.selectedTemplateId

    /**
     * Falls back to the first template when the stored id matches none, and is null only while the
     * list is empty. WhileSubscribed(5000) keeps the upstream running five seconds after the last
     * collector leaves.
     */
    val currentTemplate: StateFlow<FareTemplate?> = combine(
        templates,
        selectedTemplateId
    ) { list, id ->
        list.find { it.id == id } ?: list.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Index into the current template's rules; init overwrites the 0 with a clock-based choice.
     */
    private val _selectedRuleIndex = MutableStateFlow(0)
    val selectedRuleIndex: StateFlow<Int> = _selectedRuleIndex

    /**
     * Kept as raw text so the field can hold partial input; parsing happens in fareResult.
     */
    private val _inputDistance = MutableStateFlow("")
    val inputDistance: StateFlow<String> = _inputDistance

    private val _isDiscountEnabled = MutableStateFlow(false)
    val isDiscountEnabled: StateFlow<Boolean> = _isDiscountEnabled

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo

    /**
     * Internal so code in the same module can also set it.
     */
    internal val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading

    /**
     * Yields null for blank input, no template, or a rule index outside the template's rules, so
     * an index chosen for another template never throws.
     */
    val fareResult: StateFlow<FareResult?> = combine(
        _inputDistance,
        currentTemplate,
        _selectedRuleIndex,
        _isDiscountEnabled
    ) { distStr, template, ruleIdx, isDiscount ->
        if (distStr.isBlank() || template == null || ruleIdx !in template.rules.indices) return@combine null
        // Non-numeric text such as "1." or "abc" counts as 0 km rather than hiding the result.
        val distance = distStr.toDoubleOrNull() ?: 0.0
        val rule = template.rules[ruleIdx]
        // With the switch on and a template discount of 0.9, a distance of "12" on rule 1 becomes
        // calculateFare(12.0, rules[1], 0.9); with it off the rate passed is 1.0.
        val discountRate = if (isDiscount) template.discount else 1.0
        FareCalculator.calculateFare(distance, rule, discountRate)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Runs once per view model, so the rule follows the hour at creation, not later changes of
     * time.
     */
    init {
        determineDefaultRule()
    }

    // Picks the day, evening or night rule from the current hour.
    private fun determineDefaultRule() {
        val hour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        // Example: 21:30 gives hour 21, which falls in 20..23 and picks index 1; 03:00 falls
        // through to index 2.
        val ruleIndex = if (hour in 7..19) {
            0
        } else if (hour in 20..23) {
            1
        } else {
            2
        }
        _selectedRuleIndex.value = ruleIndex
    }

    /**
     * No bounds check here; an out-of-range index only makes fareResult null.
     */
    fun selectRule(index: Int) {
        _selectedRuleIndex.value = index
    }

    fun updateDistance(distance: String) {
        _inputDistance.value = distance
    }

    /**
     * Reads and writes the value separately, so two toggles at once could both see the same old
     * value.
     */
    fun toggleDiscount() {
        _isDiscountEnabled.value = !_isDiscountEnabled.value
    }

    fun selectTemplate(id: String) {
        repository.selectTemplate(id)
    }

    /**
     * Builds the new template with three rules in day, evening, night order, so indices 0, 1 and 2
     * line up with determineDefaultRule. Each rule id joins a prefix to a random UUID, keeping ids
     * unique across templates, which updateRule depends on when it matches by id.
     */
    fun addTemplate(name: String) {
        val defaultRules = arrayOf(
            FareRule(
                id = "day_" + UUID.randomUUID(),
                name = "07:00-19:59",
                baseFare = 22.0,
                baseDistance = 5.0,
                unitPrice = 4.50,
                longDistanceThreshold = 30.0,
                longDistanceSurcharge = 1.0,
                longDistanceCap = 200.0
            ),
            FareRule(
                id = "evening_" + UUID.randomUUID(),
                name = "20:00-23:59",
                baseFare = 25.0,
                baseDistance = 5.0,
                unitPrice = 4.50,
                longDistanceThreshold = 30.0,
                longDistanceSurcharge = 1.0,
                longDistanceCap = 200.0
            ),
            FareRule(
                id = "night_" + UUID.randomUUID(),
                name = "00:00-06:59",
                baseFare = 39.0,
                baseDistance = 5.0,
                unitPrice = 4.50,
                longDistanceThreshold = 30.0,
                longDistanceSurcharge = 1.0,
                longDistanceCap = 200.0
            )
        )

        // The template gets its own random id and a discount of 1.0.
        repository.addTemplate(
            FareTemplate(
                id = UUID.randomUUID().toString(),
                name = name,
                rules = defaultRules.toList(),
                discount = 1.0
            )
        )
    }

    /**
     * Works on the snapshot in templates.value; an unknown id does nothing.
     */
    fun updateTemplateName(templateId: String, newName: String) {
        val template = templates.value.find { it.id == templateId }
        if (template != null) {
            repository.updateTemplate(template.copy(name = newName))
        }
    }

    fun updateTemplateDiscount(templateId: String, newDiscount: Double) {
        val template = templates.value.find { it.id == templateId }
        if (template != null) {
            repository.updateTemplate(template.copy(discount = newDiscount))
        }
    }

    /**
     * Replaces only the rule whose id equals updatedRule.id; if none matches, the template is
     * saved with its rules unchanged.
     */
    fun updateRule(templateId: String, updatedRule: FareRule) {
        val template = templates.value.find { it.id == templateId }
        if (template != null) {
            val newRules = template.rules.map { rule ->
                if (rule.id == updatedRule.id) updatedRule else rule
            }
            repository.updateTemplate(template.copy(rules = newRules))
        }
    }

    fun deleteTemplate(id: String) {
        repository.deleteTemplate(id)
    }

    /**
     * Runs on the IO dispatcher with five-second connect and read timeouts. Any status other than
     * 200, a network error or a JSON parse failure all end as null, so callers see only success or
     * nothing.
     */
    private suspend fun fetchLatestVersion(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            // A run points this at a local server with -Dridefare.update.url=...
            val url = URL(System.getProperty("ridefare.update.url", "https://updates.example/api/version"))
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            try {
                // The connection is closed in the finally block whether parsing succeeds or
                // throws.
                if (conn.responseCode == 200) {
                    val str = conn.inputStream.bufferedReader().use { it.readText() }
                    Gson().fromJson(str, UpdateInfo::class.java)
                } else null
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Launched in viewModelScope, which runs on the main thread, so the Toast below can be shown
     * directly once the fetch returns.
     */
    fun checkForUpdates() {
        viewModelScope.launch {
            val remote = fetchLatestVersion() ?: return@launch
            val context = getApplication<Application>()
            val pInfo = try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (_: Exception) {
                null
            }
            // From API 28 the long version code is narrowed to Int; without package info the local
            // code counts as 1.
            val local =
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) pInfo?.longVersionCode?.toInt()
                    ?: 1 else pInfo?.versionCode ?: 1
            val versionName = pInfo?.versionName ?: ""

            // Only a strictly higher remote code exposes updateInfo; an equal or lower one shows
            // the installed version name instead.
            if (remote.versionCode > local) {
                _updateInfo.value = remote
            } else {
                android.widget.Toast.makeText(
                    context,
                    context.getString(R.string.no_update) + ": " + versionName,
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun dismissUpdate() {
        _updateInfo.value = null
    }

    /**
     * Queues the package with DownloadManager, marks the download as running and hides the update
     * prompt, then listens for completion to start installation.
     */
    fun startDownload(updateInfo: UpdateInfo) {
        val context = getApplication<Application>()
        val manager =
            context.getSystemService(android.content.Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(updateInfo.downloadUrl)
        val request = DownloadManager.Request(uri)
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setTitle("RideFare Update")
            .setDescription("Downloading new version ${updateInfo.versionName}")
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "RideFare_${updateInfo.versionName}.apk"
            )

        // A file left by an earlier download would make the new one take another name.
        java.io.File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "RideFare_${updateInfo.versionName}.apk"
        ).delete()
        // The id returned here is how the receiver tells this download apart from others.
        val downloadId = manager.enqueue(request)
        _isDownloading.value = true
        // Clearing updateInfo dismisses the prompt that triggered the download.
        _updateInfo.value = null

        // ACTION_DOWNLOAD_COMPLETE fires for every finished download, hence the id check before
        // acting.
        val onComplete = object : android.content.BroadcastReceiver() {
            override fun onReceive(ctx: android.content.Context, intent: android.content.Intent) {
                val id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                if (id == downloadId) {
                    _isDownloading.value = false
                    installApk(ctx, updateInfo.versionName)
                    // Unregisters itself after the first matching broadcast so the receiver does
                    // not stay attached to the application context.
                    ctx.unregisterReceiver(this)
                }
            }
        }
        // From API 33 dynamic registration takes an explicit export flag, so that branch passes
        // one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                onComplete, android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                android.content.Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                onComplete,
                android.content.IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    /**
     * Rebuilds the same file path startDownload wrote to, so the name format in both places must
     * stay the same.
     */
    internal fun installApk(context: android.content.Context, versionName: String) {
        val file = java.io.File(
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
            "RideFare_$versionName.apk"
        )
        // Does nothing when the file is missing, such as after a failed download.
        if (file.exists()) {
            val uri = androidx.core.content.FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the context may be a receiver's rather than an
                // activity's; the read grant lets the installer open the content URI from
                // FileProvider.
                flags =
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
        }
    }
}
