/*
 * Converts one text frame into an EvxPacket. decode picks a branch from the frame's leading text.
 * The $-prefixed decoders cut out the comma-separated body with body, then read fields by position
 * through readInt and readDouble, dividing many of them by 10, 100 or 1000. The field count
 * decides which layout applies, and fields beyond the received count become null. Frames matching
 * no prefix, or whose count fits no D, J, L, F or V4K layout, come back as EvxPacket.Raw with the
 * original text; the object holds no state, so calls are independent.
 */
package com.dalmelin.yolo.ble

// Decodes EVX text frames into packets. Each frame prefix maps to one branch here.
object EvxPacketDecoder {

    /**
     * Branches are tried top to bottom, and the first matching prefix wins. "$EXAMOK," cannot
     * match the "$EXAM," test, because the character after "$EXAM" is 'O', not ','. So these two
     * branches do not depend on their order.
     */
    fun decode(frame: String): EvxPacket = when {
        frame.startsWith("\$D,") -> decodeD(frame)
        frame.startsWith("\$J,") -> decodeJ(frame)
        frame.startsWith("\$L,") -> decodeL(frame)
        frame.startsWith("\$F,") -> decodeF(frame)
        frame.startsWith("\$V4K,") -> decodeV4K(frame)
        // The text after the prefix is trimmed and must be exactly 0 or 1. For example, "$EXAMOK,
        // 1" gives Exam(1, true), while "$EXAMOK,2" or a non-number falls back to Raw.
        frame.startsWith("\$EXAMOK,") -> frame.substring("\$EXAMOK,".length).trim().toIntOrNull()
            ?.takeIf { it == 0 || it == 1 }?.let { EvxPacket.Exam(it, true, frame) } ?: EvxPacket.Raw(frame)
        // 6 is the length of "$EXAM,". The result is flagged false, which separates it from the
        // EXAMOK acknowledgement.
        frame.startsWith("\$EXAM,") -> frame.substring(6).trim().toIntOrNull()
            ?.takeIf { it == 0 || it == 1 }?.let { EvxPacket.Exam(it, false, frame) } ?: EvxPacket.Raw(frame)
        // The JOY, batt and presscfg branches return their own config types even when the content
        // is malformed; they do not return Raw.
        frame.startsWith("JOY:") -> decodeJoy(frame)
        frame.startsWith("batt.") -> decodeBatt(frame)
        frame.startsWith("presscfg.") -> decodePressCfg(frame)
        frame.startsWith("SetPressYes") -> EvxPacket.Ack(EvxPacket.Ack.Kind.SET_PRESS_YES, frame)
        frame.startsWith("SetZeroYes") -> EvxPacket.Ack(EvxPacket.Ack.Kind.SET_ZERO_YES, frame)
        // "OK" and "ERROR" are matched by whole-string equality, so trailing whitespace or a line
        // ending makes the frame Raw.
        frame == "OK" -> EvxPacket.AtResponse(true, frame)
        frame == "ERROR" -> EvxPacket.AtResponse(false, frame)
        else -> EvxPacket.Raw(frame)
    }

    // Extract the body between the prefix and the next `#` terminator, split by `,`.
    private fun body(frame: String, prefix: String): List<String> {
        val start = frame.indexOf(prefix)
        // The search for '#' starts after the prefix, so a '#' earlier in the frame is ignored.
        val end = frame.indexOf('#', start + prefix.length)
        // If the prefix or terminator is missing, the result is an empty list. Every $-decoder
        // then falls back to Raw, because 0 fields fits none of their size checks.
        if (start == -1 || end == -1) return emptyList()
        // Example: for "$D,1,2#", start is 0 and end is 6, so substring(3, 6) is "1,2", which
        // splits to ["1", "2"]. Empty fields stay as "" and later read as null.
        return frame.substring(start + prefix.length, end).split(',')
    }

    /**
     * Gives null both for an index past the end and for text that is not a number.
     */
    private fun readDouble(list: List<String>, i: Int) = list.getOrNull(i)?.toDoubleOrNull()
    /**
     * Trims before parsing, so " 12" reads as 12.
     */
    private fun readInt(list: List<String>, i: Int) = list.getOrNull(i)?.trim()?.toIntOrNull()

    // D status packet: a 16-field compact layout or a 27+ field layout with date fields first.
    private fun decodeD(frame: String): EvxPacket {
        val v = body(frame, "\$D,")
        // The compact layout needs exactly 16 fields. A frame with 17 to 26 fields fits neither
        // layout and reaches the Raw return.
        if (v.size == 16) {
            // The first three values are divided by 100 (2534 becomes 25.34) and the next four by
            // 10. The trailing nulls fill the slots that only the extended layout supplies.
            return EvxPacket.D(
                true,
                readDouble(v, 0)?.div(100), readDouble(v, 1)?.div(100),
                readDouble(v, 2)?.div(100), readDouble(v, 3)?.div(10),
                readDouble(v, 4)?.div(10), readDouble(v, 5)?.div(10),
                readDouble(v, 6)?.div(10),
                readInt(v, 7), readInt(v, 8), readInt(v, 9),
                readInt(v, 10), readInt(v, 11),
                readDouble(v, 12)?.div(10),
                readInt(v, 13), readInt(v, 14), readInt(v, 15),
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                frame,
            )
        }
        // In the extended layout, indices 0 to 3 go into later constructor slots and the
        // measurements start at index 4. Slots for indices 27 to 29 default to 0 when absent.
        // Indices 30 to 34 are read only once the count reaches 31, 33 or 35.
        if (v.size >= 27) {
            return EvxPacket.D(
                false,
                readDouble(v, 4)?.div(100), readDouble(v, 5)?.div(100),
                readDouble(v, 6)?.div(100), readDouble(v, 7)?.div(10),
                readDouble(v, 8)?.div(10), readDouble(v, 9)?.div(10),
                readDouble(v, 10)?.div(10),
                readInt(v, 11), readInt(v, 12), readInt(v, 13),
                readInt(v, 14), readInt(v, 15),
                readDouble(v, 16)?.div(10),
                readInt(v, 19), readInt(v, 21), readInt(v, 22),
                readInt(v, 0),
                readInt(v, 1),
                readInt(v, 2),
                readInt(v, 3),
                readDouble(v, 17)?.div(10),
                readDouble(v, 18)?.div(10),
                readInt(v, 20), readInt(v, 23), readInt(v, 24), readInt(v, 25), readInt(v, 26),
                readInt(v, 27) ?: 0,
                readInt(v, 28) ?: 0,
                readInt(v, 29) ?: 0,
                if (v.size >= 31) readInt(v, 30) else null,
                if (v.size >= 33) readDouble(v, 31)?.div(10) else null,
                if (v.size >= 33) readDouble(v, 32)?.div(10) else null,
                if (v.size >= 35) readDouble(v, 33)?.div(10) else null,
                if (v.size >= 35) readDouble(v, 34)?.div(10) else null,
                readInt(v, 28) ?: 0,
                readInt(v, 27) ?: 0,
                frame,
            )
        }
        return EvxPacket.Raw(frame)
    }

    // J result packet. Field 13 packs two values into its high and low nibbles.
    private fun decodeJ(frame: String): EvxPacket {
        // J needs at least 8 fields. Optional fields are read in groups: indices 8 and 9 both need
        // 10 fields, and 11 and 12 both need 13. So a 9-field frame leaves index 8 null even
        // though it is present.
        val v = body(frame, "\$J,")
        if (v.size < 8) return EvxPacket.Raw(frame)
        // Example: 165 (0xA5) gives 10 as its high nibble (shr 4, masked to 0x0F) and 5 as its low
        // nibble. When the byte is absent, all three values are null.
        val flagsByte = if (v.size >= 14) readInt(v, 13) else null
        return EvxPacket.J(
            readInt(v, 0),
            readInt(v, 1),
            readInt(v, 2),
            readInt(v, 3),
            readInt(v, 4),
            readInt(v, 5),
            readInt(v, 6),
            readInt(v, 7),
            if (v.size >= 10) readInt(v, 8) else null,
            if (v.size >= 10) readInt(v, 9) else null,
            if (v.size >= 11) readInt(v, 10) else null,
            if (v.size >= 13) readInt(v, 11) else null,
            if (v.size >= 13) readInt(v, 12) else null,
            flagsByte,
            flagsByte?.shr(4)?.and(0x0F),
            flagsByte?.and(0x0F),
            if (v.size >= 16) readInt(v, 14) else null,
            if (v.size >= 16) readInt(v, 15) else null,
            frame,
        )
    }

    // L packet.
    private fun decodeL(frame: String): EvxPacket {
        val v = body(frame, "\$L,")
        // Fewer than 10 fields gives Raw. The first three values are divided by 10, for example
        // 215 becomes 21.5.
        if (v.size < 10) return EvxPacket.Raw(frame)
        // The legacy layout carries six extra fields at indices 10..15, shifting the later ones.
        val old = v.size >= 16
        // With 14 fields, the non-legacy layout reads indices 10 to 13 into the slots that the
        // legacy layout fills from indices 16 to 19. The six legacy-only slots stay null.
        return EvxPacket.L(
            readDouble(v, 0)?.div(10),
            readDouble(v, 1)?.div(10),
            readDouble(v, 2)?.div(10),
            readInt(v, 3),
            readInt(v, 4),
            readInt(v, 5),
            readInt(v, 6),
            readInt(v, 7),
            readInt(v, 8),
            readInt(v, 9),
            old,
            if (old) readInt(v, 10) else null,
            if (old) readInt(v, 11) else null,
            if (old) readInt(v, 12) else null,
            if (old) readInt(v, 13) else null,
            if (old) readInt(v, 14) else null,
            if (old) readInt(v, 15) else null,
            if (old) {
                if (v.size >= 17) readInt(v, 16) else null
            } else if (v.size >= 11) readInt(v, 10) else null,
            if (old) {
                if (v.size >= 19) readDouble(v, 17)?.div(10) else null
            } else if (v.size >= 12) readDouble(v, 11)?.div(10) else null,
            if (old) {
                if (v.size >= 19) readInt(v, 18) else null
            } else if (v.size >= 13) readInt(v, 12) else null,
            if (old) {
                if (v.size >= 20) readDouble(v, 19)?.div(10) else null
            } else if (v.size >= 14) readDouble(v, 13)?.div(10) else null,
            if (old && v.size >= 22) readInt(v, 20) else null,
            if (old && v.size >= 22) readInt(v, 21) else null,
            frame,
        )
    }

    // F packet.
    private fun decodeF(frame: String): EvxPacket {
        val v = body(frame, "\$F,")
        // F needs 8 fields. The first five are divided by 1000 (12345 becomes 12.345) and the
        // sixth by 100.
        if (v.size < 8) return EvxPacket.Raw(frame)
        // The old layout (42+ fields) has an extra field at index 34, shifting the later fields by one.
        val old = v.size >= 42
        // The slot for index 8 defaults to 1 when the frame has only 8 fields. Every later
        // optional slot defaults to null.
        return EvxPacket.F(
            readDouble(v, 0)?.div(1000), readDouble(v, 1)?.div(1000),
            readDouble(v, 2)?.div(1000), readDouble(v, 3)?.div(1000),
            readDouble(v, 4)?.div(1000), readDouble(v, 5)?.div(100),
            readInt(v, 6), readInt(v, 7),
            if (v.size >= 9) readInt(v, 8) else 1, if (v.size >= 10) readInt(v, 9) else null,
            if (v.size >= 11) readInt(v, 10) else null, if (v.size >= 12) readInt(v, 11) else null,
            if (v.size >= 13) readInt(v, 12) else null, if (v.size >= 14) readInt(v, 13) else null,
            if (v.size >= 15) readDouble(v, 14)?.div(1000) else null,
            if (v.size >= 16) readDouble(v, 15)?.div(1000) else null,
            if (v.size >= 17) readInt(v, 16) else null,
            if (v.size >= 18) readInt(v, 17) else null,
            if (v.size >= 19) readInt(v, 18) else null,
            if (v.size >= 20) readDouble(v, 19)?.div(1000) else null,
            if (v.size >= 21) readDouble(v, 20)?.div(1000) else null,
            if (v.size >= 22) readInt(v, 21) else null,
            if (v.size >= 23) readInt(v, 22) else null,
            if (v.size >= 24) readInt(v, 23) else null,
            if (v.size >= 25) readDouble(v, 24)?.div(10) else null,
            if (v.size >= 26) readInt(v, 25) else null,
            if (v.size >= 27) readInt(v, 26) else null,
            if (v.size >= 28) readDouble(v, 27)?.div(10) else null,
            if (v.size >= 29) readDouble(v, 28)?.div(10) else null,
            if (v.size >= 30) readDouble(v, 29)?.div(1000) else null,
            if (v.size >= 31) readDouble(v, 30)?.div(1000) else null,
            if (v.size >= 32) readInt(v, 31) else null,
            if (v.size >= 33) readInt(v, 32) else null,
            if (v.size >= 34) readInt(v, 33) else null,
            if (old && v.size >= 35) readInt(v, 34) else null,
            if (old) {
                if (v.size >= 37) readDouble(v, 35)?.div(1000) else null
            } else if (v.size >= 35) readDouble(v, 34)?.div(1000) else null,
            if (old) {
                if (v.size >= 38) readDouble(v, 36)?.div(1000) else null
            } else if (v.size >= 36) readDouble(v, 35)?.div(1000) else null,
            if (old) {
                if (v.size >= 39) readInt(v, 37) else null
            } else if (v.size >= 37) readInt(v, 36) else null,
            if (old) {
                if (v.size >= 40) readInt(v, 38) else null
            } else if (v.size >= 38) readInt(v, 37) else null,
            if (old) {
                if (v.size >= 41) readInt(v, 39) else null
            } else if (v.size >= 39) readInt(v, 38) else null,
            if (old) {
                if (v.size >= 42) readInt(v, 40) else null
            } else if (v.size >= 40) readInt(v, 39) else null,
            if (old && v.size >= 43) readInt(v, 41) else null,
            if (old) {
                if (v.size >= 44) readInt(v, 42) else null
            } else if (v.size >= 41) readInt(v, 40) else null,
            frame,
        )
    }

    // V4K packet.
    private fun decodeV4K(frame: String): EvxPacket {
        val v = body(frame, "\$V4K,")
        // V4K needs 14 fields. dm and cm both parse an integer and divide by 10.0, so "253" gives
        // 25.3.
        if (v.size < 14) return EvxPacket.Raw(frame)
        fun dm(i: Int) = readInt(v, i)?.div(10.0)
        fun cm(i: Int) = readInt(v, i)?.div(10.0)
        // Numeric fields arrive scaled by 10; the last field is a flag that is set when it equals "1".
        return EvxPacket.V4K(
            dm(0), dm(1), dm(2), dm(3),
            dm(4), dm(5), dm(6),
            dm(7), dm(8), cm(9),
            cm(10), cm(11), cm(12),
            v.getOrNull(13)?.trim() == "1",
            frame,
        )
    }

    // Joystick config push: `key=value` integer fields.
    private fun decodeJoy(frame: String): EvxPacket {
        // The frame must end with CR LF. Without it, the whole config is reported invalid with no
        // values.
        if (!frame.startsWith("JOY:") || !frame.endsWith("\r\n")) {
            return invalidJoy(frame)
        }
        // Removes the 4-character "JOY:" prefix and the 2-character line ending before splitting.
        val inner = frame.substring(4, frame.length - 2)
        val fields = HashMap<String, Int>()
        for (part in inner.split(',')) {
            if (part.isBlank()) continue
            val eq = part.indexOf('=')
            // Parts without '=' are skipped silently. Keys are lowercased, so "scMax" and "SCMAX"
            // are the same key, and a duplicate key keeps its last value.
            if (eq == -1) continue
            val key = part.substring(0, eq).trim().lowercase()
            // A single non-integer value discards every field parsed so far and returns the
            // invalid config.
            val value = part.substring(eq + 1).trim().toIntOrNull() ?: return invalidJoy(frame)
            fields[key] = value
        }
        // Missing required fields mark the config as invalid.
        val required = listOf("scmax", "ylmax", "scmin", "ylmin", "sccenter", "ylcenter")
        // Valid only if all six required keys appear. The six values are still filled
        // individually, so a partial set keeps whatever was present.
        val valid = required.all { fields.containsKey(it) }
        // Keys outside the required list are passed on unchanged as extras. For example,
        // "JOY:scmax=1,foo=2\r\n" yields extras {foo=2} and valid false.
        return EvxPacket.JoyConfig(
            fields["scmax"],
            fields["ylmax"],
            fields["scmin"],
            fields["ylmin"],
            fields["sccenter"],
            fields["ylcenter"],
            valid,
            fields.filterKeys { it !in required },
            frame,
        )
    }

    private fun invalidJoy(frame: String) = EvxPacket.JoyConfig(null, null, null, null, null, null, false, emptyMap(), frame)

    // Battery config: fields are separated from their values by `=`, `:` or a space.
    private fun decodeBatt(frame: String): EvxPacket {
        val idx = frame.indexOf("batt.")
        if (idx == -1) return EvxPacket.Raw(frame)
        val body = frame.substring(idx + "batt.".length)
        val map = HashMap<String, String>()
        for (part in body.split(',')) {
            if (part.isBlank()) continue
            val eq = part.indexOf('=')
            val colon = part.indexOf(':')
            // '=' takes priority over ':', which takes priority over the first space. A part with
            // none of them is skipped. For example, "batt.type=1,maxV:12.6,series 3" gives type,
            // maxv and series.
            val (k, v) = when {
                eq != -1 -> part.substring(0, eq) to part.substring(eq + 1)
                colon != -1 -> part.substring(0, colon) to part.substring(colon + 1)
                else -> {
                    val sp = part.indexOf(' ')
                    if (sp == -1) continue
                    part.substring(0, sp) to part.substring(sp + 1)
                }
            }
            // Only lowercase letters and digits survive in the key, so "Max-V" becomes "maxv".
            val key = k.trim().lowercase().filter { it in 'a'..'z' || it in '0'..'9' }
            // Units and other text are stripped from the value: "12.6V" keeps "12.6". A value left
            // empty is dropped, and for a repeated key the last one wins.
            val value = v.trim().filter { it.isDigit() || it == '.' || it == '-' }
            if (key.isNotEmpty() && value.isNotEmpty()) map[key] = value
        }
        // Each value is parsed at the end, so a missing or unparsable key gives null rather than
        // Raw.
        return EvxPacket.BattConfig(
            map["type"]?.toIntOrNull(),
            map["series"]?.toIntOrNull(),
            map["maxv"]?.toDoubleOrNull(),
            map["minv"]?.toDoubleOrNull(),
            map["maxa"]?.toDoubleOrNull(),
            frame,
        )
    }

    // Press config reply: `presscfg.` followed by `key=value` fields.
    private fun decodePressCfg(frame: String): EvxPacket {
        if (!frame.startsWith("presscfg.")) return EvxPacket.Raw(frame)
        val map = HashMap<String, String>()
        // Fields are separated by '.', not ','. For example, "presscfg.fp=10.rp=5.pr=1" gives fp
        // 10, rp 5 and pr true.
        for (part in frame.substring("presscfg.".length).split('.')) {
            val eq = part.indexOf('=')
            if (eq == -1) continue
            map[part.substring(0, eq).trim()] = part.substring(eq + 1).trim()
        }
        // pr is true only for exactly "1", false for any other present value, and null when
        // absent.
        return EvxPacket.PressConfig(
            map["fp"]?.toIntOrNull(),
            map["rp"]?.toIntOrNull(),
            map["pr"]?.let { it == "1" },
            frame,
        )
    }
}
