package com.example.exemlefile

/** A .vms message file: text with one frame per line; blank lines are skipped. */
class VMSfile(val name: String, val text: String) {
    var datafeed: List<ByteArray> = emptyList()

    /** Makes the data feed: each frame's US-ASCII bytes, in order. */
    fun buildVMSdatafeed() {
        // lines() splits on \n, \r\n and \r; characters outside US-ASCII become '?'. datafeed
        // stays empty until this runs.
        datafeed = text.lines().filter { it.isNotBlank() }.map { it.toByteArray(Charsets.US_ASCII) }
    }
}
