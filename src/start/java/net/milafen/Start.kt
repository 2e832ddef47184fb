package net.milafen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import fleetserver.StubServer
import net.milafen.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): brings up the stand-in server, launches the launcher activity under Robolectric, follows the
 * screens it opens, lets them settle and prints what the screen shows. Not a test: `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        StubServer.ensureStarted()
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // as the system does: a screen that finishes in onCreate is not started
            val controller = Robolectric.buildActivity(cls, intent).create()
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            activity = controller.get()
            settle()
            intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        println("=== screen: ${activity!!.javaClass.name}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun settle() {
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) {
            val text = view.text.toString().ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            return if (text.isBlank()) emptyList() else listOf(text)
        }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
