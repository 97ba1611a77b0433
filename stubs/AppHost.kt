// Stand-in for the phone that hosts the app: Robolectric runs the launcher activity, and this object does
// what a user and the system would (taps, back, activity starts, time passing) and records what each screen
// shows. No app logic lives here.
package com.dalmelin.yolo.stubs

import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.dalmelin.yolo.ble.fw.FirmwareUpdateChecker
import com.dalmelin.yolo.ui.activity.EvxControlActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule

object AppHost {
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    val top: Activity get() = stack.last().get()

    /** The file the user picks in the system's document picker: by default the update server's firmware image. */
    var picked: File = File(UpdateServer.root, "fw").listFiles { f -> f.extension == "bin" }!!.max().absoluteFile

    /**
     * A test's rule: its app run ends with the test, as the process would. Robolectric drops what the main looper
     * still holds when a test ends; a collector whose next value was waiting there would never run again and, still
     * subscribed, would fill the app's packet flow in the tests that follow.
     */
    fun ending(): TestRule = object : ExternalResource() {
        override fun after() {
            EvxVehicle.uninstall()
            while (stack.isNotEmpty()) runCatching { stack.removeLast().close() }
            pump(50)
        }
    }

    /** Starts the launcher activity as the system does, on a fresh back stack. */
    fun launch(): EvxControlActivity {
        // The app's previous process ends: its activities go, and with them what they were collecting
        while (stack.isNotEmpty()) runCatching { stack.removeLast().close() }
        // Animations off (the developer setting): a running animation would move Robolectric's clock on by itself
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
        EvxVehicle.install()
        BackCamera.install()
        allowPermissions = true
        RuntimeEnvironment.getApplication().getSharedPreferences("evx_settings", 0).edit()
            .putString("update_base_url", UpdateServer.start()).commit()
        FirmwareUpdateChecker::class.java.getDeclaredField("checkedThisLaunch").apply { isAccessible = true }.setBoolean(null, false)
        val c = Robolectric.buildActivity(EvxControlActivity::class.java).setup()
        stack.addLast(c)
        pump()
        waitFor("the start's app-update check") { "app/version.json" in UpdateServer.answered } // its prompt, if any, shows at once
        pump(200)
        return c.get()
    }

    /** Lets [ms] of time pass, on the main looper's clock and on the wall clock together. */
    fun pump(ms: Long = 0) {
        var t = 0L
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
            t += 10
            followActivities()
            if (stack.isNotEmpty()) BackCamera.tick(top)
        } while (t < ms)
    }

    /** Lets time pass until [ok] holds; fails after [ms] with what the screen shows. */
    fun waitFor(what: String, ms: Long = 20_000, ok: () -> Boolean) {
        var t = 0L
        while (!ok()) { check(t < ms) { "no $what within $ms ms: ${texts()}" }; pump(100); t += 100 }
    }

    /** Opens what the app started with startActivity and drops what finished. */
    private fun followActivities() {
        if (stack.isEmpty()) return
        while (stack.size > 1 && top.isFinishing) { stack.removeLast().pause().stop().destroy(); stack.last().resume() }
        val next = shadowOf(top).nextStartedActivity ?: return
        when (next.action) { // the system's screens: permissions, installs from the app allowed, install confirmed, [picked]
            PackageManager.ACTION_REQUEST_PERMISSIONS -> return answerPermissions(next)
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES -> return shadowOf(top.packageManager).setCanRequestPackageInstalls(true)
            InstallerHost.CONFIRM -> return InstallerHost.confirm()
            Intent.ACTION_OPEN_DOCUMENT -> return shadowOf(top).receiveResult(next, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        val cls = Class.forName(next.component?.className ?: return).asSubclass(Activity::class.java)
        stack.last().pause()
        stack.addLast(Robolectric.buildActivity(cls, next).setup())
    }

    /** The user's answer in the system's permission dialog. */
    var allowPermissions = true

    private fun answerPermissions(req: Intent) {
        val names = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) ?: return
        if (allowPermissions) shadowOf(top.application).grantPermissions(*names)
        val res = IntArray(names.size) { if (allowPermissions) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(top).receiveResult(req, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res))
    }

    fun back() {
        dialog()?.let { it.dismiss(); pump(); return }
        (top as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        pump()
    }

    /** One finger on [target] at (x0, y0), slid to (x1, y1) and lifted; points are fractions of the view's size. */
    fun touch(target: String, x0: Float, y0: Float, x1: Float = x0, y1: Float = y0) {
        val v = find(target)
        for ((a, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, x0, y0), Triple(MotionEvent.ACTION_MOVE, x1, y1), Triple(MotionEvent.ACTION_UP, x1, y1)))
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), a, x * v.width, y * v.height, 0))
        pump()
    }

    /** Two fingers side by side at the centre of [target], a tenth of its width apart, moved to [factor] times that. */
    fun pinch(target: String, factor: Float) {
        val v = find(target)
        val ids = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, n: Int, gap: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, ids,
            Array(n) { i -> MotionEvent.PointerCoords().apply { x = v.width / 2f + (i - 0.5f) * gap; y = v.height / 2f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        val gap = v.width / 10f; val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1, gap); send(MotionEvent.ACTION_POINTER_DOWN or second, 2, gap)
        send(MotionEvent.ACTION_MOVE, 2, gap * factor)
        send(MotionEvent.ACTION_POINTER_UP or second, 2, gap * factor); send(MotionEvent.ACTION_UP, 1, gap * factor)
        pump()
    }

    /** The dialog shown over the top activity (one over an activity below is hidden by it). */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { d ->
        d.isShowing && generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === top
    }

    /** Finds a shown view by its id name, or else by its text, in the dialog on top or else the activity. */
    fun find(target: String): View = dialog()?.let { find(it.window!!.decorView, target) } ?: find(top.window.decorView, target)
        ?: error("no view '$target' on ${top.javaClass.simpleName}")

    private fun find(r: View, target: String): View? {
        val id = r.resources.getIdentifier(target, "id", r.context.packageName)
        if (id != 0) r.findViewById<View>(id)?.let { return it }
        return views(r).firstOrNull { it is TextView && it.isShown && it.text.toString() == target }
    }

    fun tap(target: String, long: Boolean = false) {
        dialog()?.takeIf { find(it.window!!.decorView, target) == null }?.let { it.dismiss(); pump() } // a prompt without it: closed first
        var v: View = find(target)
        // a row of a list (a dialog's choices): the list takes the touch as an item click
        var row = v
        while (row.parent is View && row.parent !is AdapterView<*>) row = row.parent as View
        (row.parent as? AdapterView<*>)?.takeIf { !long }?.let { l ->
            val pos = l.getPositionForView(row)
            l.performItemClick(row, pos, l.getItemIdAtPosition(pos)); pump(); return
        }
        while (!v.isClickable && !v.isLongClickable && v.parent is View) v = v.parent as View
        if (long) v.performLongClick() else v.performClick()
        pump()
    }

    /** Presses [target] at its centre, moves by (dx, dy) half-widths, holds for [ms] and lets go. */
    fun drag(target: String, dx: Float, dy: Float, ms: Long) {
        val v = find(target)
        val c = v.width / 2f
        fun touch(action: Int, x: Float, y: Float) =
            v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, c, c)
        touch(MotionEvent.ACTION_MOVE, c + dx * c, c + dy * c)
        pump(ms)
        touch(MotionEvent.ACTION_UP, c, c)
        pump()
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** The texts that the screen (and a dialog over it) shows, in layout order. */
    fun texts(): List<String> = listOfNotNull(top.window.decorView, dialog()?.window?.decorView)
        .flatMap { views(it).filter { v -> v is TextView && v.isShown && v.text.isNotBlank() } }
        .map { (it as TextView).text.toString().replace('\n', ' ') }

    private var toasts = 0

    /** Prints what the screen shows and draws it to target/screens/<name>.png. */
    fun record(name: String) {
        println("== $name (${top.javaClass.simpleName})\n" + texts().joinToString(" | "))
        if (ShadowToast.shownToastCount() > toasts) println("toast: " + ShadowToast.getTextOfLatestToast()) // shown since the last screen
        toasts = ShadowToast.shownToastCount()
        val dir = File("target/screens").apply { mkdirs() }
        listOfNotNull(top.window.decorView, dialog()?.window?.decorView).forEachIndexed { i, v ->
            if (v.width == 0 || v.height == 0) return@forEachIndexed
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File(dir, if (i == 0) "$name.png" else "$name-dialog.png").outputStream().use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    /** Drags the seek bar [target] from its thumb to step [step] of its track and lets go, as a finger does. */
    fun slide(target: String, step: Int) {
        val s = find(target) as android.widget.SeekBar
        val track = s.width - s.paddingLeft - s.paddingRight
        fun x(p: Int) = s.paddingLeft + track * p / s.max.toFloat()
        fun touch(action: Int, p: Int) = s.dispatchTouchEvent(
            android.view.MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x(p), s.height / 2f, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, s.progress)
        touch(android.view.MotionEvent.ACTION_MOVE, step)
        touch(android.view.MotionEvent.ACTION_UP, step)
        pump()
    }
}
