package app.bramp.android

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 11, the UI's side: an album kept for offline from its page, the Downloads tab and page, Wi-Fi only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DownloadsUiTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    private val host = DownloadServiceHost()

    @Test
    fun keepWaitForWifiThenRemove() = with(compose) {
        onNetwork(wifi = false)
        press("Albums"); press("Northern Lights"); press("Download")
        uiUntil { host.deliver(); host.service != null && seen("Downloading 0 of 3") == 1 }
        assertTrue(Downloads.waitingForWifi(app()))

        // On the Downloads tab, Wi-Fi only off lets it download on mobile data.
        press("Downloads")
        uiUntil { seen("Aurora Lane · 0 of 3 songs") == 1 }
        onNodeWithContentDescription("Wi-Fi only").performClick()
        uiUntil(30_000) { host.deliver(); seen("Aurora Lane · 3 songs") == 1 && seen("✓") == 1 }

        // Its page; removing asks first.
        press("Northern Lights")
        press("✓ Downloaded"); press("Cancel")
        assertEquals(1, Downloads.collections(app()).size)
        press("✓ Downloaded"); press("Remove")
        uiUntil { seen("Nothing downloaded yet") == 1 }
        assertTrue(Downloads.collections(app()).isEmpty())
        uiUntil { host.deliver(); Downloads.cache(app()).keys.isEmpty() }
    }
}
