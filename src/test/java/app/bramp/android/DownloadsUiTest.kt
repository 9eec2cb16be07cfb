package app.bramp.android

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Job 11, the UI's side: an album kept for offline from its page, the Downloads tab and page, Wi-Fi only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class DownloadsUiTest {
    private val server = StubServer()
    private val bound = Bound(server)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(bound).around(compose)

    private var service: ServiceController<BrampDownloadService>? = null
    private var startId = 0

    /** Hands each intent the app sent to BrampDownloadService to it, as Android would. */
    private fun deliver() {
        while (true) {
            val intent: Intent = shadowOf(app()).nextStartedService ?: return
            if (intent.component?.className != BrampDownloadService::class.java.name) continue
            val s = service ?: Robolectric.buildService(BrampDownloadService::class.java, intent).create().also { service = it }
            s.get().onStartCommand(intent, 0, ++startId)
        }
    }

    /** A validated, metered mobile connection. */
    private fun onMobileData() {
        val cm = app().getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun keepWaitForWifiThenRemove() = with(compose) {
        onMobileData()
        press("Albums"); press("Northern Lights"); press("Download")
        uiUntil { deliver(); service != null && seen("Downloading 0 of 3") == 1 }
        assertTrue(Downloads.waitingForWifi(app()))

        // On the Downloads tab, Wi-Fi only off lets it download on mobile data.
        press("Downloads")
        uiUntil { seen("Aurora Lane · 0 of 3 songs") == 1 }
        onNodeWithContentDescription("Wi-Fi only").performClick()
        uiUntil(30_000) { deliver(); seen("Aurora Lane · 3 songs") == 1 && seen("✓") == 1 }

        // Its page; removing asks first.
        press("Northern Lights")
        press("✓ Downloaded"); press("Cancel")
        assertEquals(1, Downloads.collections(app()).size)
        press("✓ Downloaded"); press("Remove")
        uiUntil { seen("Nothing downloaded yet") == 1 }
        assertTrue(Downloads.collections(app()).isEmpty())
        uiUntil { deliver(); Downloads.cache(app()).keys.isEmpty() }
    }
}
