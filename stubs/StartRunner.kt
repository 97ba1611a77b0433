// The app's start on this machine (the host's part only): Robolectric needs a JUnit runner for its sandbox,
// so this class launches EvxControlActivity through AppHost and runs the steps of -Dscreens, recording each
// screen. Run it with: mvn -q -Pstart test -Dscreens=home,control,...
package com.dalmelin.yolo.stubs

import android.content.ComponentName
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartRunner {
    private val tabs = listOf("home", "control", "camera", "tutorial", "follow", "settings")

    /**
     * Steps: a tab name; tap=<id or text>; hold=<id or text> (long press); wait=<ms>; back;
     * drag=<id or text>:<dx>:<dy>:<ms> (press, move by dx/dy half-widths, hold, let go); start=<activity class>.
     */
    @Test
    fun start() {
        AppHost.launch()
        AppHost.record("00-start")
        System.getProperty("screens", "home").split(',').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { i, step ->
                val (verb, arg) = step.split('=', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when (verb) {
                    in tabs -> AppHost.tap("tab${tabs.indexOf(verb)}")
                    "tap" -> AppHost.tap(arg)
                    "hold" -> AppHost.tap(arg, long = true)
                    "slide" -> arg.split(':').let { (id, step) -> AppHost.slide(id, step.toInt()) } // slide=<seek bar>:<step>
                    "wait" -> AppHost.pump(arg.toLong())
                    "back" -> AppHost.back()
                    "drag" -> arg.split(':').let { AppHost.drag(it[0], it[1].toFloat(), it[2].toFloat(), it[3].toLong()) }
                    // touch=<id>:<x>:<y>[:<x1>:<y1>] presses at fractions of the view's size, slides, lifts
                    "touch" -> arg.split(':').let { a -> val p = a.drop(1).map { it.toFloat() }; AppHost.touch(a[0], p[0], p[1], p.getOrElse(2) { p[0] }, p.getOrElse(3) { p[1] }) }
                    // pinch=<id>:<factor> spreads two fingers to factor times their distance
                    "pinch" -> arg.split(':').let { AppHost.pinch(it[0], it[1].toFloat()) }
                    // start=<activity class> the system starts an exported activity by its component name (as `am start -n` does)
                    "start" -> AppHost.top.let { a -> val cn = ComponentName.createRelative(a.packageName, arg)
                        check(a.packageManager.getActivityInfo(cn, 0).exported) { "$arg is not exported" }
                        a.startActivity(Intent().setComponent(cn).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    // remote=<yl>:<sc> the user holds the remote's stick there (its raw readings, 0..3300, centre 1650)
                    "remote" -> arg.split(':').let { s -> EvxVehicle.vehicles.forEach { it.stick = intArrayOf(s[0].toInt(), s[1].toInt()) } }
                    else -> error("unknown step '$step'")
                }
                if (verb != "drag") AppHost.pump(300)
                AppHost.record("%02d-%s".format(i + 1, step.replace(Regex("[^\\p{L}\\p{N}.-]+"), "_")))
            }
    }
}
