package com.dalmelin.yolo.ble

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the link rests on: framing of notifications, the AT mode, and decoding each frame type. */
class ProtocolRulesTest {
    private fun feed(p: EvxFrameParser, s: String) = p.feed(s.toByteArray()).toList()

    @Test
    fun framesSplitAcrossNotificationsAreJoined() {
        val p = EvxFrameParser()
        val d = "\$D,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16#\r\n"
        val stream = d + "SetPressYes\r\n" + d
        val out = stream.chunked(20).flatMap { feed(p, it) }
        assertEquals(listOf(d, "SetPressYes\r\n", d), out)
        assertEquals(listOf<String>(), feed(p, "\$D,1,2"))   // the tail waits for its end …
        p.reset()                                           // … unless the link is reset
        assertEquals(listOf("\$J,1#\r\n"), feed(p, "\$J,1#\r\n"))
    }

    @Test
    fun atModeHandsOutTrimmedLines() {
        val p = EvxFrameParser()
        p.setAtResponseMode(true)
        val out = feed(p, "\r\n+NAME=EVX\r\nO") + feed(p, "K\r\n")
        assertEquals(listOf("+NAME=EVX", "OK"), out)
        assertEquals(EvxPacket.AtResponse(true, "OK"), EvxPacketDecoder.decode(out[1]))
        assertEquals(EvxPacket.AtResponse(false, "ERROR"), EvxPacketDecoder.decode("ERROR"))
        p.setAtResponseMode(false)
        assertEquals(listOf("OK\r\n"), feed(p, "OK\r\n"))
    }

    @Test
    fun eachFrameTypeDecodes() {
        fun dec(s: String) = EvxPacketDecoder.decode(s)
        val d16 = dec("\$D,395,390,5240,4,5,310,316,100,120,32,16,1,24,1,1,1#\r\n") as EvxPacket.D
        assertTrue(d16.newLayout); assertEquals(52.4, d16.batl!!, 1e-9); assertEquals(32, d16.km); assertEquals(1, d16.mainboard)
        val d35 = dec("\$D,50,50,1650,1650,395,390,5240,4,5,310,316,100,120,32,16,1,24,31,27,1,0,1,1,1,80,85,1,20,21,22,1,150,90,900,15#\r\n") as EvxPacket.D
        assertFalse(d35.newLayout); assertEquals(0.5, d35.motocr!!, 1e-9); assertEquals(1, d35.zf); assertEquals(90.0, d35.yaw!!, 1e-9)
        assertEquals(9.0, d35.xl2!!, 1e-9); assertEquals(1.5, d35.angularVelocity!!, 1e-9); assertEquals(21, d35.magcal)
        val j = dec("\$J,1650,1600,50,40,1,0,32,2,100,120,1,1,0,${0x35},1650,1320#\r\n") as EvxPacket.J
        assertEquals(1600, j.sc); assertEquals(3, j.evtCount); assertEquals(5, j.resultCode); assertEquals(1320, j.rr)
        val l = dec("\$L,24,31,27,1,1,0,20,20,20,1,20,29,1,15#\r\n") as EvxPacket.L
        assertFalse(l.legacyPower); assertEquals(0, l.locator3); assertEquals(2.9, l.dist4!!, 1e-9); assertEquals(1.5, l.zgro!!, 1e-9)
        val f = dec("\$F," + (0..40).joinToString(",") + "#\r\n") as EvxPacket.F
        assertEquals(6, f.speed); assertEquals(25, f.kd8); assertNull(f.lkon); assertEquals(40, f.zflags)
        val v = dec("\$V4K,21,25,23,20,24,22,19,18,20,12,8,10,9,1#\r\n") as EvxPacket.V4K
        assertEquals(2.5, v.d1M!!, 1e-9); assertEquals(0.9, v.bM!!, 1e-9); assertEquals(true, v.done)
        assertEquals(EvxPacket.Exam(1, false, "\$EXAM,1\r\n"), dec("\$EXAM,1\r\n"))
        assertEquals(EvxPacket.Exam(0, true, "\$EXAMOK,0\r\n"), dec("\$EXAMOK,0\r\n"))
        val joy = dec("JOY:scmax=3000,ylmax=2900,scmin=300,ylmin=310,sccenter=1650,ylcenter=1640,dirthresh=100,batt.type:1,maxv:54.6#\r\n") as EvxPacket.JoyConfig
        assertTrue(joy.valid); assertEquals(2900, joy.ylmax); assertEquals(mapOf("dirthresh" to 100), joy.extras)
        assertEquals(EvxPacket.BattConfig(2, 16, 58.4, 40.0, 15.2, "batt.type=2,series=16,maxv=58.4,minv=40,maxa=15.2#\r\n"),
            dec("batt.type=2,series=16,maxv=58.4,minv=40,maxa=15.2#\r\n"))
        assertEquals(EvxPacket.PressConfig(60, 45, true, "presscfg.fp=60.rp=45.pr=1\r\n"), dec("presscfg.fp=60.rp=45.pr=1\r\n"))
        assertEquals(EvxPacket.Ack.Kind.SET_PRESS_YES, (dec("SetPressYes\r\n") as EvxPacket.Ack).kind)
        assertEquals(EvxPacket.Ack.Kind.SET_ZERO_YES, (dec("SetZeroYes\r\n") as EvxPacket.Ack).kind)
        assertTrue(dec("HELLO\r\n") is EvxPacket.Raw)
    }

    @Test
    fun aBadNumberSpoilsOnlyWhatItCarries() {
        val d = EvxPacketDecoder.decode("\$D,395,390,52x0,4,5,310,316,100,120,32,16,1,24,1,1,1#\r\n") as EvxPacket.D
        assertNull(d.batl); assertEquals(0.5, d.motocr!!, 1e-9)
        val joy = EvxPacketDecoder.decode("JOY:scmax=3k,ylmax=2900,scmin=300,ylmin=310,sccenter=1650,ylcenter=1640\r\n") as EvxPacket.JoyConfig
        assertFalse(joy.valid)
        assertTrue(EvxPacketDecoder.decode("\$EXAM,2\r\n") is EvxPacket.Raw)
        assertTrue(EvxPacketDecoder.decode("\$J,1,2,3#\r\n") is EvxPacket.Raw)
    }
}
