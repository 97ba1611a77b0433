/*
 * Forwards each float value to AttitudeTracker.offerGroundObservation as a plain function.
 */
package com.dalmelin.yolo.ui.fragment

object GroundObservationSink : (Float) -> Unit {
    override fun invoke(v: Float) = com.dalmelin.yolo.util.AttitudeTracker.offerGroundObservation(v)
}
