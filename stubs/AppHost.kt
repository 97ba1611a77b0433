// Stand-in for the phone that hosts the app: Robolectric runs the launcher activity, and this object does
// what a user and the system would (taps, back, activity starts, time passing) and records what each screen
// shows. No app logic lives here.
package com.dalmelin.yolo.stubs

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.dalmelin.yolo.ui.activity.EvxControlActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

object AppHost {
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    val top: Activity get() = stack.last().get()

    /** Starts the launcher activity as the system does, on a fresh back stack. */
    fun launch(): EvxControlActivity {
        stack.clear()
        EvxVehicle.install()
        BackCamera.install()
        allowPermissions = true
        val c = Robolectric.buildActivity(EvxControlActivity::class.java).setup()
        stack.addLast(c)
        pump()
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
    fun waitFor(what: String, ms: Long = 10_000, ok: () -> Boolean) {
        var t = 0L
        while (!ok()) { check(t < ms) { "no $what within $ms ms: ${texts()}" }; pump(100); t += 100 }
    }

    /** Opens what the app started with startActivity and drops what finished. */
    private fun followActivities() {
        if (stack.isEmpty()) return
        while (stack.size > 1 && top.isFinishing) stack.removeLast().pause().stop().destroy()
        val next = shadowOf(top).nextStartedActivity ?: return
        if (next.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return answerPermissions(next)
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

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: top.window.decorView

    /** Finds a shown view by its id name, or else by its text, in the dialog on top or the activity. */
    fun find(target: String): View {
        val r = root()
        val id = r.resources.getIdentifier(target, "id", r.context.packageName)
        if (id != 0) r.findViewById<View>(id)?.let { return it }
        return views(r).firstOrNull { it is TextView && it.isShown && it.text.toString() == target }
            ?: error("no view '$target' on ${top.javaClass.simpleName}")
    }

    fun tap(target: String, long: Boolean = false) {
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

    /** Prints what the screen shows and draws it to target/screens/<name>.png. */
    fun record(name: String) {
        println("== $name (${top.javaClass.simpleName})\n" + texts().joinToString(" | "))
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
}
