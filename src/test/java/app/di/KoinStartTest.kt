package app.di

import androidx.test.core.app.ApplicationProvider
import app.download.DownloadService
import app.settings.AppSettingsRepository
import app.settings2.ProviderSettingsViewModel
import com.dalvaro.andcode.AndCodeApplication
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
}
