package app.platform

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import security.NoOpSharedPreferences

@RunWith(RobolectricTestRunner::class)
class EncryptedPrefsProviderTest {
    /** Robolectric has no Android key store, so every open fails, as on a device whose key store broke. */
    @Test
    fun preferencesThatCannotBeOpenedAreDeletedAndReplacedByOnesThatKeepNothing() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("secrets", Context.MODE_PRIVATE).edit().putString("token", "old").commit()
        val prefs = EncryptedPrefsProvider.openEncryptedPreferences(context, "secrets")
        assertTrue(prefs is NoOpSharedPreferences)
        prefs.edit().putString("token", "new").apply()
        assertNull(prefs.getString("token", null))
        assertFalse(File(context.dataDir, "shared_prefs/secrets.xml").exists())
        // The stand-in is kept for the name, so the recovery does not run again.
        assertSame(prefs, EncryptedPrefsProvider.openEncryptedPreferences(context, "secrets"))
    }
}
