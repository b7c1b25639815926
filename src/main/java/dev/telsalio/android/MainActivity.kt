package dev.telsalio.android

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import dev.telsalio.android.di.AppContainer
import dev.telsalio.android.ui.TelsaLioApp
import dev.telsalio.android.ui.theme.TelsaLioTheme

/** The activity behind the launcher icon. */
class MainActivity : AppCompatActivity() {

    private var container: AppContainer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the status and navigation bars, with transparent
        // light-style bars so the screen paints every pixel.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // Keep the screen on while this activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The composition root is built once per process by the shared
        // application class; this activity draws its dependencies from it.
        val appInstance = application
        if (appInstance !is TelsaLioApplication) {
            // No container to serve a broken build with: leave rather than
            // render screens that could never reach their route.
            finish()
            return
        }
        val appContainer = appInstance.container
        // Stored before openDetailsIfAsked runs, since that reads this field and does nothing
        // while it is null.
        container = appContainer
        // Only on a fresh start; after recreation the saved state is non-null and the request is
        // not repeated.
        if (savedInstanceState == null) openDetailsIfAsked(intent)
        setContent {
            TelsaLioTheme {
                TelsaLioApp(appContainer, this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls then return this newest intent rather than the launching one.
        setIntent(intent)
        openDetailsIfAsked(intent)
    }

    /** Opens the update details when the intent asks for them. */
    private fun openDetailsIfAsked(intent: Intent) {
        if (!intent.getBooleanExtra("dev.telsalio.android.OPEN_UPDATE_DETAILS", false)) return
        // Consumed, so that the same intent does not open the details again.
        intent.removeExtra("dev.telsalio.android.OPEN_UPDATE_DETAILS")
        // If the activity finished for lack of a container, this is null and nothing is requested.
        container?.updateController?.requestDetails()
    }

}
