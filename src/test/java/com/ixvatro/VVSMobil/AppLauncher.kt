package com.ixvatro.VVSMobil

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.drawerlayout.widget.DrawerLayout
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * Starts the app for a person, without an emulator (README "Start the app"):
 *
 *   ./run-app.sh [-Dapp.do="drawer:2;click:Text;id:some_view_id;type:some_edit_id=Hauptbahnhof;back"]
 *                [-Dapp.activity=com.ixvatro.VVSMobil.VVSMobilMainActivity] [-Dapp.png=target/screenshots/app.png]
 *
 * Robolectric creates com.ixvatro.VVSMobil.Application from the manifest and launches the activity.
 * app.do is a list of steps separated by ';', run in order, each followed by idling the main looper:
 *   drawer:N        opens the navigation drawer and taps its N-th entry (0-based)
 *   click:TEXT      taps the view or Compose node that shows TEXT
 *   id:NAME         taps the view with the resource id NAME
 *   type:NAME=TEXT  types TEXT into the EditText with the resource id NAME
 *   back            presses back
 *   wait:MS         lets MS milliseconds of the app's clock pass
 * Then it prints what is on screen (views with ids, bounds and texts, Compose semantics) and saves a PNG.
 * Not run by a plain `mvn test` (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun launch() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val activityClass = System.getProperty("app.activity")?.takeIf { it.isNotEmpty() } ?: "com.ixvatro.VVSMobil.VVSMobilMainActivity"
        @Suppress("UNCHECKED_CAST")
        val intent = Intent(ctx, Class.forName(activityClass) as Class<out Activity>)
        ActivityScenario.launch<Activity>(intent).use { sc ->
            idle()
            for (step in (System.getProperty("app.do") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                sc.onActivity { a -> println("$step: " + act(a, step)) }
                idle()
            }
            sc.onActivity { a -> show(current(a)) }
        }
    }

    /** the activity in front (a step may have started another one) */
    private fun current(a: Activity): Activity {
        val started = shadowOf(a).nextStartedActivity ?: return a
        println("started ${started.component?.className}")
        return try {
            @Suppress("UNCHECKED_CAST")
            org.robolectric.Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<out Activity>, started).setup().get()
        } catch (t: Throwable) {
            println("could not start it: $t"); a
        }
    }

    private fun act(a: Activity, step: String): String {
        val root = a.window.decorView
        val arg = step.substringAfter(':', "")
        return when (step.substringBefore(':')) {
            "drawer" -> {
                val drawer = all(root).filterIsInstance<DrawerLayout>().firstOrNull() ?: return "no drawer"
                drawer.openDrawer(android.view.Gravity.START, false)
                idle()
                val list = all(drawer.getChildAt(drawer.childCount - 1)).filterIsInstance<android.widget.AdapterView<*>>().firstOrNull()
                if (list != null) {
                    val i = arg.toInt()
                    list.performItemClick(list.getChildAt(i - list.firstVisiblePosition), i, list.getItemIdAtPosition(i)).toString()
                } else {
                    val items = all(drawer).filter { it.isClickable && it is TextView }.toList()
                    items.getOrNull(arg.toInt())?.performClick()?.toString() ?: "no entry $arg"
                }
            }
            "click" -> if (click(root, arg)) "clicked" else "nothing shows \"$arg\""
            "id" -> byId(a, arg)?.performClick()?.toString() ?: "no view #$arg"
            "type" -> (byId(a, arg.substringBefore('=')) as? EditText)?.let { it.setText(arg.substringAfter('=')); "typed" } ?: "no EditText"
            "back" -> { a.onBackPressed(); "back" }
            "wait" -> { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(arg.toLong())); "waited" }
            else -> "unknown step"
        }
    }

    private fun byId(a: Activity, name: String): View? {
        val id = a.resources.getIdentifier(name, "id", a.packageName)
        return if (id == 0) null else a.window.decorView.findViewById(id)
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    private fun show(a: Activity) {
        println("=== ${a.javaClass.name} (application ${a.application.javaClass.name}) title \"${a.title}\" ===")
        dump(a.window.decorView, "")
        val png = File(System.getProperty("app.png") ?: "target/screenshots/app.png")
        try {
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            png.parentFile?.mkdirs()
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        } catch (t: Throwable) {   // e.g. no native graphics runtime for this OS/arch
            println("no screenshot: $t")
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun name(v: View) = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val id = name(v).let { if (it.isEmpty()) "" else " #$it" }
        println("$indent${v.javaClass.simpleName}$id [${v.left},${v.top} ${v.width}x${v.height}]$text")
        if (v is RootForTest) dumpSemantics(v.semanticsOwner.unmergedRootSemanticsNode, "$indent  ")
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }

    private fun dumpSemantics(n: SemanticsNode, indent: String) {
        val texts = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString { it.text }
        val click = if (n.config.contains(SemanticsActions.OnClick)) " (clickable)" else ""
        if (texts != null || click.isNotEmpty()) println("$indent[compose] ${texts?.let { "\"$it\"" } ?: ""}$click ${n.boundsInRoot}")
        n.children.forEach { dumpSemantics(it, "$indent  ") }
    }

    private fun click(v: View, text: String): Boolean {
        if (v.visibility != View.VISIBLE) return false
        if (v is TextView && v.text.toString() == text && v.isClickable) return v.performClick()
        if (v is RootForTest) {
            val node = find(v.semanticsOwner.unmergedRootSemanticsNode, text)
            if (node != null) return node.config[SemanticsActions.OnClick].action?.invoke() ?: false
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) if (click(v.getChildAt(i), text)) return true
        if (v is TextView && v.text.toString() == text) {
            var p = v.parent as? View
            while (p != null && !p.isClickable) p = p.parent as? View
            return p?.performClick() ?: false
        }
        return false
    }

    /** the nearest clickable node that is or contains a node with this text */
    private fun find(n: SemanticsNode, text: String): SemanticsNode? {
        for (c in n.children) find(c, text)?.let { return it }
        val has = n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == text } == true ||
            n.children.any { c -> c.config.getOrElseNullable(SemanticsProperties.Text) { null }?.any { it.text == text } == true }
        return if (has && n.config.contains(SemanticsActions.OnClick)) n else null
    }
}
