package start

import android.content.Intent
import com.zendelix.showcase.MainActivity
import contentserver.ContentServer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/**
 * The app as its host runs it, for the job tests: the content server stand-in on the manifest's
 * API server port during each test, and MainActivity started with an optional intent.
 */
class App : ExternalResource() {
    lateinit var server: ContentServer

    override fun before() {
        server = ContentServer.start(8088)
    }

    override fun after() = server.stop()

    fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }

    /** Runs the main looper until the screen has settled (network answers arrive on other threads). */
    fun settle(rounds: Int = 15) = repeat(rounds) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
}
