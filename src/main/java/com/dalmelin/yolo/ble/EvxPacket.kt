/*
 * Models each frame of the E3-V4 protocol as one subclass of a sealed hierarchy, so a `when` over
 * an EvxPacket can be checked for exhaustiveness, and adding a subclass breaks every such `when`
 * that has no else branch. Every subclass is a data class, so equals, hashCode, copy and toString
 * cover all constructor properties, including the raw text. Most readings are nullable: null means
 * the value was absent and must not be read as zero. Only a few fields are non-null: D.newLayout,
 * L.legacyPower, JoyConfig.valid and extras, Ack.kind, and Exam.value and ack, plus AtResponse.ok.
 * Raw carries only the text, for frames that are kept without any typed fields.
 */
package com.dalmelin.yolo.ble

/**
 * Typed packet model for the E3-V4 protocol. Numeric fields are nullable so a
 * frame missing individual tokens can still be represented.
 */
sealed class EvxPacket {
    /**
     * The only property shared by all subclasses, so code that handles a packet without matching
     * its type can read just this. Each subclass declares it as a constructor property, so it
     * takes part in data-class equality. For example, two D values with identical readings but
     * different raw strings are not equal, and two values with the same raw text are unequal if
     * any parsed field differs. Callers that deduplicate frames need to choose which of these they
     * compare.
     */
    abstract val raw: String

    /** Status word (legacy or new field layout). */
    data class D(
        val newLayout: Boolean,
        val rele: Double?,
        val lble: Double?,
        val batl: Double?,
        val motocl: Double?,
        val motocr: Double?,
        val motoal: Double?,
        val motoar: Double?,
        val motosl: Int?,
        val motosr: Int?,
        val km: Int?,
        val maxa: Int?,
        val ctrl: Int?,
        val dist: Double?,
        val dir: Int?,
        val locator: Int?,
        val mainboard: Int?,
        val pa3: Int?,
        val pa0: Int?,
        val yl: Int?,
        val sc: Int?,
        val dist2: Double?,
        val dist3: Double?,
        val pstate: Int?,
        val locator3: Int?,
        val locSignal: Int?,
        val mbSignal: Int?,
        val pa7: Int?,
        val locfreq: Int?,
        val mbfreq: Int?,
        val loc3freq: Int?,
        val zf: Int?,
        val xl1: Double?,
        val xl2: Double?,
        val yaw: Double?,
        val angularVelocity: Double?,
        val magcal: Int?,
        val magfail: Int?,
        override val raw: String,
    ) : EvxPacket()

    /** Extended distance/signal/frequency/power readings. */
    data class L(
        val dist: Double?,
        val dist2: Double?,
        val dist3: Double?,
        val locator: Int?,
        val mainboard: Int?,
        val locator3: Int?,
        val locfreq: Int?,
        val mbfreq: Int?,
        val loc3freq: Int?,
        val pa7: Int?,
        val legacyPower: Boolean,
        val pwrx1: Int?,
        val pwrx3: Int?,
        val pwrxM: Int?,
        val pwfp1: Int?,
        val pwfp3: Int?,
        val pwfpM: Int?,
        val c4freq: Int?,
        val dist4: Double?,
        val locator4: Int?,
        val zgro: Double?,
        val pwrx4: Int?,
        val pwfp4: Int?,
        override val raw: String,
    ) : EvxPacket()

    /** Motion telemetry. */
    data class F(
        val cx: Double?,
        val cy: Double?,
        val dx: Double?,
        val dy: Double?,
        val cddist: Double?,
        val cdangle: Double?,
        val speed: Int?,
        val action: Int?,
        val isdactive: Int?,
        val seck: Int?,
        val secn: Int?,
        val secax: Int?,
        val secpin: Int?,
        val dsek: Int?,
        val fx: Double?,
        val fy: Double?,
        val fvalid: Int?,
        val eph: Int?,
        val efl: Int?,
        val rc: Double?,
        val rd: Double?,
        val bhi: Int?,
        val wz1: Int?,
        val wz2: Int?,
        val yaw: Double?,
        val kd8: Int?,
        val stg: Int?,
        val turn: Double?,
        val mag: Double?,
        val d0x: Double?,
        val d0y: Double?,
        val pflag: Int?,
        val lky: Int?,
        val ad: Int?,
        val lkon: Int?,
        val d0fx: Double?,
        val d0fy: Double?,
        val d0fflag: Int?,
        val d0kc: Int?,
        val d0kf: Int?,
        val revkd0: Int?,
        val revhit: Int?,
        val zflags: Int?,
        override val raw: String,
    ) : EvxPacket()

    /** Battery configuration: type, series, max/min voltage and max current. */
    data class BattConfig(
        val type: Int?,
        val series: Int?,
        val maxVoltage: Double?,
        val minVoltage: Double?,
        val maxCurrent: Double?,
        override val raw: String,
    ) : EvxPacket()

    /** Front/rear pressure + reverse flag. */
    data class PressConfig(
        val frontPressure: Int?,
        val rearPressure: Int?,
        val pressureReverse: Boolean?,
        override val raw: String,
    ) : EvxPacket()

    /** Metric block with a completion flag. */
    data class V4K(
        val d13: Double?,
        val d1M: Double?,
        val d3M: Double?,
        val t13: Double?,
        val t1M: Double?,
        val t3M: Double?,
        val d41: Double?,
        val d43: Double?,
        val d4M: Double?,
        val b4: Double?,
        val b1: Double?,
        val b3: Double?,
        val bM: Double?,
        val done: Boolean?,
        override val raw: String,
    ) : EvxPacket()

    /** Joystick ranges and centres, with any extra named values. */
    data class JoyConfig(
        val scmax: Int?,
        val ylmax: Int?,
        val scmin: Int?,
        val ylmin: Int?,
        val sccenter: Int?,
        val ylcenter: Int?,
        val valid: Boolean,
        val extras: Map<String, Int?>,
        override val raw: String,
    ) : EvxPacket()

    /** Result block. */
    data class J(
        val yl: Int?,
        val sc: Int?,
        val pa3: Int?,
        val pa0: Int?,
        val pa7: Int?,
        val pstate: Int?,
        val km: Int?,
        val ctrl: Int?,
        val motosl: Int?,
        val motosr: Int?,
        val zf: Int?,
        val magcal: Int?,
        val magfail: Int?,
        val resultByte: Int?,
        val evtCount: Int?,
        val resultCode: Int?,
        val fr: Int?,
        val rr: Int?,
        override val raw: String,
    ) : EvxPacket()

    /** Acknowledgement: SET_PRESS_YES / SET_ZERO_YES */
    data class Ack(
        val kind: Kind,
        override val raw: String,
    ) : EvxPacket() {
        // There are exactly two constants, so a `when` on Kind without an else branch is
        // exhaustive. Adding a constant turns every such expression into a compile error until it
        // handles the new case, and saved ordinals shift if the new constant is placed before an
        // existing one. Ack's equality compares the kind together with the raw text, so two
        // acknowledgements of the same kind are equal only when their raw strings also match.
        enum class Kind { SET_PRESS_YES, SET_ZERO_YES }
    }

    /** Exam value with an acknowledgement flag. */
    data class Exam(
        val value: Int,
        val ack: Boolean,
        override val raw: String,
    ) : EvxPacket()

    /** AT command response. */
    data class AtResponse(
        val ok: Boolean,
        override val raw: String,
    ) : EvxPacket()

    /** Frame carrying only its raw text. */
    data class Raw(override val raw: String) : EvxPacket()
}
