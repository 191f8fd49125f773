/*
 * Talks to an ADB daemon over a TCP socket, running one shell command per connection.
 * executeCommand can turn wireless debugging on, runs the exchange on the IO scheduler and turns
 * debugging back off only if it changed it. run does the handshake and collects the stream. send
 * and read frame each message as a 24-byte little-endian header plus payload.
 */
package com.fenvolia.taskerm.adb

import android.content.Context
import android.provider.Settings
import com.fenvolia.taskerm.settings.getAdbWifiPort
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import net.ixletro.android.taskerm.TaskerLog

/**
 * Runs shell commands through an ADB daemon over TCP (the ADB wire protocol: CNXN, OPEN of
 * "shell:<command>", WRTE data until CLSE). Daemons that ask for key authorization are refused.
 */
class AdbShell(private val context: Context) {

    /**
     * waitForResponse false sends the command and returns no output.
     */
    class AdbArgs(
        val host: String,
        val port: Int,
        val command: String,
        val timeoutMs: Int,
        val waitForResponse: Boolean,
        val toggleDebugging: Boolean,
        val resultEncoding: String?
    )

    class AdbResult(val output: ByteArray, val charset: Charset)

    private class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /**
     * Debugging is turned off in finally, so it is restored even when the exchange throws; toggled
     * is false when debugging was already on, which leaves it on.
     */
    fun executeCommand(args: AdbArgs): Single<AdbResult> = Single.fromCallable {
        val toggled = args.toggleDebugging && setWirelessDebugging(true)
        try {
            run(args)
        } finally {
            if (toggled) setWirelessDebugging(false)
        }
    }.subscribeOn(Schedulers.io())

    /**
     * The command through this device's own wireless ADB, with a timeout in ms.
     */
    fun sendLocalCommand(command: String, timeoutMs: Int, waitForResponse: Boolean, checkToKill: Boolean): Single<String> =
        executeCommand(AdbArgs("localhost", getAdbWifiPort(context), command, timeoutMs, waitForResponse, false, null))
            .map { DeviceAction.decodeOutput(command, it) }

    private fun run(args: AdbArgs): AdbResult {
        // An unknown charset name throws here, failing the Single before any connection is made.
        val charset = args.resultEncoding?.let { Charset.forName(it) } ?: Charsets.UTF_8
        Socket().use { socket ->
            socket.connect(InetSocketAddress(args.host, args.port), args.timeoutMs)
            // The same timeout bounds the connect and every later read, so a silent daemon ends in
            // a SocketTimeoutException.
            socket.soTimeout = args.timeoutMs
            val input = DataInputStream(socket.getInputStream())
            val output = BufferedOutputStream(socket.getOutputStream())
            send(output, CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray())
            val hello = read(input)
            // The first reply decides: anything but CNXN ends the exchange with an IOException
            // before the shell stream is opened.
            if (hello.command == AUTH) throw IOException("ADB at ${args.host}:${args.port} asks for key authorization")
            if (hello.command != CNXN) throw IOException("ADB at ${args.host}:${args.port}: no connection")
            send(output, OPEN, LOCAL_ID, 0, "shell:${args.command}\u0000".toByteArray())
            val result = ByteArrayOutputStream()
            // Without waitForResponse the loop never runs, and empty output returns right after
            // OPEN. Messages other than WRTE and CLSE, such as the OKAY that answers OPEN, are
            // skipped.
            while (args.waitForResponse) {
                val message = read(input)
                when (message.command) {
                    WRTE -> {
                        result.write(message.data)
                        // Each WRTE is acknowledged with OKAY addressed to the sender's id from
                        // arg0, before the next message is read.
                        send(output, OKAY, LOCAL_ID, message.arg0, ByteArray(0))
                    }
                    CLSE -> {
                        send(output, CLSE, LOCAL_ID, message.arg0, ByteArray(0))
                        break
                    }
                }
            }
            return AdbResult(result.toByteArray(), charset)
        }
    }

    // Wireless debugging on or off; false when it already was so, or may not be changed.
    private fun setWirelessDebugging(on: Boolean): Boolean = try {
        val value = if (on) 1 else 0
        // Writes only when the stored value differs, so true means that this call changed it.
        Settings.Global.getInt(context.contentResolver, ADB_WIFI_ENABLED, 0) != value &&
            Settings.Global.putInt(context.contentResolver, ADB_WIFI_ENABLED, value)
    } catch (e: SecurityException) {
        TaskerLog.logWarning(TAG, "can't toggle wireless debugging: " + e.message)
        false
    }

    private fun send(output: OutputStream, command: Int, arg0: Int, arg1: Int, data: ByteArray) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
        // The checksum is the sum of the payload's unsigned bytes, e.g. bytes 0x68 and 0x00 sum to
        // 104, and the last field is the command with every bit inverted.
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.inv())
        output.write(header.array())
        output.write(data)
        output.flush()
    }

    private fun read(input: DataInputStream): Message {
        val bytes = ByteArray(24)
        input.readFully(bytes)
        // Only command, args and length are parsed; the checksum and inverted-command fields are
        // read but not checked.
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val command = header.int
        val arg0 = header.int
        val arg1 = header.int
        val data = ByteArray(header.int)
        input.readFully(data)
        return Message(command, arg0, arg1, data)
    }

    private companion object {
        const val TAG = "AdbShell"
        const val ADB_WIFI_ENABLED = "adb_wifi_enabled"
        const val CNXN = 0x4e584e43
        const val AUTH = 0x48545541
        const val OPEN = 0x4e45504f
        const val OKAY = 0x59414b4f
        const val WRTE = 0x45545257
        const val CLSE = 0x45534c43
        const val VERSION = 0x01000001
        /**
         * Largest payload announced in CNXN: 262,144 bytes.
         */
        const val MAX_DATA = 256 * 1024
        const val LOCAL_ID = 1
    }
}
