/*
 * Drives a sign over a Bluetooth serial link. onCreate connects to the first paired device on an
 * IO coroutine, sends a hardware-config request and calls listenForData, while a main-thread
 * Runnable asks for status every second. Every outgoing frame comes from the one VMSProtocol
 * instance, whose getCommandByteData also records the command and sets isBusy, which the poll
 * reads. Switch handlers change one protocol control field and then send the whole control set.
 * upload moves VMSfileMain's frames into the protocol queue and pauses the poll through
 * frameuploading.
 */
package com.example.exemlefile

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.res.Configuration
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val MAX_BUFFER_SIZE = 4096

/** Shows the log text in the logs panel. */
fun showLogs(activity: MainActivity) {
    activity.findViewById<TextView>(R.id.logsview).text = activity.logsviewText
}

/**
 * socket, the streams and accumulatedBuffer are set from the IO coroutine and read on the main
 * thread; only DontupdateCounter has synchronized accessors.
 */
class MainActivity : Activity() {
    /**
     * Lazy because filesDir cannot be read before the activity is attached to its context.
     */
    val VMSprotocol by lazy { VMSProtocol(filesDir) }
    var VMSfileMain = VMSfile("file.vms", "")
    var socket: BluetoothSocket? = null
    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    var accumulatedBuffer = ByteArray(0)
    var logsviewText = ""
    /**
     * Grows only while the protocol is busy, because the increment sits after a short-circuiting
     * ||.
     */
    var bluetoothretrycount = 0
    var DontupdateCounter = 0
        @Synchronized get
        @Synchronized set
    val DeviceLogsLayout: View by lazy { findViewById(R.id.DeviceLogsLayout) }
    private var screenTouched = false
    private var frameuploading = false
    private val handler = Handler(Looper.getMainLooper())

    /** Asks for the status every second while no frames upload; busy, every third tick. */
    private val statusPoll = object : Runnable {
        override fun run() {
            // While busy, the count goes 1, 2, 3 over three ticks and only the third tick sends;
            // while not busy, every tick sends. Nothing is sent while frames upload.
            if (!frameuploading && (!VMSprotocol.isBusy || ++bluetoothretrycount % 3 == 0)) {
                sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.GET_STATUS))
            }
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // With no adapter or no bonded device this shows a toast and returns before the poll is
        // posted.
        val device = BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.firstOrNull()
            ?: return toast("No paired sign")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The standard Serial Port Profile UUID; connect blocks, which is why this runs on
                // Dispatchers.IO.
                val connected = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
                // Stored before connect so onDestroy can close the socket even while connect is
                // still blocking.
                socket = connected
                connected.connect()
                inputStream = connected.inputStream
                outputStream = connected.outputStream
            } catch (e: IOException) {
                // Toasts need the main thread; the return ends the coroutine, so no request is
                // sent and no reading starts.
                return@launch withContext(Dispatchers.Main) { reportReadError(e) }
            }
            sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.GET_HWCONFIG))
            listenForData()
        }
        // Posted even if connect fails; until outputStream is set, sendData writes nothing.
        handler.postDelayed(statusPoll, 1000)
    }

    override fun onDestroy() {
        handler.removeCallbacks(statusPoll)
        socket?.close()
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> screenTouched = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                screenTouched = false
                // Each release or cancel restarts the countdown at 10.
                DontupdateCounter = 10
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun isScreenTouched() = screenTouched

    fun sendData(data: ByteArray) {
        // A null stream drops the data silently; an IOException from write reaches the caller.
        outputStream?.write(data)
    }

    fun reportReadError(e: IOException) = toast("Connection lost: " + e.message)

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    fun setFrameuploading(uploading: Boolean) {
        frameuploading = uploading
    }

    /** Held (true), the preview stays; released, it shows VMSfileMain's text. */
    fun setDonotchangeImage(hold: Boolean) {
        // Hold true does nothing; release updates the preview on the UI thread, so callers may be
        // on any thread.
        if (!hold) runOnUiThread { findViewById<TextView>(R.id.VMSimage).text = VMSfileMain.text }
    }

    fun setGrayscale(on: Boolean) {
        val grey = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        // The grey paint only applies through the hardware layer: true removes the layer and the
        // grey with it, false draws the preview in grey.
        findViewById<View>(R.id.VMSimage).setLayerType(if (on) View.LAYER_TYPE_NONE else View.LAYER_TYPE_HARDWARE, grey)
    }

    fun updateLayoutVisibility(orientation: Int) {
        findViewById<LinearLayout>(R.id.MainLayout).orientation =
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    }

    private fun checked(id: Int) = findViewById<CompoundButton>(id).isChecked

    /**
     * Unchecked gives Off, so unticking an arrow clears that side's pattern whichever it was.
     */
    private fun pattern(id: Int, pattern: abPatterns) = if (checked(id)) pattern else abPatterns.Off

    /**
     * Each tap therefore sends all six flags and both patterns, not just the changed field.
     */
    private fun sendControls(update: VMSProtocol.() -> Unit) {
        VMSprotocol.update()
        sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.SET_CONTROLS))
    }

    fun VMSonoff(view: View?) = sendControls { VMS_STATUS_ONOFF = checked(R.id.VMSSwitch) }
    fun ABUP(view: View?) = sendControls { ABupdown = checked(R.id.ABUP) }
    /**
     * Inverted: ABDOWN checked means ABupdown false.
     */
    fun ABDOWN(view: View?) = sendControls { ABupdown = !checked(R.id.ABDOWN) }
    fun ABBackARowL(view: View?) = sendControls { patternsBack = pattern(R.id.ABBackARowL, abPatterns.Left) }
    fun ABBackARowR(view: View?) = sendControls { patternsBack = pattern(R.id.ABBackARowR, abPatterns.Right) }
    fun ABBackARoWDoub(view: View?) = sendControls { patternsBack = pattern(R.id.ABBackARoWDoub, abPatterns.Double) }
    fun ABBackAWigwag(view: View?) = sendControls { patternsBack = pattern(R.id.ABBackAWigwag, abPatterns.WigWag) }
    fun ABfrontARowL(view: View?) = sendControls { patternsFront = pattern(R.id.ABfrontARowL, abPatterns.Left) }
    fun ABfrontARowR(view: View?) = sendControls { patternsFront = pattern(R.id.ABfrontARowR, abPatterns.Right) }
    fun ABfrontARoWDoub(view: View?) = sendControls { patternsFront = pattern(R.id.ABfrontARoWDoub, abPatterns.Double) }
    fun ABfrontAWigwag(view: View?) = sendControls { patternsFront = pattern(R.id.ABfrontAWigwag, abPatterns.WigWag) }
    fun ABBackWLL(view: View?) = sendControls { isWorkLightLeftOn = checked(R.id.ABBackWLL) }
    fun ABBackWLR(view: View?) = sendControls { isWorkLightRightOn = checked(R.id.ABBackWLR) }
    fun ABBackBeacon1(view: View?) = sendControls { isBeaconOn = checked(R.id.ABBackBeacon1) }
    fun ABBackBeacon2(view: View?) = sendControls { isBeaconOn2 = checked(R.id.ABBackBeacon2) }

    fun ReadMessage(view: View?) = sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.GET_FRAME))
    fun UploadMessage(view: View?) = upload(CommandTypeEnum.ADD_FRAME)
    fun UploadRadarMessage(view: View?) = upload(CommandTypeEnum.ADD_FRAME_RADAR)

    /** Sends the first of VMSfileMain's frames; each acknowledgement sends the next. */
    private fun upload(command: CommandTypeEnum) {
        if (VMSfileMain.datafeed.isEmpty()) return toast("No message to upload")
        // Cleared first so frames left from an earlier upload are not sent.
        VMSprotocol.sendingVMSFileframeQueu.clear()
        VMSprotocol.sendingVMSFileframeQueu.addAll(VMSfileMain.datafeed)
        setFrameuploading(true)
        // getCommandByteData takes the first frame off the queue as this request's data.
        sendData(VMSprotocol.getCommandByteData(command))
    }

    fun DownloadRecords(view: View?) {
        // The count comes from the latest status reply, so it is 0 until one arrives.
        VMSprotocol.logreportrequestcounter = VMSprotocol.Log_messagecount_Available
        if (VMSprotocol.logreportrequestcounter == 0) return toast("No records")
        // Emptied only once there is something to fetch, so a refused download keeps the old rows.
        VMSprotocol.records.clear()
        sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.REQUEST_RECORDS))
    }

    fun Logs(view: View?) {
        DeviceLogsLayout.visibility = if (DeviceLogsLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        showLogs(this)
    }
}
