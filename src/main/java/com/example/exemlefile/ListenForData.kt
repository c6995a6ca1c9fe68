/*
 * Runs the receive side of the device link and turns each reply into view updates or follow-up
 * commands. listenForData loops on the activity's input stream, collecting bytes in
 * accumulatedBuffer until a DLE ETX terminated frame is cut out. It then passes that frame to
 * VMSprotocol.decodedata and branches on the returned command type. Configuration and status
 * replies go to the two private view helpers, while upload and log replies send the next command
 * through sendData, so those exchanges advance one reply at a time. DontupdateCounter is shared by
 * both paths: the reader raises it during exchanges, and updateStatusViews counts it down before
 * device state may overwrite the controls.
 */
package com.example.exemlefile

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs until the input stream is null or a read throws IOException. Each pass either handles the
 * frame found on the previous pass or reads and scans for the next one, so a frame is decoded on
 * the pass after it is cut out.
 */
suspend fun MainActivity.listenForData() {
    // Scratch space for one read: a read fills at most 1024 bytes, and only the bytesRead prefix
    // is copied into accumulatedBuffer.
    val buffer = ByteArray(1024)
    // Set when a frame has been cut out, so the next pass decodes it instead of reading.
    var messageCompleted = false
    // Holds the last frame cut out. While it is non-null, reads are skipped and the buffer is
    // rescanned; it goes back to null once a scan finds no frame, and the following pass then
    // blocks on the stream again.
    var MessageData: ByteArray? = null

    while (true) {

        try {
            if (messageCompleted) {
                messageCompleted = false
                // A reply has arrived, so the protocol is marked not busy and the retry count is
                // reset before the frame is decoded and any next command is sent.
                VMSprotocol.setBusy(false)
                bluetoothretrycount = 0
                // The returned command type picks the branch; the view helpers called below read
                // their values from VMSprotocol fields.
                when (VMSprotocol.decodedata(MessageData)) {
                    CommandTypeEnum.GET_HWCONFIG -> {
                    try {
                        // View changes must run on the main thread, so the settings are applied
                        // through runOnUiThread.
                        runOnUiThread {

                            applyDeviceSettingsToViews(this)

                        }
                    } catch (e: Exception) {
                        Log.e("DisplayTask", "Error in display task", e)
                    }
                }
                    // Status replies refresh the readouts and may re-send one control that differs
                    // from the device, as done in updateStatusViews.
                    CommandTypeEnum.GET_STATUS -> {
                        try {
                            runOnUiThread {

                                updateStatusViews(this)

                            }
                        } catch (e: Exception) {
                            Log.e("DisplayTask", "Error in display task", e)
                        }
                    }
                    CommandTypeEnum.GET_FRAME -> {
                        // The frame text is rebuilt only once firstVMSmessageFound is set;
                        // otherwise this reply changes nothing.
                        if (VMSprotocol.firstVMSmessageFound) {
                            val frameText = String(
                                VMSprotocol.deviceframe,
                                Charsets.US_ASCII
                            ) // Convert device frame bytes to text
                            // setDonotchangeImage(true) and setDonotchangeImage(false) bracket the
                            // replacement of VMSfileMain and the rebuild of its data feed, so the
                            // flag is set only while that work runs.
                            setDonotchangeImage(true)
                            VMSfileMain = VMSfile("file.vms", frameText)
                            VMSfileMain.buildVMSdatafeed()
                            setDonotchangeImage(false)
                        }

                    }

                    CommandTypeEnum.ADD_FRAME -> {
                        // Setting DontupdateCounter to 10 during an upload keeps status replies
                        // from overwriting the controls with device state.
                        DontupdateCounter = 10
                        // Each ADD_FRAME reply triggers the next frame send while
                        // sendingVMSFileframeQueu is non-empty, so frames go out one per reply. An
                        // empty queue ends the upload and releases the counter.
                        if (!VMSprotocol.sendingVMSFileframeQueu.isEmpty()) {
                            sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.ADD_FRAME))
                        } else {
                            DontupdateCounter = 0
                            setFrameuploading(false) // Indicate uploading is completed
                        }
                    }
                    // Same reply-paced upload as ADD_FRAME, using the radar frame command.
                    CommandTypeEnum.ADD_FRAME_RADAR -> {
                        DontupdateCounter = 10
                        if (!VMSprotocol.sendingVMSFileframeQueu.isEmpty()) {
                            sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.ADD_FRAME_RADAR))
                        } else {
                            DontupdateCounter = 0
                            setFrameuploading(false) // Indicate uploading is completed
                        }
                    }


                    // These replies end the upload state without sending anything further.
                    CommandTypeEnum.RESEND, CommandTypeEnum.ERROR, CommandTypeEnum.OK -> setFrameuploading(
                        false
                    )

                    CommandTypeEnum.REQUEST_RECORDS -> {
                        // A records reply is answered with RECORDS_ACK before the CSV is built,
                        // and the build runs on the main thread.
                        DontupdateCounter = 10
                        ///send recived acknoledgnt
                        sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.RECORDS_ACK))
                        //update UI
                        withContext(Dispatchers.Main) {
                            VMSprotocol.buildCSVfromLogs()
                        }
                    }
                    CommandTypeEnum.RECORDS_ACK -> {
                        DontupdateCounter = 10
                        // Requests continue in steps of 25 while more than 25 remain. With
                        // logreportrequestcounter at 60, an ack leaves 35 and requests again, the
                        // next ack leaves 10 and requests again, and the third sets it to 0 and
                        // stops.
                        if (VMSprotocol.logreportrequestcounter > 25) {
                            VMSprotocol.logreportrequestcounter -= 25
                            sendData(VMSprotocol.getCommandByteData(CommandTypeEnum.REQUEST_RECORDS))
                        } else {
                            VMSprotocol.logreportrequestcounter = 0
                        }
                    }
                    else -> setFrameuploading(false) // Indicate uploading is completed
                }

            } else {
                // Read data from the stream
                inputStream?.let { local ->
                    // After a frame is handled the buffer is scanned again before blocking on a read.
                    val bytesRead = if (MessageData != null) 0 else local.read(buffer)

                    // A read of -1 signals the end of the stream and appends nothing; the 0 used
                    // in the rescan case also appends nothing and only rescans the buffer.
                    if (bytesRead >= 0) {
                        // Append incoming data to accumulated buffer
                        accumulatedBuffer += buffer.copyOf(bytesRead)

                        // Prevent buffer from growing indefinitely
                        if (accumulatedBuffer.size > MAX_BUFFER_SIZE) {
                            Log.w("BT", "Buffer overflow, clearing")
                            // Clearing drops any partial frame, and continue restarts the loop
                            // without scanning, so framing resumes with whatever bytes arrive
                            // next.
                            accumulatedBuffer = ByteArray(0)
                            continue
                        }

                        // Parse complete messages: a message ends with DLE (16) ETX (3) whose DLE is not escaped
                        var messageEndIndex = -1
                        // A frame ends at the first ETX (3) right after an odd number of DLEs (16);
                        // a doubled DLE marks an escaped byte, so 16 16 3 is data and the scan
                        // continues, while 16 16 16 3 ends a frame whose last data byte is 16.
                        // One frame is taken per pass, and any bytes after it stay buffered.
                        if (accumulatedBuffer.size >= 2) {
                            // Index 0 cannot end a frame, since at least one DLE must come before
                            // the ETX, so the scan starts at 1.
                            for (i in 1 until accumulatedBuffer.size) {
                                if (accumulatedBuffer[i] == ETX
                                    && accumulatedBuffer.copyOf(i).takeLastWhile { it == DLE }.size % 2 == 1
                                ) {
                                    // The end index is exclusive and includes the ETX. For a
                                    // buffer of 16 1 2 16 3 5, index 4 holds ETX after one DLE, so
                                    // messageEndIndex is 5, the frame is the first five bytes, and
                                    // 5 stays buffered.
                                    messageEndIndex = i + 1
                                    break
                                }
                            }
                        }

                        if (messageEndIndex != -1) {
                            // The frame is cut off the front of the buffer and the remainder kept,
                            // so a second frame arriving in the same read is parsed on the next
                            // pass without waiting for more bytes.
                            MessageData = accumulatedBuffer.copyOfRange(0, messageEndIndex)
                            accumulatedBuffer = accumulatedBuffer.copyOfRange(
                                messageEndIndex,
                                accumulatedBuffer.size
                            )

                            // Each frame is logged as two-digit hex bytes, so 16 and 3 appear as
                            // 10 03, and the entry is labeled with the current
                            // VMSprotocol.command.
                            logsviewText += "\nresponse " + VMSprotocol.command + " : " + MessageData.joinToString(" ") { "%02X".format(it) }
                            // Keeps only the latest 1000 characters so the log text stays bounded.
                            if (logsviewText.length > 1000) {
                                logsviewText = logsviewText.takeLast(1000)
                            }
                            // The log view is redrawn on the main thread only while its layout is
                            // visible.
                            if (DeviceLogsLayout.visibility == View.VISIBLE) {
                                withContext(Dispatchers.Main) {
                                    showLogs(this@listenForData)
                                }
                            }
                            // The frame is decoded on the next pass rather than here, so the log
                            // update above finishes before the reply is acted on.
                            messageCompleted = true
                        } else MessageData = null
                    }


                } ?: break
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // A read failure is reported on the main thread and then ends the listener; nothing in
            // this loop restarts it.
            withContext(Dispatchers.Main) {
                reportReadError(e)
            }
            break
        }
    }
}


/**
 * Called for GET_HWCONFIG replies. It shows the work light and beacon chips only when
 * VMSprotocol's matching feature flags are set, fills the radar settings fields and switches from
 * VMSprotocol, and hides the logo.
 */
private fun applyDeviceSettingsToViews(activity: MainActivity) {
    activity. findViewById<Chip>(R.id.ABBackWLL).visibility =  if (activity.VMSprotocol.pilotlights)  View.VISIBLE else  View.GONE
    activity.findViewById<Chip>(R.id.ABBackWLR).visibility =  if (activity.VMSprotocol.pilotlights)  View.VISIBLE else View.GONE
    activity.findViewById<Chip>(R.id.ABBackBeacon1).visibility =  if (activity.VMSprotocol.beacon)  View.VISIBLE else View.GONE
    activity.findViewById<Chip>(R.id.ABBackBeacon2).visibility =  if (activity.VMSprotocol.extraBeacon)  View.VISIBLE else View.GONE
    activity.findViewById<TextView>(R.id.editspeedlimit).text= activity.VMSprotocol.Radar_SLimit.toString()
    activity.findViewById<TextView>(R.id.editoverSpeedmessage).text= activity.VMSprotocol.Radar_OverMessage.toString()
    activity.findViewById<TextView>(R.id.editShowSPEEDTime).text= activity.VMSprotocol.Radar_ShowSpeedTime.toString()
    activity.findViewById<TextView>(R.id.editMessageTime).text= activity.VMSprotocol.Radar_OverMessageTime.toString()
    activity.findViewById<TextView>(R.id.editVMSmessagetime).text= activity.VMSprotocol.Radar_Changeto_default_messageTime.toString()
    activity.findViewById<TextView>(R.id.editspeedgap).text= activity.VMSprotocol.Radar_speed_gap.toString()

    activity.findViewById<Switch>(R.id.RadOnOff).isChecked= activity.VMSprotocol.Radar_Status_SW
    activity.findViewById<Switch>(R.id.SSpeedSW).isChecked= activity.VMSprotocol.Radar_ShowSpeed_SW
    activity.findViewById<Switch>(R.id.ShoWMSGSW).isChecked= activity.VMSprotocol.Radar_ShowOSMessage_SW
    activity.findViewById<Switch>(R.id.logsw).isChecked= activity.VMSprotocol.Radar_log_SW
    // The layout is recomputed for the current orientation after the chip visibility changes
    // above.
    activity.updateLayoutVisibility(  activity.resources.configuration.orientation)
    activity.findViewById<FrameLayout>(R.id.ARROWESlogo).visibility= View.GONE
    // Setting HWconfigfound lets the status readout show Con :true on later status replies.
    activity.VMSprotocol.HWconfigfound=true

}

/**
 * Called for GET_STATUS replies. It always refreshes the readouts and fault indicators, then
 * touches the controls only when the screen is not being touched.
 */
private fun updateStatusViews(activity: MainActivity) {


    activity.VMSprotocol.Statusfound = true

    // String.format uses the default locale, so 12.46 shows as Bat : 12.5 V, or with a comma
    // separator in locales that use one.
    activity. findViewById<TextView>(R.id.Voltage).text=String.format("Bat : %.1f V", activity.VMSprotocol.BATTERY_LEVEL)
    activity.findViewById<TextView>(R.id.Lightsensor).text= "Light_I :"+activity.VMSprotocol.LIGHT_SENSOR_LEVEL
    activity. findViewById<TextView>(R.id.Connectiontext).text="Con :"+activity.VMSprotocol.HWconfigfound
    activity.  findViewById<TextView>(R.id.VMSstate).text="Stat :"+activity.VMSprotocol.VMS_UPDOWN
    activity. findViewById<TextView>(R.id.MessageID).text="MGS_ID :"+ activity.VMSprotocol.VMS_MESSAGE_ID
    activity. findViewById<TextView>(R.id.VMSID).text="ID :"


    activity. findViewById<TextView>(R.id.RadAvLcount).text="RadarLogs :(avl) "+activity.VMSprotocol.Log_messagecount_Available
    activity. findViewById<TextView>(R.id.Sensor).text="sensor : "+activity.VMSprotocol.Radar_sensor
    activity. findViewById<TextView>(R.id.VSPEEDtext).text="V Speed : "+activity.VMSprotocol.Radar_Speed

    activity. findViewById<TextView>(R.id.Reportcountavailable).text="DIR : "+activity.VMSprotocol.Vehicle_Direction

    // Each fault flag turns its indicator yellow when set and black otherwise.
    val commsFail: View = activity.findViewById(R.id.commesfail)
     if (activity.VMSprotocol.isCommsFail)
     {
         commsFail.setBackgroundColor(ContextCompat.getColor(activity, R.color.yellow))

         }
     else
     {
         commsFail.setBackgroundColor(ContextCompat.getColor(activity, R.color.black))


     }
    val lowbat: View = activity.findViewById(R.id.lowbattery)
    if (activity.VMSprotocol.isLowBat)
    {
        lowbat.setBackgroundColor(ContextCompat.getColor(activity, R.color.yellow))

    }
    else
    {
        lowbat.setBackgroundColor(ContextCompat.getColor(activity, R.color.black))


    }



  // IF the user is not touching/setting anything.
    if (!activity.isScreenTouched()) {
        // a non-zero DontupdateCounter means the screen was touched recently
        if (activity.DontupdateCounter == 0) {
            // VMS on/off switch
            activity.findViewById<Switch>(R.id.VMSSwitch).isChecked=activity.VMSprotocol.VMS_STATUS_ONOFF
            // Grayscale follows the same on/off state as the VMS switch.
            activity.setGrayscale(activity.VMSprotocol.VMS_STATUS_ONOFF)

// ab Flipper up down
            activity.findViewById<Chip>(R.id.ABUP).isChecked=activity.VMSprotocol.ABupdown
            // ABDOWN is the inverse of ABupdown, so exactly one of the up and down chips ends up
            // checked.
            activity.findViewById<Chip>(R.id.ABDOWN).isChecked=!activity.VMSprotocol.ABupdown
            // Each pattern chip is checked only when patternsBack or patternsFront equals its
            // pattern, so at most one chip per side is checked.
            activity.findViewById<Chip>(R.id.ABBackARowL).isChecked=(activity.VMSprotocol.patternsBack== abPatterns.Left)
            activity.findViewById<Chip>(R.id.ABBackARowR).isChecked=activity.VMSprotocol.patternsBack== abPatterns.Right
            activity.findViewById<Chip>(R.id.ABBackARoWDoub).isChecked=activity.VMSprotocol.patternsBack== abPatterns.Double
            activity.findViewById<Chip>(R.id.ABBackAWigwag).isChecked=activity.VMSprotocol.patternsBack== abPatterns.WigWag
            activity.findViewById<Chip>(R.id.ABfrontARowL).isChecked=activity.VMSprotocol.patternsFront== abPatterns.Left
            activity.findViewById<Chip>(R.id.ABfrontARowR).isChecked=activity.VMSprotocol.patternsFront== abPatterns.Right
            activity.findViewById<Chip>(R.id.ABfrontARoWDoub).isChecked=activity.VMSprotocol.patternsFront== abPatterns.Double
            activity.findViewById<Chip>(R.id.ABfrontAWigwag).isChecked=activity.VMSprotocol.patternsFront== abPatterns.WigWag

            activity.findViewById<Chip>(R.id.ABBackWLL).isChecked=activity.VMSprotocol.isWorkLightLeftOn
            activity.findViewById<Chip>(R.id.ABBackWLR).isChecked=activity.VMSprotocol.isWorkLightRightOn
            activity.findViewById<Chip>(R.id.ABBackBeacon1).isChecked=activity.VMSprotocol.isBeaconOn
            activity.findViewById<Chip>(R.id.ABBackBeacon2).isChecked=activity.VMSprotocol.isBeaconOn2
        }
        else{
            // While the counter is above zero, each status reply lowers it by one and re-sends at
            // most one control that differs from the device, so a counter of 10 allows up to 10
            // status replies of resends, one per reply. The lock keeps a value that the reader
            // sets meanwhile from being lost.
            synchronized(activity) { activity.DontupdateCounter-- }
            // The else-if chain sets the priority order. If both the VMS switch and ABUP differ,
            // the switch is re-sent on this reply and ABUP on a later one while the counter stays
            // above zero. Once the counter reaches zero, the next status reply overwrites the
            // controls with device state instead.
            if (activity.findViewById<Switch>(R.id.VMSSwitch).isChecked !=activity.VMSprotocol.VMS_STATUS_ONOFF  ) {
                activity.VMSonoff(null)
            }else if (activity.findViewById<Chip>(R.id.ABUP).isChecked !=activity.VMSprotocol.ABupdown  )
            {
                activity.ABUP(null)
            }else if (activity.findViewById<Chip>(R.id.ABDOWN).isChecked !=!activity.VMSprotocol.ABupdown  )
            {
                activity.ABDOWN(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackARowL).isChecked !=(activity.VMSprotocol.patternsBack== abPatterns.Left)  )
            {
                activity.ABBackARowL(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackARowR).isChecked !=(activity.VMSprotocol.patternsBack== abPatterns.Right)  )
            {
                activity.ABBackARowR(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackARoWDoub).isChecked !=(activity.VMSprotocol.patternsBack== abPatterns.Double)  )
            {
                activity.ABBackARoWDoub(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackAWigwag).isChecked !=(activity.VMSprotocol.patternsBack== abPatterns.WigWag)  )
            {
                activity.ABBackAWigwag(null)
            }else if (activity.findViewById<Chip>(R.id.ABfrontARowL).isChecked !=(activity.VMSprotocol.patternsFront== abPatterns.Left)  )
            {
                activity.ABfrontARowL(null)
            }else if (activity.findViewById<Chip>(R.id.ABfrontARowR).isChecked !=(activity.VMSprotocol.patternsFront== abPatterns.Right)  )
            {
                activity.ABfrontARowR(null)
            }else if (activity.findViewById<Chip>(R.id.ABfrontARoWDoub).isChecked !=(activity.VMSprotocol.patternsFront== abPatterns.Double)  )
            {
                activity.ABfrontARoWDoub(null)
            }else if (activity.findViewById<Chip>(R.id.ABfrontAWigwag).isChecked !=(activity.VMSprotocol.patternsFront== abPatterns.WigWag)  )
            {
                activity.ABfrontAWigwag(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackWLL).isChecked !=activity.VMSprotocol.isWorkLightLeftOn  )
            {
                activity.ABBackWLL(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackWLR).isChecked !=activity.VMSprotocol.isWorkLightRightOn  )
            {
                activity.ABBackWLR(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackBeacon1).isChecked !=activity.VMSprotocol.isBeaconOn  )
            {
                activity.ABBackBeacon1(null)
            }else if (activity.findViewById<Chip>(R.id.ABBackBeacon2).isChecked !=activity.VMSprotocol.isBeaconOn2  )
            {
                // This is the last check. When every control already matches the device, only the
                // decrement above takes effect on this reply.
                activity.ABBackBeacon2(null)
            }
        }

    }

}
