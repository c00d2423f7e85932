/*
 * Keeps fare templates and the selected template id in SharedPreferences as JSON, mirrored into
 * StateFlows for observers. The constructor loads or seeds the data; each mutator copies the
 * current list, changes it and hands it to saveTemplates.
 */
package com.jalvovio.ridefare.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// 本地数据仓库（SharedPreferences + Gson）
class FareRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("ride_fare_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val _templates = MutableStateFlow<List<FareTemplate>>(emptyList())
    val templates: StateFlow<List<FareTemplate>> = _templates.asStateFlow()

    private val _selectedTemplateId = MutableStateFlow("")
    val selectedTemplateId: StateFlow<String> = _selectedTemplateId.asStateFlow()

    init {
        loadTemplates()
    }

    private fun loadTemplates() {
        val json = prefs.getString("fare_templates", null)
        if (json != null) {
            val type = object : TypeToken<List<FareTemplate>>() {}.type
            _templates.value = gson.fromJson(json, type)
        } else {
            // 如果用户从未保存过任何模板，初始化一个默认模板
            val defaultRules = listOf(
                FareRule("day", "07:00-19:59", 22.0, 5.0, 4.5, 30.0, 1.0, 200.0),
                FareRule("evening", "20:00-23:59", 25.0, 5.0, 4.5, 30.0, 1.0, 200.0),
                FareRule("night", "00:00-06:59", 39.0, 5.0, 4.5, 30.0, 1.0, 200.0)
            )
            val defaultTemplate = FareTemplate(UUID.randomUUID().toString(), "默认模板", defaultRules, 1.0)
            // Seeding runs before the selection lookup below, so a first launch selects the new
            // default template's id.
            saveTemplates(listOf(defaultTemplate))
        }
        // A stored id wins; otherwise the first template's id is used, or an empty string when the
        // list is empty.
        _selectedTemplateId.value = prefs.getString("selected_template_id", _templates.value.firstOrNull()?.id ?: "") ?: ""
    }

    private fun saveTemplates(newTemplates: List<FareTemplate>) {
        // The flow is set first, so observers see the change without waiting for the apply() disk
        // write.
        _templates.value = newTemplates
        prefs.edit().putString("fare_templates", gson.toJson(newTemplates)).apply()
    }

    fun selectTemplate(id: String) {
        _selectedTemplateId.value = id
        prefs.edit().putString("selected_template_id", id).apply()
    }

    fun addTemplate(template: FareTemplate) {
        val list = _templates.value.toMutableList()
        list.add(template)
        saveTemplates(list)
    }

    fun updateTemplate(updatedTemplate: FareTemplate) {
        val list = _templates.value.toMutableList()
        // Matches by id; an unknown id leaves both the list and storage unchanged.
        val idx = list.indexOfFirst { it.id == updatedTemplate.id }
        if (idx != -1) {
            list[idx] = updatedTemplate
            saveTemplates(list)
        }
    }

    fun deleteTemplate(id: String) {
        val list = _templates.value.toMutableList()
        // The size check runs before removal, so deleting from a two-item list still leaves one;
        // an unknown id just re-saves the same list.
        if (list.size > 1) { // 至少保留一个模板
            list.removeAll { it.id == id }
            saveTemplates(list)
            // If the deleted template was selected, selection moves to the first remaining
            // template.
            if (_selectedTemplateId.value == id) {
                selectTemplate(list.first().id)
            }
        }
    }
}
