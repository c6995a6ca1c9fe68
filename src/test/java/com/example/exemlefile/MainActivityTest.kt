/*
 * Runs MainActivity under Robolectric against a shadow paired device: the shadow socket's
 * outputStreamSink holds what the app wrote, and inputStreamFeeder supplies the sign's replies.
 * The socket is opened and read on an IO coroutine while views change on the main looper, so
 * checks go through waitFor, which idles the looper and sleeps until a condition holds. Each test
 * starts with launch, which checks the hardware-config request. It then writes hex replies and
 * checks frames sent back, view contents, poll timing, uploads, the record download and the CSV.
 */
package com.example.exemlefile

import android.bluetooth.BluetoothAdapter
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

// Replies: HW config (lights, beacon 2, radar on, show message; 50 5 3 4 10 2) and status
// (12.46 V, 60 records, sign off, AB up, light L, both beacons, low battery, back Right, front WigWag).
private const val HW = "02 48 2D 32 05 03 04 0A 02 10 03"
/**
 * The flag byte B6 sets bits 1, 2, 4, 5 and 7; replacing it with B7 also sets bit 0, sign on.
 */
private const val STATUS = "02 53 04 DE 50 01 07 00 3C 01 2D 01 B6 02 04 10 03"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    /**
     * Re-evaluated on each use, since socket is null until the IO coroutine creates it.
     */
    private val sign get() = shadowOf(activity.socket)
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun launch() {
        // One bonded device, so onCreate picks it instead of taking the no-paired-sign path.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // GET_HWCONFIG with no data: STX, 'H', DLE, ETX.
        assertEquals("02 48 10 03", sent())
    }

    /** Runs the main looper until [done] holds; fails after 5 s. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!done()) {
            assertTrue(System.nanoTime() < end)
            // Idling runs posted UI work; the sleep lets the IO thread progress between checks.
            looper.idle()
            Thread.sleep(5)
        }
    }

    /** What the app has sent since the last call, as hex. */
    private fun sent(): String {
        // Waits for at least one byte, then reads everything buffered, possibly several frames.
        waitFor { activity.socket != null && sign.outputStreamSink.available() > 0 }
        return ByteArray(sign.outputStreamSink.available()).also { sign.outputStreamSink.read(it) }
            .joinToString(" ") { "%02X".format(it) }
    }

    private fun nothingSent() {
        // The pause gives the IO thread time to write anything it would, so an empty sink means
        // nothing was sent.
        Thread.sleep(100)
        looper.idle()
        assertEquals(0, sign.outputStreamSink.available())
    }

    private fun reply(hex: String) = sign.inputStreamFeeder.write(hex.split(" ").map { it.toInt(16).toByte() }.toByteArray())

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun checked(id: Int) = activity.findViewById<CompoundButton>(id).isChecked
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun readMessage() {
        activity.ReadMessage(null)
        assertEquals("02 46 10 03", sent())
        reply("02 46 41 42 0A 43 44 10 03")
        // 41 42 0A 43 44 is the frame text with a newline between its two lines.
        waitFor { text(R.id.VMSimage) == "AB\nCD" }
    }

    @Test
    fun startsAndAppliesTheHardwareConfigurationOnceWhole() {
        launch()
        // take(11) is the first four bytes, 02 48 2D 32; drop(12) skips them and the space after.
        reply(HW.take(11)) // the reply comes in two reads
        // Four bytes held means the partial reply is buffered, not yet decoded.
        waitFor { activity.accumulatedBuffer.size == 4 }
        reply(HW.drop(12))
        waitFor { !shown(R.id.ARROWESlogo) }
        // Exactly one logged response shows that the split reply was decoded once, not once per
        // read.
        assertEquals(1, activity.logsviewText.split("response").size - 1)
        assertEquals(listOf(true, false, true), listOf(R.id.ABBackWLR, R.id.ABBackBeacon1, R.id.ABBackBeacon2).map(::shown))
        assertEquals(listOf("50", "5", "3", "4", "10", "2"), listOf(R.id.editspeedlimit, R.id.editoverSpeedmessage,
            R.id.editShowSPEEDTime, R.id.editMessageTime, R.id.editVMSmessagetime, R.id.editspeedgap).map(::text))
        assertEquals(listOf(true, false, true), listOf(R.id.RadOnOff, R.id.SSpeedSW, R.id.ShoWMSGSW).map(::checked))
    }

    @Test
    fun framingHandlesEscapesAndTwoRepliesInOneRead() {
        launch()
        // Limit 16, overmessage 3 (10 10 03 is data), gap 16 as the last byte; then a status reply.
        reply("02 48 2D 10 10 03 03 04 0A 10 10 10 03 $STATUS")
        // The status reply that followed in the same read was decoded too; 12.46 V shows as 12.5.
        waitFor { text(R.id.Voltage) == "Bat : 12.5 V" }
        assertEquals(listOf("16", "3", "16"), listOf(R.id.editspeedlimit, R.id.editoverSpeedmessage, R.id.editspeedgap).map(::text))
        // Over MAX_BUFFER_SIZE bytes with no end clears the buffer.
        reply(List(5000) { "00" }.joinToString(" "))
        // 5000 minus 4096 leaves 904 bytes, so a buffer that was cleared stays under 1000.
        waitFor { activity.inputStream!!.available() == 0 && activity.accumulatedBuffer.size < 1000 }
    }

    @Test
    fun noPairedSign() {
        // No bonded devices are set, so onCreate shows a toast and returns.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("No paired sign", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun statusPollAsksEverySecondAndRetriesWhenBusy() {
        launch()
        reply(HW)
        waitFor { !shown(R.id.ARROWESlogo) }
        // The first tick sends GET_STATUS, which sets busy; with no reply, the protocol stays
        // busy.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("02 53 10 03", sent())
        looper.idleFor(Duration.ofSeconds(2))
        // Busy ticks two and three raise the retry count to 1 and 2 and send nothing.
        assertEquals(0, sign.outputStreamSink.available())
        looper.idleFor(Duration.ofSeconds(1))
        // The count reaches 3, a multiple of 3, so the request is sent again.
        assertEquals("02 53 10 03", sent())
    }

    @Test
    fun statusReplyFillsReadoutsAndControlsFollowTheSign() {
        launch()
        reply(STATUS)
        waitFor { text(R.id.Voltage) == "Bat : 12.5 V" }
        assertEquals("RadarLogs :(avl) 60", text(R.id.RadAvLcount))
        // Flag bit 6 clear and bit 7 set: the comms-failure indicator is black, the low-battery
        // one yellow.
        assertEquals(listOf(R.color.black, R.color.yellow).map(activity::getColor), listOf(R.id.commesfail, R.id.lowbattery)
            .map { (activity.findViewById<View>(it).background as ColorDrawable).color })
        // B6 means sign off, AB up so ABDOWN is unchecked, beacon 2 on, right work light off; back
        // 02 is Right, front 04 WigWag.
        assertEquals(listOf(false, true, false, true, true, true, false), listOf(R.id.VMSSwitch, R.id.ABUP, R.id.ABDOWN,
            R.id.ABBackARowR, R.id.ABfrontAWigwag, R.id.ABBackBeacon2, R.id.ABBackWLR).map(::checked))
    }

    @Test
    fun whileTouchedRecentlyOneDifferingControlIsSentAgainPerReply() {
        launch()
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        reply(STATUS.replace(" B6 ", " B7 ")) // sign on, switch off; ABUP differs too
        // 0x36 is B7's six control bits with bit 0 cleared: the switch's off state is sent back,
        // while ABUP, though it differs too, is not changed in this frame.
        assertEquals("02 43 36 02 04 10 03", sent())
        assertEquals(9, activity.DontupdateCounter)
    }

    @Test
    fun controlsSendTheWholeState() {
        launch()
        val taps = listOf(R.id.VMSSwitch, R.id.ABUP, R.id.ABfrontARowL, R.id.ABBackBeacon2, R.id.ABDOWN)
        // Each tap builds on the last state: 01 switch, 03 adds AB up, front 01 is Left, 23 adds
        // beacon 2 (bit 5), 21 after ABDOWN clears bit 1.
        assertEquals(listOf("01 00 00", "03 00 00", "03 00 01", "23 00 01", "21 00 01"), taps.map {
            activity.findViewById<View>(it).performClick()
            sent().removePrefix("02 43 ").removeSuffix(" 10 03")
        })
    }

    @Test
    fun logsShowEachReplyWhileOpen() {
        launch()
        // Opens the panel before the reply so its entry is shown.
        activity.Logs(null)
        reply(HW)
        waitFor { text(R.id.logsview).endsWith("response GET_HWCONFIG : $HW") }
    }

    @Test
    fun readErrorEndsTheListener() {
        launch()
        thread { sign.inputStreamFeeder.write(0) }.join() // the writer is gone: the next read fails
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Connection lost: ") == true }
        reply(HW)
        Thread.sleep(100)
        // All 11 bytes of HW stay unread, so the listener has stopped.
        assertEquals(11, activity.inputStream!!.available())
    }

    @Test
    fun readMessageFillsVMSfileMainAndThePreview() {
        launch()
        readMessage()
        // The trailing HW reply marks that the empty frame has been handled.
        reply("02 46 10 03 $HW") // an empty message changes nothing
        waitFor { !shown(R.id.ARROWESlogo) }
        assertEquals("AB\nCD", text(R.id.VMSimage))
        assertEquals(listOf("AB", "CD"), activity.VMSfileMain.datafeed.map { String(it) })
    }

    private fun uploadsFrameByFrame(upload: MainActivity.(View?) -> Unit, command: String) {
        launch()
        // upload is the handler passed in, not the activity's private upload.
        activity.upload(null)
        assertEquals("No message to upload", ShadowToast.getTextOfLatestToast())
        nothingSent()
        readMessage()
        activity.upload(null)
        // Only the first line, AB, goes out; each acknowledgement from the sign brings the next
        // line.
        assertEquals("02 $command 41 42 10 03", sent())
        reply("02 $command 10 03")
        assertEquals("02 $command 43 44 10 03", sent())
        reply("02 $command 10 03")
        statusPollResumes()
    }

    /** Uploading has ended: the status poll asks again. */
    private fun statusPollResumes() = waitFor {
        // Advances one poll tick per try until a GET_STATUS frame shows up.
        looper.idleFor(Duration.ofSeconds(1))
        sign.outputStreamSink.available() > 0 && sent() == "02 53 10 03"
    }

    @Test
    fun uploadMessage() = uploadsFrameByFrame(MainActivity::UploadMessage, "41")

    @Test
    fun uploadRadarMessage() = uploadsFrameByFrame(MainActivity::UploadRadarMessage, "52")

    @Test
    fun errorReplyEndsUploading() {
        launch()
        readMessage()
        activity.UploadMessage(null)
        sent()
        // 0x45 is ERROR; it ends the upload with no further frames.
        reply("02 45 10 03")
        statusPollResumes()
    }

    @Test
    fun previewIsGreyWhileTheSignIsOff() {
        launch()
        val preview = activity.findViewById<View>(R.id.VMSimage)
        reply(STATUS)
        // Sign off in B6: the preview is grey through a hardware layer.
        waitFor { preview.layerType == View.LAYER_TYPE_HARDWARE }
        reply(STATUS.replace(" B6 ", " B7 "))
        waitFor { preview.layerType == View.LAYER_TYPE_NONE }
    }

    @Test
    fun downloadRecordsWritesTheCsv() {
        launch()
        activity.DownloadRecords(null)
        assertEquals("No records", ShadowToast.getTextOfLatestToast())
        // No status has arrived yet, so the count is 0 and nothing goes out.
        nothingSent()
        reply(STATUS)
        waitFor { text(R.id.RadAvLcount).endsWith("60") }
        activity.DownloadRecords(null)
        // With 60 records available, the exchange runs three rounds of request, one-record reply
        // and acknowledgement.
        repeat(3) {
            assertEquals("02 4C 10 03", sent())
            reply("02 4C 6B 1C FF 00 39 01 10 03")
            // The app acknowledges each records reply with 'M' (0x4D).
            assertEquals("02 4D 10 03", sent())
            reply("02 4D 10 03")
        }
        nothingSent()
        // Each reply held one 6-byte record (time 6B 1C FF 00, speed 0x39 = 57, direction 1), so
        // the file has three equal rows.
        assertEquals("time,speed,direction\n" + "2026-12-12T08:00:00Z,57,1\n".repeat(3), activity.filesDir.resolve("records.csv").readText())
    }
}
