/*
 * Checks that FareRepository seeds a default template on first start and that add, select and
 * delete persist. Each check that matters builds a second repository on the same context, which
 * must read back what the first one wrote.
 */
package com.jalvovio.ridefare.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FareRepositoryTest {
    /**
     * Each call makes a new instance, so asserting on one proves the data was stored, not just
     * held in memory.
     */
    private fun repository() = FareRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun firstStartStoresTheDefaultTemplate() {
        val template = repository().templates.value.single()
        assertEquals("默认模板", template.name)
        assertEquals(listOf("07:00-19:59", "20:00-23:59", "00:00-06:59"), template.rules.map { it.name })
        assertEquals(listOf(22.0, 25.0, 39.0), template.rules.map { it.baseFare })
        val reread = repository()
        assertEquals(listOf(template), reread.templates.value)
        assertEquals(template.id, reread.selectedTemplateId.value)
    }

    @Test
    fun addSelectAndDeleteAreKept() {
        val repository = repository()
        val default = repository.templates.value.single()
        // Deleting the only template is refused.
        repository.deleteTemplate(default.id)
        assertEquals(listOf(default), repository.templates.value)

        val first = default.copy(id = "first", name = "经济型")
        val second = default.copy(id = "second", name = "舒适型")
        repository.addTemplate(first)
        repository.addTemplate(second)
        repository.selectTemplate("second")
        assertEquals("second", repository().selectedTemplateId.value)

        // After the selected template and then another are deleted, first is the one selected.
        repository.deleteTemplate("second")
        repository.deleteTemplate(default.id)
        val reread = repository()
        assertEquals(listOf(first), reread.templates.value)
        assertEquals("first", reread.selectedTemplateId.value)
        // The last template stays even when its deletion is requested.
        reread.deleteTemplate("first")
        assertEquals(listOf(first), repository().templates.value)
    }
}
