package com.dalvaro.andcode

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithTheAppAndItsFirstScreen() {
        assertTrue(rule.activity.application is AndCodeApplication)
        rule.onNodeWithText("AndCode").assertExists()
    }
}
