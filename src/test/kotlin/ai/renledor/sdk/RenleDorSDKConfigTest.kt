/*
 * Checks that a second initialize with false as its last argument throws, and that the first
 * initialization and its settings stay in place.
 */
package ai.renledor.sdk

import ai.renledor.sdk.callbacks.ResultCallback
import ai.renledor.sdk.datamodels.Settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RenleDorSDKConfigTest {

    @Test
    fun initializesOnlyWithTheTermsAccepted() {
        val settings = Settings(false, false, false)
        RenleDorSDKConfig.initialize(object : ResultCallback {}, "user-key", "client", settings, true)
        assertTrue(RenleDorSDKConfig.isInitialized())

        // All three settings differ from the first call's, so the equality check below shows that
        // none of them were taken.
        val refusedSettings = Settings(true, true, true)
        assertThrows(Exception::class.java) {
            RenleDorSDKConfig.initialize(object : ResultCallback {}, "other", "other", refusedSettings, false)
        }
        assertTrue(RenleDorSDKConfig.isInitialized())
        assertEquals(settings, RenleDorSDKConfig.settings)
    }
}
