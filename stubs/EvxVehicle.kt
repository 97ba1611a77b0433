// Stand-in for the vehicle, a BLE peripheral, behind Robolectric's Bluetooth shadows: vehicles named "EVX-…" advertise,
// serve FFF0 (FFF1 notify, FFF2 write), answer what the app writes and stream the frames EvxPacketDecoder reads.
package com.dalmelin.yolo.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.dalmelin.yolo.ble.EvxBleManager
import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The vehicles around the phone. GATT callbacks reach the app one after another on one "binder" thread, scan
 * results on the main thread, as on a phone; notifications are cut to the negotiated MTU (23 → 20-byte pieces).
 *
 * To add a command: one branch in [Vehicle.command]. To add a streamed frame: one line in [Vehicle.stream], with
 * its builder beside the others. Commands that are bytes rather than lines come in at [Vehicle.onWrite].
 */
object EvxVehicle {
    private var world: World? = null
    val vehicles: List<Vehicle> get() = world!!.vehicles

    /**
     * The phone as the app starts: Bluetooth on, nearby-devices allowed, the vehicles in range. Robolectric keeps
     * the app's BLE singleton between runs, so what a new process would not hold is dropped. Within one test the
     * vehicles stay as they are: restarting the app does not restart them.
     */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter()).setEnabled(true)
        val w = world
        if (w?.app === app) w.binder.submit { w.vehicles.forEach { it.link?.end() } }.get()
        else { w?.binder?.shutdownNow()?.also { w.binder.awaitTermination(2, TimeUnit.SECONDS) }; world = World(app) }
        newAppProcess()
    }

    /** The vehicles leave when the test ends: no more frames reach an app that is gone. */
    fun uninstall() {
        world?.binder?.shutdownNow()?.also { world?.binder?.awaitTermination(2, TimeUnit.SECONDS) }
        world = null
    }

    private fun adapter() = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter

    /** What the BLE singleton holds in memory starts over, as in a new process. */
    private fun newAppProcess() = with(EvxBleManager) {
        scope.coroutineContext.job.children.drop(1).forEach { it.cancel() } // all but the writer loop, launched first
        chunkWriteCb?.complete(-1); descriptorWriteCb?.complete(-1)
        closeGatt(); stopScan(); rawRxListener = null
        updateState { EvxBleManager.EvxBleState() }
        setUpgradeMode(false); setWaitingForAt(false)
        (devices as MutableStateFlow).value = emptyList()
        (packets as MutableSharedFlow).resetReplayCache(); (log as MutableSharedFlow).resetReplayCache()
        lastV4K = null
    }

    private class World(val app: Application) {
        val binder: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "evx-binder").apply { isDaemon = true } }
        val vehicles = listOf(
            Vehicle("EVX-7A21", "C8:47:8C:7A:21:01", -52, binder),
            Vehicle("EVX-3B07", "C8:47:8C:3B:07:02", -67, binder),
            Vehicle("EVX-90C4", "C8:47:8C:90:C4:03", -83, binder),
        )
        private val main = Handler(Looper.getMainLooper())

        init {
            vehicles[1].apply { exam = 1; magcal = 0 }  // its driver passed the exam; its compass was never calibrated
            vehicles.forEach { v ->
                val device = adapter().getRemoteDevice(v.address)
                shadowOf(device).setName(v.name)
                shadowOf(device).setGattConnectionInterceptor { gatt -> v.attach(gatt) }
            }
            every(100) { vehicles.forEach { it.tick() } }
            every(250) { main.post { advertise() } }
        }

        private fun every(ms: Long, task: () -> Unit) =
            binder.scheduleAtFixedRate({ runCatching(task).onFailure { it.printStackTrace() } }, ms, ms, TimeUnit.MILLISECONDS)

        /** One advertisement of each vehicle that is in range and not linked, to every running scan. */
        private fun advertise() {
            if (RuntimeEnvironment.getApplication() !== app) return   // posted before the next test's app came up
            val scanner = adapter().bluetoothLeScanner ?: return
            for (v in vehicles) if (v.inRange && v.link?.up != true) {
                val result = ScanResult(adapter().getRemoteDevice(v.address), v.advert(), v.rssi, SystemClock.elapsedRealtimeNanos())
                shadowOf(scanner).scanCallbacks.toList().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
        }
    }
}

/** One vehicle: its settings survive links; a link carries the page subscription and phone control. */
class Vehicle internal constructor(name: String, val address: String, @Volatile var rssi: Int,
                                   private val binder: ScheduledExecutorService) {
    @Volatile var name = name
    /** Out of range: links drop, no advertising; back in range, a pending (auto) connection comes up. */
    @Volatile var inRange = true
        set(value) { field = value; if (!value) binder.execute { link?.down(8) } }
    /** Every command line the vehicle received, in order. */
    val heard = CopyOnWriteArrayList<String>()
    /** Connection attempts still to fail, as a phone reports one that timed out (status 133). */
    @Volatile var refuse = 0

    // Settings, as the app last wrote them
    @Volatile var exam = 0
    var battType = 1; var series = 13; var maxV = 54.6; var minV = 45.5; var maxA = 16.3
    var fp = 50; var rp = 50; var pr = 0
    var joyCfg = linkedMapOf("scmax" to 3000, "ylmax" to 3000, "scmin" to 300, "ylmin" to 300,
        "sccenter" to 1650, "ylcenter" to 1650, "dirthresh" to 100)
    var maxa = 16; var vmax = 60; var vspd = 40; var ramp = 2.0; var d8 = 0
    val settings = HashMap<String, Int>()

    // Firmware: the image last flashed; the bootloader (MBL) while the MCU runs it
    @Volatile var firmware: ByteArray? = null; private set
    /** Each entry fails one flash write of that block (by index): the bootloader NAKs it. */
    val failWrites = CopyOnWriteArrayList<Int>()
    private var armedAt = -1L
    private var mbl: Mbl? = null
    /** The transfer the bootloader was told of (size -1: none), the image so far and the block coming in. */
    private class Mbl(var size: Int = -1, var crc: Int = 0, val image: ByteArrayOutputStream = ByteArrayOutputStream(),
                      val block: ByteArrayOutputStream = ByteArrayOutputStream())

    // Driving state
    @Volatile var speed = 0.0; private set          // km/h, signed
    private var turn = 0.0; private var yaw = 90.0; private var yawRate = 0.0
    private var cur = 0.4; private var temp = 31.0; private var batl = 52.4

    // Control tab: the remote's stick as the vehicle reads it (YL, SC), the brake mode, the compass calibration
    @Volatile var stick = intArrayOf(1650, 1650)
    var brake = 0
    @Volatile var magcal = 1; @Volatile var magfail = 0
    /** How a compass calibration (the car pushed round once by hand, 3 s here) ends: 1 done, 4 magnets near, 6 poor. */
    @Volatile var magResult = 1
    private var magEvt = 0; private var magCode = 0; private var magAt = 0L

    internal var link: Link? = null
    private fun now() = System.nanoTime() / 1_000_000

    fun dropLink() = binder.execute { link?.down(8) }

    internal fun advert(): ScanRecord {
        val n = name.toByteArray()
        return ScanRecord.parseFromBytes(byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0xF0.toByte(), 0xFF.toByte(),
            (n.size + 1).toByte(), 0x09) + n)
    }

    internal fun attach(gatt: BluetoothGatt) {
        val l = Link(gatt)
        binder.execute { link?.end(); link = l }
    }

    internal fun tick() {
        val l = link
        if (l != null && l.closed) { l.end(); link = null }
        else if (l != null && !l.up && inRange && now() >= l.retryAt) if (refuse > 0) { refuse--; l.fail() } else l.connect()
        physics(l?.takeIf { it.up && it.phone })
        if (l?.up == true) l.tick()
        if (magAt in 1..now()) magDone()
    }

    /** The calibration ends: J's result byte counts one more event with its code; a good one is stored. */
    private fun magDone() {
        magAt = 0; magEvt = (magEvt + 1) % 16; magCode = magResult
        if (magResult == 1) { magcal = 1; magfail = 0 } else if (magResult == 6) magfail = 1
    }

    private fun physics(l: Link?) {
        val fwd = if (l == null) 0.0 else (l.joy[0] - l.joy[1]) / 100.0
        turn = if (l == null) 0.0 else (l.joy[3] - l.joy[2]) / 100.0
        val target = (if (l?.ctrl == 2) fwd * 6.0 else sign(fwd) * (l?.speedSet ?: 0.0)).coerceIn(-vmax / 10.0, vmax / 10.0)
        val step = 0.1 * 9.0 / ramp
        speed += (target - speed).coerceIn(-2 * step, step)
        yawRate = turn * 45.0
        yaw = (yaw + yawRate * 0.1 + 360) % 360
        cur = 0.4 + abs(speed) * 0.55 + abs(turn) * 1.2
        temp += (30 + cur * 2.5 - temp) * 0.005
        batl = 52.4 - cur * 0.08
    }

    /**
     * Bytes the app wrote to FFF2, framed into command lines. The bootloader takes its raw blocks here before the
     * framing, all but the app's text lines between blocks (FWARM keepalive, stop frame, FWIAP restart), which
     * go to [boot].
     */
    private fun Link.onWrite(data: ByteArray) {
        val line = String(data, Charsets.ISO_8859_1).let { it.endsWith("\r\n") && it.trimEnd().all { c -> c in ' '..'~' } }
        mbl?.takeIf { it.size >= 0 && !(it.block.size() == 0 && line) }?.let { return take(it, data) }
        rx.append(String(data, Charsets.ISO_8859_1))
        while (true) {
            // SETMAX ends at '#' without CR LF; everything else ends at CR LF
            val end = if (rx.startsWith("SETMAX") && rx.contains('#')) rx.indexOf("#") + 1
                else rx.indexOf("\r\n").takeIf { it >= 0 }?.plus(2) ?: break
            val cmd = rx.substring(0, end).trim(); rx.delete(0, end)
            if (cmd.isNotEmpty()) { heard += cmd; heardAt = now(); runCatching { command(cmd) } } // a bad line is ignored
        }
    }

    /** One command line from the app, and the vehicle's answer. */
    private fun Link.command(c: String) {
        mbl?.takeIf { c != "FWIAP" }?.let { return boot(c, it) }
        val args = c.substringAfter(',').substringBeforeLast('#').split(',').filter { it.isNotEmpty() }
        when {
            c.startsWith("FWARM=") -> armedAt = if (c == "FWARM=1") now() else -1
            c == "FWIAP" -> if (mbl != null || armedAt >= 0 && now() - armedAt < 15_000) { // armed (app resends in 10 s): (re)start the bootloader
                send("FWIAP,OK\r\n"); session = false; tab = -1; phone = false; mbl = Mbl()
                binder.schedule({ send("MBL,READY\r\n") }, 300, TimeUnit.MILLISECONDS)
            }
            c == "CONNECTED" -> { session = true; send(joyFrame(battSegment = true)); send(pressFrame()) }
            c == "HEARTBEAT" -> Unit
            c == "DISCONN" -> { session = false; tab = -1; phone = false }
            c.startsWith("\$M,") -> {          // a page's settings come with its subscription
                tab = args[0].toInt()
                if (tab == 1) { send(joyFrame(battSegment = false)); send(pressFrame()) }
                if (tab == 5) send(battFrame())
            }
            c == "P1" -> phone = true
            c == "P0" -> { phone = false; joy.fill(0) }
            c.startsWith("\$C,") -> if (phone) {
                for (i in 0..3) joy[i] = args[i].toInt()
                ctrl = args[4].toInt(); zf = args[5].toInt(); speedSet = args.getOrNull(6)?.toDouble() ?: speedSet
            }
            c.startsWith("SETPRESS.") -> with(fields(c)) {
                fp = getValue("fp").toInt(); rp = getValue("rp").toInt(); pr = getValue("pr").toInt()
                send("SetPressYes\r\n"); send(pressFrame())
            }
            c.startsWith("setbatt.") -> with(fields(c)) {
                battType = getValue("type").toInt(); series = getValue("series").toInt()
                maxV = getValue("maxV").toDouble(); minV = getValue("minV").toDouble(); maxA = getValue("maxA").toDouble()
                send(battFrame())
            }
            c.startsWith("SETMAX.") -> {
                c.removeSuffix("#").split('.').drop(1).forEach { joyCfg[it.substringBefore(':').lowercase()] = it.substringAfter(':').toInt() }
                send(joyFrame(battSegment = false))
            }
            c == "REQUEST_CALIBRATION_DATA" -> send(joyFrame(battSegment = false))
            c.startsWith("\$BK,") -> brake = args[0].toInt()
            c == "MAGCAL2#" -> magAt = now() + 3000
            c.startsWith("\$RMP,") -> ramp = args[0].toDouble()
            c.startsWith("\$VMAX,") -> vmax = args[0].toInt()
            c.startsWith("\$VSPD,") -> vspd = args[0].toInt()
            c.startsWith("SETD8.") -> { d8 = c.substring(6).removeSuffix("#").toInt(); dOn = true }
            c.startsWith("\$EXAM,GET") -> send("\$EXAM,$exam\r\n")
            c.startsWith("\$EXAM,SET,") -> { exam = args[1].toInt(); send("\$EXAMOK,$exam\r\n") }
            c == "PAIRING_START" -> Unit    // the remote pairs over its own radio; nothing comes back over BLE
            c.startsWith("AT", ignoreCase = true) -> send(at(c.uppercase(Locale.ROOT), c))
            c.startsWith("SET") && '=' in c -> c.substring(3).split('=').let { (k, v) ->
                settings[k] = v.toInt(); if (k == "current") maxa = v.toInt()
            }
            else -> Unit                    // unknown lines are ignored
        }
    }

    /** A line to the bootloader: FWIAP,<size>,<crc hex> announces a transfer; others are ignored. */
    private fun Link.boot(c: String, m: Mbl) {
        val a = c.split(',')
        if (a[0] == "FWIAP" && a.size == 3) {
            if (a[1].toInt() > 61440) return send("MBL,TOOBIG\r\n")
            m.size = a[1].toInt(); m.crc = a[2].toLong(16).toInt(); m.image.reset(); m.block.reset()
            send("MBL,OK\r\n")
        }
    }

    /** Image bytes: each block of 128 (the last one shorter) is flashed and ACKed, or NAKed and dropped; then the CRC. */
    private fun Link.take(m: Mbl, data: ByteArray) {
        for (b in data) {
            m.block.write(b.toInt())
            if (m.block.size() < minOf(128, m.size - m.image.size())) continue
            if (failWrites.remove(m.image.size() / 128)) send("\u0015") else { m.block.writeTo(m.image); send("\u0006") }
            m.block.reset()
            if (m.image.size() < m.size) continue
            val image = m.image.toByteArray()
            if (stm32Crc(image) != m.crc) { m.size = -1; return send("MBL,CRCFAIL\r\n") }
            send("MBL,CRCOK\r\n")
            firmware = image; mbl = null; session = false // jumps to the new firmware, which waits for CONNECTED
        }
    }

    /** The STM32 CRC unit over little-endian words; a short tail reads as erased flash (0xFF). */
    private fun stm32Crc(b: ByteArray): Int {
        var crc = -1
        for (i in b.indices step 4) {
            crc = crc xor (0..3).fold(0) { w, k -> w or ((b.getOrElse(i + k) { -1 }.toInt() and 0xFF) shl 8 * k) }
            repeat(32) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    private fun at(u: String, c: String) = when {
        u == "AT" -> "OK"
        u == "AT+NAME?" -> "+NAME=$name\r\nOK"
        u.startsWith("AT+NAME=") -> { name = c.substring(8); "OK" }
        else -> "ERROR"
    } + "\r\n"

    /** `key=value` fields of the app's '.'-separated settings lines (a value may hold a decimal point). */
    private fun fields(c: String) =
        Regex("(\\w+)=(-?[\\d.]+?)(?=\\.[A-Za-z]|#|$)").findAll(c).associate { it.groupValues[1] to it.groupValues[2] }

    /** The frames the page [Link.tab] subscribed to, every [Link.n]th tick of 100 ms. */
    private fun Link.stream() {
        if (tab == 4) follow()
        when (tab) {
            0, 5 -> if (n % 2 == 0) send(dFrame())
            1 -> if (n % 2 == 0) send(jFrame())
            4 -> { if (n % 2 == 0) send(fFrame()); if (n % 5 == 0) send(lFrame()); if (n % 10 == 0) send(v4kFrame()) }
        }
    }

    private fun frame(tag: String, vararg v: Any) = "\$$tag," + v.joinToString(",") + "#\r\n"
    private fun x(d: Double, k: Int) = (d * k).roundToInt()
    private fun n(d: Double) = if (d == Math.floor(d)) d.toLong().toString() else d.toString()
    private fun rpm(kmh: Double) = (kmh / 0.0359379).roundToInt()
    private fun rpmL() = rpm(speed + turn * 1.5); private fun rpmR() = rpm(speed - turn * 1.5)
    private fun dir() = when {
        abs(turn) > 0.3 && abs(speed) < 0.5 -> if (turn < 0) 3 else 4
        speed > 0.05 -> 1; speed < -0.05 -> 2; else -> 0
    }

    private fun Link.dFrame() = frame("D", fp, rp, joyCfg.getValue("ylcenter"), joyCfg.getValue("sccenter"),
        395, 390, x(batl, 100), x(cur + turn * 0.3, 10), x(cur - turn * 0.3, 10), x(temp, 10), x(temp + 0.6, 10),
        rpmL(), rpmR(), x(speed, 10), maxa, ctrl, 24, 31, 27, dir(), 0, 1, 1, 1, 80, 85, 1, 20, 20, 20,
        zf, 150, 150, x(yaw, 10), x(yawRate, 10))

    private fun Link.jFrame() = frame("J", stick[0], stick[1], fp, rp, 1, 0,
        x(speed, 10), ctrl, rpmL(), rpmR(), zf, magcal, magfail, magEvt shl 4 or magCode, fp * 33, rp * 33)

    // Follow (tab 4): someone carries the remote round the car; with a D point set the vehicle turns in place after it
    @Volatile var dOn = false                       // SETD8 set a D point: 2.5 m towards k·45° (k = d8)
    private var walk = 0; private var walk0 = 0.0   // 100 ms steps on tab 4; the heading when the remote left V1
    private var cal = 0; private var fRate = 0.0    // anchor calibration samples this power-on; follow turn in °/s
    private val anchors = listOf(0.0 to 0.43, -0.3 to 0.0, 0.0 to -0.43, 0.3 to 0.0) // V1 front, V3 left, MB rear, C4 right
    private fun docked() = walk % 330 < 50
    private fun wrap(a: Double) = ((a + 180) % 360 + 360) % 360 - 180
    private fun bearing(p: Pair<Double, Double>) = Math.toDegrees(Math.atan2(p.first, p.second))
    private fun cell(deg: Double) = Math.round(wrap(deg) / 10).toInt()   // 36 sectors of 10°

    /** The remote in car-frame metres (right, forward): 5 s on V1, 3 s out to 2.5 m, 22 s once round the car, 3 s back. */
    private fun remote(): Pair<Double, Double> {
        val s = walk % 330 - 50
        if (s < 0) return 0.0 to 0.5
        val r = if (s < 30) 0.5 + s / 15.0 else if (s < 250) 2.5 + 0.5 * Math.sin((s - 30) * Math.PI / 55) else 2.5 - (s - 250) / 15.0
        val a = Math.toRadians(if (s < 250) walk0 + maxOf(0, s - 30) * 360 / 220.0 - yaw else wrap(walk0 - yaw) * (280 - s) / 30)
        return r * Math.sin(a) to r * Math.cos(a)
    }

    /** One step: the remote moves on, the anchors calibrate while it rests on V1, the vehicle turns to keep it at D. */
    private fun follow() {
        walk++
        if (docked()) { walk0 = yaw; if (cal < 20) cal++ }
        val e = wrap(bearing(remote()) - d8 * 45.0)
        fRate = if (dOn && !docked() && abs(e) > 20) sign(e) * 30 else 0.0
        yaw = (yaw + fRate * 0.1 + 360) % 360
    }

    private fun fFrame(): String {
        val c = remote(); val a = d8 * Math.PI / 4; val on = dOn && !docked()
        val d = if (dOn) 2.5 * Math.sin(a) to 2.5 * Math.cos(a) else 0.0 to 0.0
        val e = wrap(bearing(c) - d8 * 45.0); val w = rpm(fRate / 20)
        return frame("F", x(c.first, 1000), x(c.second, 1000), x(d.first, 1000), x(d.second, 1000),
            x(Math.hypot(c.first - d.first, c.second - d.second), 1000), x(e, 100), x(speed, 10), if (fRate > 0) 4 else if (fRate < 0) 3 else 0,
            if (dOn) 1 else 0, cell(bearing(c)), 36, 0, 0, if (dOn) cell(d8 * 45.0) else -99, 0, 0, 0, if (on) 2 else 0, 0, 0, 0,
            if (on) 6 else if (dOn) 5 else 1, rpmL() + w, rpmR() - w, x(yaw, 10), d8, x(e, 1), x(wrap(walk0 - yaw), 10), x(yaw, 10),
            x(c.first - d.first, 1000), x(c.second - d.second, 1000), if (dOn) 1 else 0, if (on) x((yaw + e + 360) % 360, 10) else 32767,
            d8 * 450, 0, 0, 0, -99, -99, -99, 0)
    }

    /** The legacy layout, which carries the signal powers: the car's body shades the anchors on its far side. */
    private fun lFrame(): String {
        val c = remote()
        val d = anchors.map { (ax, ay) -> Math.hypot(c.first - ax, c.second - ay) }
        val fp = anchors.indices.map { -(620 + x(d[it] * 60, 1) + if (anchors[it].first * c.first + anchors[it].second * c.second < 0) 90 else 0) }
        fun hz(i: Int) = 19 + (walk / 7 + i) % 3
        return frame("L", x(d[2], 10), x(d[0], 10), x(d[1], 10), 1, 1, 1, hz(0), hz(2), hz(1), if (docked()) 1 else 0,
            fp[0] + 25, fp[1] + 25, fp[2] + 25, fp[0], fp[1], fp[2], hz(3), x(d[3], 10), 1, x(yawRate + fRate, 10), fp[3] + 25, fp[3])
    }

    /** Anchor calibration with C4 held on V1: distances (dm) carry both anchors' biases (mm), learnt over 20 samples. */
    private fun v4kFrame(): String {
        val bias = listOf(8, 10, 9, 12)                 // V1, V3, MB, C4
        fun m(i: Int, j: Int, at: Int = i, b: Int = 1) = x(Math.hypot(anchors[at].first - anchors[j].first,
            anchors[at].second - anchors[j].second) + b * (bias[i] + bias[j]) / 1000.0, 10)
        val est = bias.map { it * cal / 20 }
        return frame("V4K", m(0, 1), m(0, 2), m(1, 2), m(0, 1, b = 0), m(0, 2, b = 0), m(1, 2, b = 0),
            m(3, 0, at = 0), m(3, 1, at = 0), m(3, 2, at = 0), est[3], est[0], est[1], est[2], if (cal >= 20) 1 else 0)
    }

    /** The joystick calibration; pushed on CONNECTED with the battery settings after it (':' keeps them out of JOY's fields). */
    private fun joyFrame(battSegment: Boolean) = "JOY:" + joyCfg.entries.joinToString(",") { "${it.key}=${it.value}" } +
        (if (battSegment) ",batt.type:$battType,series:$series,maxv:${n(maxV)},minv:${n(minV)},maxa:${n(maxA)}#" else "") + "\r\n"

    private fun battFrame() = "batt.type=$battType,series=$series,maxv=${n(maxV)},minv=${n(minV)},maxa=${n(maxA)}#\r\n"

    private fun pressFrame() = "presscfg.fp=$fp.rp=$rp.pr=$pr\r\n"

    /** The GATT link to one BluetoothGatt of the app; the shadow hands the app's calls to this callback. */
    internal inner class Link(private val gatt: BluetoothGatt) : BluetoothGattCallback() {
        private val shadow = shadowOf(gatt)
        private val app = shadow.gattCallback
        private val notifyChar = BluetoothGattCharacteristic(uuid("FFF1"), PROPERTY_NOTIFY, 1).apply {
            addDescriptor(BluetoothGattDescriptor(uuid("2902"), 1 or 16))
        }
        val closed get() = shadow.isClosed
        @Volatile var up = false
        var retryAt = now() + 60
        private var mtu = 23; private var notifying = false; private var status = 0

        // the session on this link
        val rx = StringBuilder()
        var session = false; var tab = -1; var phone = false; var n = 0; var heardAt = 0L
        val joy = IntArray(4); var ctrl = 1; var zf = 0; var speedSet = 0.0

        init {
            shadow.setGattCallback(null) // calls fail until the link is up
            shadow.addDiscoverableService(BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(uuid("FFF2"), PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE, 16))
                addCharacteristic(notifyChar)
            })
            shadow.allowCharacteristicNotification(notifyChar)
        }

        private fun uuid(s: String) = UUID.fromString("0000$s-0000-1000-8000-00805f9b34fb")

        /** A callback to the app, after the current one, unless the app closed this gatt. */
        private fun toApp(block: () -> Unit) = binder.execute { if (!closed && link === this) block() }

        fun connect() {
            mtu = 23; notifying = false; session = false; tab = -1; phone = false; joy.fill(0); rx.setLength(0)
            up = true; status = 0
            shadow.setGattCallback(this)
            shadow.notifyConnection(address)
        }

        /** The attempt fails without the link coming up. */
        fun fail() { status = 133; onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED) }

        /** The link drops ([status] 8: supervision timeout); a gatt the app keeps comes up again in range. */
        fun down(status: Int) { if (up) { this.status = status; shadow.notifyDisconnection(address) } }

        /** The link ends without a word to the app (its process is gone). */
        fun end() { up = false; shadow.setGattCallback(null); if (link === this) link = null }

        fun tick() {
            n++
            if (tab >= 0 && now() - heardAt > 15_000) tab = -1 // the app went quiet: stop streaming
            if (session) stream()
        }

        fun send(frame: String) {
            val bytes = frame.toByteArray(Charsets.ISO_8859_1)
            for (i in bytes.indices step mtu - 3) {
                val piece = bytes.copyOfRange(i, minOf(i + mtu - 3, bytes.size))
                toApp { if (up && notifying) { notifyChar.value = piece; app.onCharacteristicChanged(gatt, notifyChar, piece) } }
            }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                up = false; shadow.setGattCallback(null); retryAt = now() + 1500
            }
            val s = if (newState == BluetoothProfile.STATE_DISCONNECTED) status else st
            toApp { app.onConnectionStateChange(g, s, newState) }
        }

        override fun onMtuChanged(g: BluetoothGatt, want: Int, st: Int) = toApp { mtu = minOf(want, 23); app.onMtuChanged(g, mtu, 0) }

        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) = toApp { app.onServicesDiscovered(g, st) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) {
            val on = (d.value ?: byteArrayOf())[0].toInt() != 0
            toApp { notifying = on; app.onDescriptorWrite(g, d, st) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            val data = c.value.copyOf()
            toApp { onWrite(data); app.onCharacteristicWrite(g, c, st) }
        }

        override fun onReadRemoteRssi(g: BluetoothGatt, r: Int, st: Int) = toApp { app.onReadRemoteRssi(g, rssi, 0) }
    }
}
