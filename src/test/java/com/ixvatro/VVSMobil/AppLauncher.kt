package com.ixvatro.VVSMobil

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Xml
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RemoteViewsService
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.RemoteMessage
import com.ixvatro.common.map.MapSurfaceView
import com.ixvatro.common.util.AppConfig
import com.ixvatro.common.util.GlobalDataManager
import com.ixvatro.efa.EfaStub
import com.ixvatro.stuttgartjourneyplanner.ShellDriver
import com.ixvatro.stuttgartjourneyplanner.profile.push.SJPFirebaseMessagingService
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.AppWidgetProviderInfoBuilder
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the app for a person, without an emulator (README "Start the app"):
 *
 *   ./run-app.sh [-Dapp.do="drawer:2;click:Text;id:some_view_id;type:some_edit_id=Hauptbahnhof;back"]
 *                [-Dapp.activity=com.ixvatro.template.MainActivity] [-Dapp.data=URI] [-Dapp.location=LAT,LON]
 *                [-Dapp.png=target/screenshots/app.png]
 *
 * First it runs the stand-ins of stubs/ on loopback (each until it listens; all end with the run), then
 * Robolectric creates com.ixvatro.VVSMobil.Application from the manifest and the app's start
 * (VVSMobilMainActivity, with app.data as its intent's data) runs; as soon as the start has installed its
 * config, each server setting on one of the operator's hosts is pointed at its stand-in (STAND_INS), before
 * the start sends its first requests. app.activity is opened after the start, as the app opens it.
 * app.location is this device's position (GPS and network), given through Android's location manager.
 * app.do is a list of steps separated by ';', run in order on the activity in front and its open dialogs:
 *   drawer:N        opens the navigation drawer and taps its N-th entry (0-based); the drawer ends closed
 *   click:TEXT      taps the view, dialog button, list item or Compose node that shows TEXT
 *   id:NAME         taps the view with the resource id NAME (or the first control inside it)
 *   hold:NAME       long-presses the view with the resource id NAME (or the first one inside it that takes a long press)
 *   hold:NAME@X,Y   a finger held at X,Y (px from the view's top left) of the view NAME, as on a map; touch:NAME@X,Y taps there
 *   type:NAME=TEXT  types TEXT into the field with the resource id, hint or label NAME (Compose fields too)
 *   row:LIST=N      taps row N of the list with the resource id LIST
 *   menu:NAME       selects the options-menu item with the resource id NAME
 *   back            presses back
 *   wait:MS         lets MS milliseconds of real time pass while the main looper runs the app's clock
 *   push:TEXT       a push message with TEXT arrives (push:REFERENCE=TEXT: with the reference it names)
 * When the app initializes Firebase, the device's push token is handed to it (as Firebase does on a device).
 * Each toast is printed after the step that showed it. Then it prints what is on screen (views with ids, bounds
 * and texts, Compose semantics, a WebView's page), the toasts of the run, the controls a person could not use,
 * and saves a PNG. The device is a German one (de-DE), as the app's texts are. Not run by a plain `mvn test`
 * (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
class AppLauncher {
    companion object {
        /** host/path of the operator's servers -> the stand-in that replaces them (the first that matches) */
        private val STAND_INS = listOf(
            "^map\\." to "tileserver", "^push2\\." to "push", "^kik\\." to "kik", "/promobanner/" to "promobanner",
            "/mobil_config\\.xml|/EnvMaps/" to "config", "/mobilandroid/|^mobil\\.|^emskom\\.|/xml/src/" to "efa",
            "" to "web").map { Regex(it.first) to it.second }
        private val OPERATOR = Regex("^https?://([^/:]+\\.example)(.*)$")
        private val address = HashMap<String, String>()
        private val processes = CopyOnWriteArrayList<Process>()

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            Runtime.getRuntime().addShutdownHook(Thread { stopStandIns() })
            val root = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs").isDirectory }
            System.setProperty("javax.net.ssl.trustStore", File(root, "stubs/shop/shopstub-trust.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "shopstub")
            val shopPort = Regex("\"portNumber\"\\s*:\\s*(\\d+)").find(File(root, "src/main/res/raw/mticketcore_backends.json").readText())!!.groupValues[1].toInt()
            val http = listOf("efa/EfaStubServer", "push/PushServer", "kik/ReportServer", "web/WebContentServer",
                "config/ConfigServer", "promobanner/PromoBannerServer", "tileserver/TileServer").associateWith { EfaStub.freePort() }
            http.forEach { (script, port) -> address[script.substringBefore('/')] = "http://127.0.0.1:$port" }
            (http.entries.map { it.key to it.value } + ("shop/ShopStubServer" to shopPort)).parallelStream()
                .forEach { (script, port) -> processes += EfaStub.start("stubs/$script.java", port) }
            // the NTP stand-in (UDP) on the port of networktime_ntp_servers: it prints its port once it listens
            val ntpPort = Regex(":(\\d+)</item>").find(File(root, "src/main/res/values/shoplibs_arrays.xml").readText())!!.groupValues[1]
            val java = System.getProperty("java.home") + "/bin/java"
            processes += ProcessBuilder(java, "stubs/ntp/SntpStubServer.java", ntpPort).directory(root).start().also { it.inputStream.bufferedReader().readLine() }
            println("stand-ins: $address, shop on $shopPort (https), ntp on $ntpPort (udp)")
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() = processes.forEach { it.destroy() }
    }

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val front get() = stack.last().get()
    private var pointed: AppConfig? = null
    private var position: List<Double>? = null
    private var lastFix = -1L
    private var token: String? = null

    @Test
    fun launch() {
        // Robolectric does not run the manifest's androidx.startup provider that starts WorkManager on a device
        if (!androidx.work.WorkManager.isInitialized()) androidx.work.WorkManager.initialize(app, androidx.work.Configuration.Builder().setDefaultProcessName(android.app.Application.getProcessName() ?: app.packageName).build())
        installOtherApps()
        // once the start has installed its config (AppConfig.init, before its super.onCreate), its settings point at the stand-ins
        app.registerActivityLifecycleCallbacks(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(android.app.Application.ActivityLifecycleCallbacks::class.java)) { _, m, _ ->
            if (m.name == "onActivityCreated") pointConfig(); null } as android.app.Application.ActivityLifecycleCallbacks)
        System.getProperty("app.location")?.takeIf { it.isNotEmpty() }?.let {
            position = it.split(',').map(String::toDouble)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(p, true)
        }
        val start = Intent(app, VVSMobilMainActivity::class.java)
        System.getProperty("app.data")?.takeIf { it.isNotEmpty() }?.let { start.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        open(start)
        System.getProperty("app.activity")?.takeIf { it.isNotEmpty() && it != start.component!!.className }?.let { open(intentFor(it)) }
        try {
            follow()
            for (step in (System.getProperty("app.do") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                println("$step: " + act(front, step))
                idle()
                toasts(false)
                follow()
            }
            show()
        } finally {
            stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        }
    }

    /** Points each server setting of the installed config on an operator's host at its stand-in, then reloads it. */
    private fun pointConfig() {
        val config = runCatching { AppConfig.getInstance() }.getOrNull() ?: return
        if (config === pointed) return
        point(config)
        AppConfig.reload()
        pointed = config
    }

    private fun point(o: Any) {
        var c: Class<*>? = o.javaClass
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }) {
                f.isAccessible = true
                when (val v = f.get(o)) {
                    is String -> moved(v)?.let { f.set(o, it) }
                    is MutableMap<*, *> -> for (e in v.entries) {
                        val x = e.value
                        if (x is AppConfig.EfaConfig) point(x) else if (x is String) moved(x)?.let { @Suppress("UNCHECKED_CAST") (e as MutableMap.MutableEntry<Any?, Any?>).setValue(it) }
                    }
                }
            }
            c = c.superclass
        }
    }

    private fun moved(url: String): String? {
        val m = OPERATOR.find(url) ?: return null
        val hostPath = m.groupValues[1] + m.groupValues[2]
        return address[STAND_INS.first { it.first.containsMatchIn(hostPath) }.second] + m.groupValues[2]
    }

    /** The intent that opens the activity; a widget's configuration opens for a widget just placed, as the home screen opens it. */
    private fun intentFor(name: String): Intent {
        val intent = Intent(app, Class.forName(name))
        val pm = app.packageManager
        if (pm.queryIntentActivities(Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.packageName), 0).none { it.activityInfo.name == name }) return intent
        val providers = pm.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA).map { it.activityInfo }
        val provider = providers.firstOrNull { it.name.substringBeforeLast('.') == name.substringBeforeLast('.') } ?: providers.first()
        return placeWidget(provider, intent)
    }

    // region the device's host: its home screen, which places the app's widget and draws it, and the other apps the app hands things to
    /** The device's home screen: the widgets placed on it, one below the other. */
    class HomeScreen : Activity() {
        val widgets = ArrayList<Int>()
        lateinit var screen: LinearLayout

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            screen = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(0x30, 0x40, 0x50)) }
            setContentView(screen)
        }

        /** The widget's configuration confirmed (RESULT_OK) keeps the widget just placed (its id the request code). */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (resultCode == RESULT_OK) widgets += requestCode
        }
    }

    /**
     * A person places the provider's widget on the home screen: the home screen binds a new widget id to the
     * provider with the provider's info from its manifest meta-data (appwidget-provider), and opens the
     * widget's configuration for it (the intent returned), for its result.
     */
    private fun placeWidget(provider: ActivityInfo, configuration: Intent): Intent {
        val pm = app.packageManager
        val xml = provider.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        while (xml.next() != XmlPullParser.START_TAG) continue
        val attrs = listOf(android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure).sorted()
        val a = app.resources.obtainAttributes(Xml.asAttributeSet(xml), attrs.toIntArray())
        val info = AppWidgetProviderInfoBuilder.newBuilder().setProviderInfo(provider).build().apply {
            this.provider = ComponentName(provider.packageName, provider.name)
            label = provider.loadLabel(pm).toString()
            minWidth = a.getDimensionPixelSize(attrs.indexOf(android.R.attr.minWidth), 0)
            minHeight = a.getDimensionPixelSize(attrs.indexOf(android.R.attr.minHeight), 0)
            initialLayout = a.getResourceId(attrs.indexOf(android.R.attr.initialLayout), 0)
            configure = a.getString(attrs.indexOf(android.R.attr.configure))?.let { ComponentName(provider.packageName, it) }
        }
        a.recycle()
        val manager = AppWidgetManager.getInstance(app)
        val id = (manager.getAppWidgetIds(info.provider).maxOrNull() ?: 0) + 1
        shadowOf(manager).addBoundWidget(id, info)
        // from here on the device's AppWidgetManager hands the widget providers their broadcasts (widgetBroadcasts)
        for (r in shadowOf(app).getReceiversForIntent(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) { widgetProviders += r.javaClass.name; app.unregisterReceiver(r) }
        broadcastsSeen = shadowOf(app).broadcastIntents.size
        open(Intent(app, HomeScreen::class.java))
        val home = front
        configuration.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        home.startActivityForResult(configuration, id)
        shadowOf(home).nextStartedActivity   // the launcher opens it
        return configuration
    }

    /**
     * The home screen draws its widgets as a host does: each widget's last RemoteViews applied to a view, at
     * the widget's minimal height, and each of its lists filled from the widget's RemoteViewsService, whose
     * factory is told that its data changed.
     */
    private fun drawHome(home: HomeScreen) {
        val manager = AppWidgetManager.getInstance(app)
        home.screen.removeAllViews()
        for (id in home.widgets) {
            val view = shadowOf(manager).getViewFor(id) ?: continue
            (view.parent as? ViewGroup)?.removeView(view)
            home.screen.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, manager.getAppWidgetInfo(id).minHeight))
            for (list in all(view).filterIsInstance<AbsListView>()) {
                val remote = list.adapter ?: continue
                val service = remote.javaClass.methods.firstOrNull { it.name == "getRemoteViewsServiceIntent" }?.invoke(remote) as? Intent ?: continue
                @Suppress("UNCHECKED_CAST")
                val rows = Robolectric.buildService(Class.forName(service.component!!.className) as Class<out RemoteViewsService>, service).create().get().onGetViewFactory(service)
                rows.onCreate()
                rows.onDataSetChanged()
                list.adapter = object : BaseAdapter() {
                    override fun getCount() = rows.count
                    override fun getItem(position: Int) = rows.getViewAt(position)
                    override fun getItemId(position: Int) = rows.getItemId(position)
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup) = rows.getViewAt(position).apply(parent.context, parent)
                }
            }
        }
        idle()
    }

    private val widgetProviders = HashSet<String>()
    private var broadcastsSeen = 0

    /**
     * As the device delivers a broadcast to an app-widget provider: to the provider it names alone, a new
     * instance for each, one broadcast at a time (Robolectric would hand it to every receiver of its action,
     * also from a turn of the main loop within a provider's own update).
     */
    private fun widgetBroadcasts() {
        if (widgetProviders.isEmpty()) return
        val sent = synchronized(shadowOf(app).broadcastIntents) { ArrayList(shadowOf(app).broadcastIntents) }
        for (intent in sent.drop(broadcastsSeen)) intent.component?.className?.takeIf { it in widgetProviders }?.let {
            (Class.forName(it).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
        broadcastsSeen = sent.size
    }

    /** The device's other apps that the app hands things to: a PDF viewer (ACTION_VIEW of application/pdf). */
    private fun installOtherApps() {
        val viewer = ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * What the app hands another app: the intent's action, type, data and extras (a chooser's intent with its
     * own); a PDF viewer reads the document through the content resolver: its size and first bytes.
     */
    @Suppress("DEPRECATION")
    private fun handed(intent: Intent, indent: String = "\n  "): String {
        val s = StringBuilder("${indent}action ${intent.action}, type ${intent.type}, data ${intent.data}")
        intent.extras?.let { b -> for (k in b.keySet().sorted()) s.append("${indent}extra $k: ").append(b.get(k).let { if (it is Intent) handed(it, "$indent  ") else it }) }
        val uri = intent.data
        val viewer = app.packageManager.resolveActivity(intent, 0)
        if (intent.type == "application/pdf" && uri != null && viewer != null) {
            val size = app.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { if (it.moveToFirst()) it.getLong(0) else null }
            // the viewer keeps the document open while it shows it (closing its descriptor needs java.io opened to Robolectric)
            val head = app.contentResolver.openInputStream(uri)?.let { String(it.readNBytes(8), Charsets.ISO_8859_1) }
            s.append("${indent}the PDF viewer ${viewer.activityInfo.name} shows the document: $size bytes, starting \"$head\"")
        }
        return s.toString()
    }
    // endregion

    /** Starts the activity as the activity in front starts it: the one in front stops. */
    private fun open(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        stack += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup()
        idle()
    }

    /** Follows the step: an activity it started comes in front; one that finished hands its result back. */
    private fun follow() {
        shadowOf(front).nextStartedActivity?.let { started ->
            val target = started.component ?: app.packageManager.resolveActivity(started, 0)?.activityInfo?.let { android.content.ComponentName(it.packageName, it.name) }
            if (target == null || target.packageName != app.packageName) println("started outside the app: $started" + handed(started))
            else try { open(Intent(started).setComponent(target)); println("started ${target.className}") } catch (t: Throwable) { println("could not start ${target.className}: $t") }
        }
        while (stack.size > 1 && front.isFinishing) {
            val done = stack.removeAt(stack.size - 1)
            val result = shadowOf(done.get())
            done.pause().stop().destroy()
            // as Android does, the result comes as the activity comes to the front again
            stack.last().restart()
            runCatching { shadowOf(front).receiveResult(done.intent, result.resultCode, result.resultIntent) }
            stack.last().resume()
            idle()
            println("back in ${front.javaClass.name}")
        }
        (front as? HomeScreen)?.let { drawHome(it) }
    }

    private fun act(a: Activity, step: String): String {
        val arg = step.substringAfter(':', "")
        val (key, value) = arg.substringBefore('=') to arg.substringAfter('=', "")
        return when (step.substringBefore(':')) {
            "drawer" -> {
                val drawer = all(a.window.decorView).filterIsInstance<DrawerLayout>().firstOrNull() ?: return "no drawer"
                drawer.openDrawer(GravityCompat.START, false)
                idle()
                val list = byId("navigation_drawer_list") as? AdapterView<*> ?: return "no drawer list"
                val i = arg.toInt()
                list.performItemClick(list.getChildAt(i - list.firstVisiblePosition), i, list.getItemIdAtPosition(i)).toString()
                    .also { idle(); drawer.closeDrawer(GravityCompat.START, false) }
            }
            "click" -> if (windows().reversed().any { click(it, arg) }) "clicked" else "nothing shows \"$arg\""
            // a tap on a view that takes none lands on the first control inside it
            "id" -> byId(arg)?.let { v -> (all(v).firstOrNull { it.isShown && it.isClickable } ?: v).performClick().toString() } ?: "no view #$arg"
            "touch" -> finger(arg, false)
            "hold" -> if ('@' in arg) finger(arg, true)
            else byId(arg)?.let { v -> (all(v).firstOrNull { it.isShown && it.isLongClickable } ?: v).performLongClick().toString() } ?: "no view #$arg"
            "type" -> type(key, value)
            "row" -> when (val list = byId(key)) {
                is ListView -> { ShellDriver.tapRow(list, value.toInt()); "tapped" }
                is AdapterView<*> -> list.performItemClick(null, value.toInt(), list.getItemIdAtPosition(value.toInt())).toString()
                is RecyclerView -> list.findViewHolderForAdapterPosition(value.toInt())?.itemView?.performClick()?.toString() ?: "no row $value shown"
                is ViewGroup -> list.getChildAt(value.toInt())?.performClick()?.toString() ?: "no row $value"
                else -> "no list #$key"
            }
            "menu" -> {
                val id = a.resources.getIdentifier(arg, "id", a.packageName)
                val item = windows().flatMap { all(it) }.filterIsInstance<Toolbar>().firstNotNullOfOrNull { it.menu.findItem(id) }
                a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item ?: RoboMenuItem(id)).toString() + if (item == null) " (not in a toolbar's menu)" else ""
            }
            "back" -> {
                val top = windows().last()
                if (top === a.window.decorView) a.onBackPressed()
                else for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
                "back"
            }
            "wait" -> {
                // as ShellDriver.await does, with the app's clock in step with the real time that passes
                val end = System.currentTimeMillis() + arg.toLong()
                var last = System.currentTimeMillis()
                while (last < end) {
                    Thread.sleep(50)
                    val now = System.currentTimeMillis()
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
                    last = now
                    tick()
                }
                "waited"
            }
            "push" -> {
                val data = Bundle().apply {
                    putString("gcm.n.e", "1"); putString("gcm.n.title", "VVS"); putString("gcm.n.body", if ('=' in arg) value else arg)
                    if ('=' in arg) putString("Reference", key)
                }
                Robolectric.setupService(SJPFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(data))
                "delivered"
            }
            else -> "unknown step"
        }
    }

    /** A finger on NAME@X,Y (px from the view's top left): a tap, or held for a long press. */
    private fun finger(arg: String, hold: Boolean): String {
        val v = byId(arg.substringBefore('@')) ?: return "no view #$arg"
        val (x, y) = arg.substringAfter('@').split(',').map { it.toFloat() }
        val down = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(if (hold) ViewConfiguration.getLongPressTimeout() + 200L else 50L))
        tick()   // the map draws what the press brought up before the finger lifts
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
        return "touched"
    }

    /** The windows of the activity in front, bottom first: its own, then its dialogs and pop-ups. */
    private fun windows(): List<View> = listOf(front.window.decorView) + WindowManagerGlobal.getInstance().windowViews.filter { w ->
        w !== front.window.decorView && w.isShown && generateSequence(w.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === front
    }

    private fun byId(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return if (id == 0) null else windows().reversed().firstNotNullOfOrNull { it.findViewById(id) }
    }

    private fun all(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(all(v.getChildAt(i)))
    }

    /** Types into the field with that id or hint, or the first field in or after a view with that id or label (views, then Compose). */
    private fun type(key: String, value: String): String {
        for (w in windows().reversed()) {
            var label = false
            for (v in all(w).filter { it.isShown }) {
                if (v is EditText && (label || name(v) == key || v.hint?.toString() == key)) { v.requestFocus(); v.setText(value); return "typed" }
                if ((v is TextView && v.text.toString() == key) || (v is TextInputLayout && v.hint?.toString() == key) || name(v) == key) label = true
            }
            for (r in all(w).filterIsInstance<RootForTest>()) {
                val field = composeField(r.semanticsOwner.unmergedRootSemanticsNode, key) ?: continue
                field.config.getOrElseNullable(SemanticsActions.RequestFocus) { null }?.action?.invoke()
                field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
                return "typed"
            }
        }
        return "no field \"$key\""
    }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.map { it.text } ?: emptyList()) +
            listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text) + n.children.flatMap { texts(it) }

    private fun composeField(n: SemanticsNode, label: String): SemanticsNode? =
        if (n.config.contains(SemanticsActions.SetText) && label in texts(n)) n else n.children.firstNotNullOfOrNull { composeField(it, label) }

    /** Lets the main looper run; the device's position and push token arrive as they would on a device. */
    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        tick()
    }

    private fun tick() {
        widgetBroadcasts()
        drawMaps()
        position?.takeIf { lastFix < 0 || SystemClock.elapsedRealtime() - lastFix >= 1000 }?.let { (lat, lon) ->
            lastFix = SystemClock.elapsedRealtime()
            for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(p).apply {
                latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // the app asked Firebase for its token (FirebaseApp.initializeApp): the service gets one, as Firebase hands it on a device
        if (token == null && runCatching { GlobalDataManager.getInstance().hasGlobalValue("IS_FIREBASE_INITIALIZED") }.getOrDefault(false)) {
            token = ("device-" + java.util.UUID.randomUUID()).also { Robolectric.setupService(SJPFirebaseMessagingService::class.java).onNewToken(it) }
        }
    }

    /**
     * A map draws its layers over and over on a device: tiles that one frame asks for show in a later one, and a
     * tooltip grows frame by frame; Robolectric gives the map no surface to draw on, so its loop never does.
     */
    private fun drawMaps() {
        for (m in windows().flatMap { all(it) }.filterIsInstance<MapSurfaceView>().filter { it.isShown && it.width > 0 && it.height > 0 }) {
            val frame = frames[m]?.takeIf { it.width == m.width && it.height == m.height }
                ?: Bitmap.createBitmap(m.width, m.height, Bitmap.Config.ARGB_8888).also { frames[m] = it }
            Canvas(frame).let { it.drawColor(AppConfig.getInstance().Map_TiledLayer_BackgroundColor); drawLayers.invoke(m, it) }
        }
    }

    private fun show() {
        val a = front
        println("=== ${a.javaClass.name} (application ${a.application.javaClass.name}) title \"${a.title}\" ===")
        val windows = windows()
        windows.forEach { dump(it, "") }
        toasts(true)
        println("=== controls a person could not use ===")
        windows.forEach { w -> all(w).filter { it.isShown && unusable(it) }.forEach { println("${it.javaClass.simpleName}${name(it).let { n -> if (n.isEmpty()) "" else " #$n" }} [${it.width}x${it.height}]${(it as? TextView)?.text?.let { t -> " \"$t\"" } ?: ""}") } }
        val png = File(System.getProperty("app.png") ?: "target/screenshots/app.png")
        try {
            val root = a.window.decorView
            val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawMaps()
            for (w in windows) {
                val lp = w.layoutParams as? WindowManager.LayoutParams
                if (w !== root && lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                val at = IntArray(2).also { w.getLocationOnScreen(it) }
                canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); w.draw(canvas); canvas.restore()
                // a map draws on its own surface, which the device shows in its place under the views above it
                for (m in all(w).filterIsInstance<MapSurfaceView>().filter { it.isShown && it.width > 0 && it.height > 0 }) {
                    val frame = frames.getValue(m)
                    val parent = m.parent as ViewGroup
                    for (v in listOf(m) + (parent.indexOfChild(m) + 1 until parent.childCount).map(parent::getChildAt).filter { it.isShown }) {
                        val p = IntArray(2).also { v.getLocationOnScreen(it) }
                        canvas.save(); canvas.translate(p[0].toFloat(), p[1].toFloat())
                        if (v === m) canvas.drawBitmap(frame, 0f, 0f, null) else v.draw(canvas)
                        canvas.restore()
                    }
                }
            }
            png.parentFile?.mkdirs()
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        } catch (t: Throwable) {   // e.g. no native graphics runtime for this OS/arch
            println("no screenshot: $t")
        }
    }

    /** A button, field, check box, clickable view or list with rows that has no size, or lies outside the window where no scrolling parent can bring it in. */
    private fun unusable(v: View): Boolean {
        val control = v.isClickable && v !is AbsListView || v is EditText || v is CompoundButton ||
            (v is AdapterView<*> && (v.adapter?.count ?: 0) > 0) || (v is RecyclerView && (v.adapter?.itemCount ?: 0) > 0)
        if (!control) return false
        if (v is WebView && page(v) != null) return false   // Robolectric lays a WebView out 0x0 and draws no page
        if (v.width == 0 || v.height == 0) return true
        if (v.getGlobalVisibleRect(Rect())) return false
        return generateSequence(v.parent as? View) { it.parent as? View }.none { p -> listOf(-1, 1).any { p.canScrollVertically(it) || p.canScrollHorizontally(it) } }
    }

    // region toasts and web pages: what Robolectric does not draw, printed
    private var toastsSeen = 0

    /** Prints the toasts shown since the last call (all: every toast of the run). */
    private fun toasts(all: Boolean) {
        val shown = shadowOf(app).shownToasts
        if (all) println("=== toasts shown during the run ===")
        shown.drop(if (all) 0 else toastsSeen).forEach { println("toast: ${toastText.get(Shadow.extract<ShadowToast>(it))}") }
        toastsSeen = shown.size
    }

    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }

    /** What the app gave the WebView to show: its URL, and of HTML data (or a page on the device) its title (or first words) and length. */
    private fun page(w: WebView): String? {
        val s = shadowOf(w)
        val url = s.lastLoadedUrl
        val html = s.lastLoadDataWithBaseURL?.data ?: s.lastLoadData?.data
            ?: url?.takeIf { it.startsWith("file:") }?.let { File(Uri.parse(it).path!!) }?.takeIf { it.isFile }?.readText()
        if (html == null) return url
        val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).find(html)?.groupValues?.get(1)
            ?: html.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(60)
        return listOfNotNull(url, "HTML \"${title.trim()}\" (${html.length} chars)").joinToString(", ")
    }
    // endregion

    /** each shown map's last frame, drawn by drawMaps() */
    private val frames = HashMap<MapSurfaceView, Bitmap>()
    private val drawLayers = MapSurfaceView::class.java.getDeclaredMethod("drawLayers", Canvas::class.java).apply { isAccessible = true }

    private fun name(v: View) = if (v.id != View.NO_ID) try { v.resources.getResourceEntryName(v.id) } catch (e: Exception) { "" } else ""

    private fun dump(v: View, indent: String) {
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val id = name(v).let { if (it.isEmpty()) "" else " #$it" }
        println("$indent${v.javaClass.simpleName}$id [${v.left},${v.top} ${v.width}x${v.height}]$text")
        if (v is WebView) println("$indent  page: ${page(v) ?: "none"}")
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
        if (v is TextView && v.text.toString() == text && v.isClickable) return true.also { v.performClick() } // a switch toggles with no listener
        if (v is RootForTest) {
            val node = find(v.semanticsOwner.unmergedRootSemanticsNode, text)
            if (node != null) return node.config[SemanticsActions.OnClick].action?.invoke() ?: false
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) if (click(v.getChildAt(i), text)) return true
        if (v is TextView && v.text.toString() == text) {
            // the nearest clickable parent takes the tap; in a list (a dialog's items too) the row is tapped
            var row: View = v
            var p = v.parent as? View
            while (p != null && p !is AdapterView<*> && !p.isClickable) { row = p; p = p.parent as? View }
            if (p is AdapterView<*>) return p.getPositionForView(row).let { p.performItemClick(row, it, p.getItemIdAtPosition(it)) }
            p?.performClick()
            return p != null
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
