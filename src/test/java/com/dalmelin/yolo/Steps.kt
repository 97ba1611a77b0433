package com.dalmelin.yolo

import android.widget.TextView
import com.dalmelin.yolo.stubs.AppHost
import com.dalmelin.yolo.stubs.EvxVehicle
import com.dalmelin.yolo.stubs.Vehicle

/** What a test reads off the screen: the text of a shown view, by id name or text. */
fun text(id: String) = (AppHost.find(id) as TextView).text.toString()

/** A user's first steps: start the app, scan, tap the strongest vehicle, wait for its telemetry on home. */
fun pair(): Vehicle {
    AppHost.launch()
    AppHost.tap("btnConnect")
    AppHost.waitFor("three vehicles") { "贵州钢铁侠3" in AppHost.texts() }
    AppHost.tap("贵州钢铁侠1")
    AppHost.waitFor("telemetry") { text("battVehicleVoltage") == "车辆 52.4V" }
    return EvxVehicle.vehicles[0]
}
