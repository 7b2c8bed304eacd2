/*
 * Test harness: lets createComposeRule() start its host activity (androidx ComponentActivity)
 * under Robolectric, which only starts activities its package manager knows: the rule chain
 * registers the activity before the compose rule launches it. Use as
 *   private val compose = createComposeRule()
 *   @get:Rule val host: RuleChain = ComposeHost.around(compose)
 */
package com.dalvaro.andcode.testing

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

object ComposeHost {
    fun around(rule: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.app.Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(rule)
}
