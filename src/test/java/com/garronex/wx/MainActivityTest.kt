package com.garronex.wx

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garronex.wx.stub.StubServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = TestApp.server() }
    @After fun stop() = server.stop()

    @Test fun nowTabShowsTheSampleConditions() {
        TestApp.launch().use {
            compose.waitForText("Soggy evening")
            compose.onNodeWithText("52").assertExists()
            compose.onNodeWithText("54°").assertExists()
            compose.onNodeWithText("French broad river at rosman").performScrollTo().assertExists()
        }
    }
}
