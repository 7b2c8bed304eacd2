package app.di

import androidx.test.core.app.ApplicationProvider
import app.chat.ChatSessionViewModel
import app.download.DownloadService
import app.settings.AppSettingsRepository
import app.settings2.ProviderSettingsViewModel
import com.dalvaro.andcode.AndCodeApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KoinStartTest {
    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    /** The app's start starts Koin: it hands out the app's own objects and builds view models over them. */
    @Test fun startedKoinHandsOutTheAppsInstancesAndBuildsViewModels() {
        val koin = GlobalContext.get()
        assertSame(app.settingsRepository, koin.get<AppSettingsRepository>())
        val viewModel = koin.get<ProviderSettingsViewModel>()
        assertSame(koin.get<DownloadService>(), viewModel.languageSource)
    }

    /** DefinitionDispatcher kind 26: the chat view model starts from the send behaviour stored when it is built. */
    @Test fun chatViewModelStartsFromTheStoredSendBehaviour() {
        app.settingsRepository.setSendBehavior("queue")
        assertEquals("queue", GlobalContext.get().get<ChatSessionViewModel>().sendBehavior.value)
    }
}
