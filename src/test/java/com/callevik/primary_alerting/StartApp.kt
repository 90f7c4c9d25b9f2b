package com.callevik.primary_alerting

import alertingserver.AlertingServer
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Retrofit sends enqueue callbacks to the main looper only when it finds itself on Android
 * (java.vm.name "Dalvik"); its platform class is initialised once in the Robolectric sandbox under
 * that name, which is then restored so that nothing else (OkHttp) takes the JVM for Android.
 */
fun useRetrofitMainLooper() {
    val vm = System.getProperty("java.vm.name")
    System.setProperty("java.vm.name", "Dalvik")
    try {
        Class.forName("retrofit2.Platform")
    } finally {
        System.setProperty("java.vm.name", vm)
    }
}

/** Whether Robolectric ships native graphics for this machine (not for Linux on Arm). */
val nativeGraphics = StartApp::class.java.getResource("/native/linux/" +
    System.getProperty("os.arch").replace("amd64", "x86_64") + "/librobolectric-nativeruntime.so") != null

/** Robolectric's runner, with native graphics (to draw the screenshot) where it has them. */
class StartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass, defaultInjector()
    .bind(Properties::class.java, Properties().apply {
        putAll(System.getProperties())
        if (nativeGraphics) put("robolectric.graphicsMode", "NATIVE")
    }).build())

/**
 * Starts the app as its host would (the start command in README.md): the alerting server stand-in
 * on 127.0.0.1 as the app's systems, then the launcher activity; prints the texts on the first
 * screen and saves a screenshot to target/start-screen.png. Not a test: surefire runs it only by name.
 */
@RunWith(StartRunner::class)
class StartApp {
    @Test
    fun start() {
        val url = AlertingServer().start()
        System.setProperty("primary_alerting.systems", url)
        useRetrofitMainLooper()
        println("Alerting server stand-in at $url")

        val context = RuntimeEnvironment.getApplication()
        val intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }

        val root = activity.window.decorView
        println("Screen of ${activityClass.simpleName}:")
        printTexts(root)
        if (!nativeGraphics) return println("No screenshot: Robolectric cannot draw on this machine")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  [${view.javaClass.simpleName}] ${view.text}")
        else if (!view.contentDescription.isNullOrBlank()) println("  [${view.javaClass.simpleName}] ${view.contentDescription}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
