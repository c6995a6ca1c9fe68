/*
 * Encodes requests to the sign and decodes its replies, keeping decoded values in public fields
 * that the activity reads and writes. getCommandByteData builds a framed request, records it as
 * the current command and sets isBusy. For SET_CONTROLS it packs the control fields; for the frame
 * commands it takes the next frame off sendingVMSFileframeQueu. decodedata strips the framing and
 * DLE doubling, picks the reply's command from the first byte and stores its data into fields,
 * records rows or the device frame. buildCSVfromLogs writes the collected rows to records.csv in
 * the given folder.
 */
package com.example.exemlefile

import java.io.File
import java.time.Instant
import java.util.LinkedList

enum class CommandTypeEnum(letter: Char) {
    GET_HWCONFIG('H'), GET_STATUS('S'), GET_FRAME('F'), ADD_FRAME('A'), ADD_FRAME_RADAR('R'),
    SET_CONTROLS('C'), REQUEST_RECORDS('L'), RECORDS_ACK('M'), OK('K'), ERROR('E'), RESEND('N');

    /**
     * The letter's ASCII value, e.g. 'S' gives 0x53, used as the command byte in both directions.
     */
    val code = letter.code.toByte()
}

enum class abPatterns { Off, Left, Right, Double, WigWag }

const val STX: Byte = 2
const val ETX: Byte = 3
const val DLE: Byte = 16

/** The sign's protocol: frames of STX, command, data, DLE, ETX; a DLE in command or data is doubled. */
class VMSProtocol(private val folder: File) {
    var command: CommandTypeEnum? = null
    /**
     * Only getCommandByteData sets it here; clearing is left to callers of setBusy.
     */
    @JvmField var isBusy = false

    var HWconfigfound = false
    var Statusfound = false
    var pilotlights = false
    var beacon = false
    var extraBeacon = false
    var Radar_Status_SW = false
    var Radar_ShowSpeed_SW = false
    var Radar_ShowOSMessage_SW = false
    var Radar_log_SW = false
    var Radar_SLimit = 0
    var Radar_OverMessage = 0
    var Radar_ShowSpeedTime = 0
    var Radar_OverMessageTime = 0
    var Radar_Changeto_default_messageTime = 0
    var Radar_speed_gap = 0

    var BATTERY_LEVEL = 0.0
    var LIGHT_SENSOR_LEVEL = 0
    var VMS_UPDOWN = 0
    var VMS_MESSAGE_ID = 0
    var Log_messagecount_Available = 0
    var Radar_sensor = 0
    var Radar_Speed = 0
    var Vehicle_Direction = 0
    var VMS_STATUS_ONOFF = false
    var ABupdown = false
    var isWorkLightLeftOn = false
    var isWorkLightRightOn = false
    var isBeaconOn = false
    var isBeaconOn2 = false
    var isCommsFail = false
    var isLowBat = false
    var patternsBack = abPatterns.Off
    var patternsFront = abPatterns.Off

    var deviceframe = ByteArray(0)
    var firstVMSmessageFound = false
    val sendingVMSFileframeQueu = LinkedList<ByteArray>()

    var logreportrequestcounter = 0
    /** Radar records as CSV rows: time,speed,direction. */
    val records = ArrayList<String>()

    fun setBusy(busy: Boolean) {
        isBusy = busy
    }

    /** Builds the request for [command], remembers it and marks the protocol busy. */
    fun getCommandByteData(command: CommandTypeEnum): ByteArray {
        this.command = command
        setBusy(true)
        val data = when (command) {
            // An empty queue sends the command with no data.
            CommandTypeEnum.ADD_FRAME, CommandTypeEnum.ADD_FRAME_RADAR -> sendingVMSFileframeQueu.poll() ?: ByteArray(0)
            CommandTypeEnum.SET_CONTROLS -> byteArrayOf(
                listOf(VMS_STATUS_ONOFF, ABupdown, isWorkLightLeftOn, isWorkLightRightOn, isBeaconOn, isBeaconOn2)
                    .foldIndexed(0) { bit, flags, on -> if (on) flags or (1 shl bit) else flags }.toByte(),
                patternsBack.ordinal.toByte(), patternsFront.ordinal.toByte()
            )
            else -> ByteArray(0)
        }
        // Only command and data are escaped, so the closing DLE stays single; a data byte 0x10
        // goes out as 10 10.
        val escaped = (byteArrayOf(command.code) + data).flatMap { if (it == DLE) listOf(it, it) else listOf(it) }
        return (listOf(STX) + escaped + DLE + ETX).toByteArray()
    }

    /** Reads a reply into the fields; returns its command, or null for a frame it cannot read. */
    fun decodedata(message: ByteArray?): CommandTypeEnum? {
        // Null, empty or non-STX input is rejected here, which also lets message be used as
        // non-null below.
        if (message?.firstOrNull() != STX) return null
        val body = ArrayList<Byte>()
        var i = 1
        // The last two bytes, the DLE ETX trailer, are left out of the body.
        while (i < message.size - 2) {
            body.add(message[i])
            // A DLE keeps one copy and skips the next byte: 2D 10 10 03 becomes 2D 10 03, so that
            // 03 is data, not an end.
            i += if (message[i] == DLE) 2 else 1
        }
        val bytes = body.toByteArray()
        val reply = CommandTypeEnum.values().find { it.code == bytes.firstOrNull() } ?: return null
        val d = bytes.copyOfRange(1, bytes.size)
        // Bytes are read unsigned, so 0xDE gives 222, not -34.
        fun u(index: Int) = d[index].toInt() and 0xFF
        fun bit(index: Int, bit: Int) = (u(index) shr bit) and 1 == 1
        // A reply shorter than its layout throws and yields null, but fields assigned before the
        // missing index keep their new values.
        try {
            when (reply) {
                CommandTypeEnum.GET_HWCONFIG -> {
                    pilotlights = bit(0, 0)
                    beacon = bit(0, 1)
                    extraBeacon = bit(0, 2)
                    Radar_Status_SW = bit(0, 3)
                    Radar_ShowSpeed_SW = bit(0, 4)
                    Radar_ShowOSMessage_SW = bit(0, 5)
                    Radar_log_SW = bit(0, 6)
                    Radar_SLimit = u(1)
                    Radar_OverMessage = u(2)
                    Radar_ShowSpeedTime = u(3)
                    Radar_OverMessageTime = u(4)
                    Radar_Changeto_default_messageTime = u(5)
                    Radar_speed_gap = u(6)
                }
                CommandTypeEnum.GET_STATUS -> {
                    // Big-endian hundredths: 04 DE is 1246, so 12.46.
                    BATTERY_LEVEL = (u(0) * 256 + u(1)) / 100.0
                    LIGHT_SENSOR_LEVEL = u(2)
                    VMS_UPDOWN = u(3)
                    VMS_MESSAGE_ID = u(4)
                    Log_messagecount_Available = u(5) * 256 + u(6)
                    Radar_sensor = u(7)
                    Radar_Speed = u(8)
                    Vehicle_Direction = u(9)
                    VMS_STATUS_ONOFF = bit(10, 0)
                    ABupdown = bit(10, 1)
                    isWorkLightLeftOn = bit(10, 2)
                    isWorkLightRightOn = bit(10, 3)
                    isBeaconOn = bit(10, 4)
                    isBeaconOn2 = bit(10, 5)
                    isCommsFail = bit(10, 6)
                    isLowBat = bit(10, 7)
                    // An ordinal past WigWag (4) throws, and the catch turns that into null.
                    patternsBack = abPatterns.values()[u(11)]
                    patternsFront = abPatterns.values()[u(12)]
                }
                CommandTypeEnum.GET_FRAME -> {
                    deviceframe = d
                    firstVMSmessageFound = d.isNotEmpty()
                }
                // Each record is 6 bytes; at most 25 are read, and a tail shorter than 6 is
                // dropped, so 14 bytes give 2 records.
                CommandTypeEnum.REQUEST_RECORDS -> for (r in 0 until minOf(d.size / 6, 25) * 6 step 6) {
                    // The first byte widens to Long before the shift, since 0x80 shl 24 as an Int
                    // would be negative.
                    val time = (u(r).toLong() shl 24) + (u(r + 1) shl 16) + (u(r + 2) shl 8) + u(r + 3)
                    // Rows are the time in ISO-8601 UTC, then speed and direction; they accumulate
                    // across replies until records is cleared.
                    records.add("${Instant.ofEpochSecond(time)},${u(r + 4)},${u(r + 5)}")
                }
                else -> {}
            }
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
        return reply
    }

    fun buildCSVfromLogs() {
        // Overwrites any existing file; with no rows, only the header line is written.
        File(folder, "records.csv").writeText("time,speed,direction\n" + records.joinToString("") { it + "\n" })
    }
}
