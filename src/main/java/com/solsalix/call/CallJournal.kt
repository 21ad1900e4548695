package com.solsalix.call

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

/**
 * The signals of live calls, kept in a file so that an incoming offer survives the death of the
 * process (restorePendingIncoming replays it) and a late replay finds the call's terminal packet.
 * Entries older than an hour are dropped on the next write; no call signal matters that long.
 */
class CallJournal(private val file: File) {
    /**
     * [presented] marks a received offer whose ringing was shown; sent entries are recorded as
     * presented, there is nothing to show for them.
     */
    class Entry(
        val scopeReference: ByteArray,
        val peerName: String,
        val signal: CallSignal,
        val recordedAtMillis: Long,
        val presented: Boolean,
        val receivedFromPeer: Boolean,
    ) {
        internal fun copy(presented: Boolean) =
            Entry(scopeReference, peerName, signal, recordedAtMillis, presented, receivedFromPeer)

        internal fun isCall(scope: ByteArray, callId: ByteArray) =
            scopeReference.contentEquals(scope) && signal.callId.contentEquals(callId)
    }

    private var entries: MutableList<Entry>? = null

    /**
     * Idempotent for one (scope, call, sequence, direction): the first record keeps its time and
     * its presented flag. False when the file cannot be written.
     */
    @Synchronized
    fun record(entry: Entry): Boolean {
        val all = load() ?: return false
        val known = all.any {
            it.isCall(entry.scopeReference, entry.signal.callId) && it.receivedFromPeer == entry.receivedFromPeer &&
                it.signal.directionSequence == entry.signal.directionSequence
        }
        return known || write(all + entry)
    }

    /** Every entry in the order recorded; null when the file cannot be read. */
    @Synchronized
    fun read(): List<Entry>? = load()?.toList()

    @Synchronized
    fun markPresented(scopeReference: ByteArray, callId: ByteArray): Boolean {
        val all = load() ?: return false
        return write(all.map { if (it.isCall(scopeReference, callId) && it.receivedFromPeer) it.copy(presented = true) else it })
    }

    /** Drops the received offer of a call, so a restart no longer rings for it. */
    @Synchronized
    fun removeIncomingOffer(scopeReference: ByteArray, callId: ByteArray): Boolean {
        val all = load() ?: return false
        return write(all.filterNot { it.isCall(scopeReference, callId) && it.receivedFromPeer && it.signal.type == CallPacketType.OFFER })
    }

    @Synchronized
    fun removeCall(scopeReference: ByteArray, callId: ByteArray) {
        load()?.let { all -> write(all.filterNot { it.isCall(scopeReference, callId) }) }
    }

    @Synchronized
    fun removeScope(scopeReference: ByteArray) {
        load()?.let { all -> write(all.filterNot { it.scopeReference.contentEquals(scopeReference) }) }
    }

    /** Whether a DECLINE, BUSY, CANCEL or HANGUP of the call is stored, in either direction. */
    @Synchronized
    fun hasTerminal(scopeReference: ByteArray, callId: ByteArray): Boolean =
        load().orEmpty().any { it.isCall(scopeReference, callId) && CallTerminalPolicy.isTerminal(it.signal.type) }

    private fun load(): MutableList<Entry>? {
        entries?.let { return it }
        if (!file.exists()) return mutableListOf<Entry>().also { entries = it }
        return try {
            DataInputStream(ByteArrayInputStream(file.readBytes())).use { input ->
                if (input.readInt() != VERSION) throw IOException("journal version")
                MutableList(input.readInt()) {
                    val scope = input.bytes()
                    val peer = input.readUTF()
                    val type = CallPacketType.fromWireCode(input.readByte().toInt())
                    val signal = CallSignal(type, input.bytes(), input.readLong(), input.readInt(), input.bytes())
                    Entry(scope, peer, signal, input.readLong(), input.readBoolean(), input.readBoolean())
                }
            }.also { entries = it }
        } catch (_: Exception) {
            null
        }
    }

    private fun write(next: List<Entry>): Boolean {
        val cutoff = System.currentTimeMillis() - KEEP_MILLIS
        val kept = next.filter { it.recordedAtMillis >= cutoff }.toMutableList()
        return try {
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).use { out ->
                out.writeInt(VERSION)
                out.writeInt(kept.size)
                kept.forEach {
                    out.bytes(it.scopeReference)
                    out.writeUTF(it.peerName)
                    out.writeByte(it.signal.type.wireCode)
                    out.bytes(it.signal.callId)
                    out.writeLong(it.signal.directionSequence)
                    out.writeInt(it.signal.revision)
                    out.bytes(it.signal.body)
                    out.writeLong(it.recordedAtMillis)
                    out.writeBoolean(it.presented)
                    out.writeBoolean(it.receivedFromPeer)
                }
            }
            file.parentFile?.mkdirs()
            val tmp = File(file.path + ".tmp")
            tmp.writeBytes(bytes.toByteArray())
            if (!tmp.renameTo(file)) throw IOException("journal rename")
            entries = kept
            true
        } catch (_: IOException) {
            false
        }
    }

    private fun DataInputStream.bytes() = ByteArray(readInt()).also(::readFully)

    private fun DataOutputStream.bytes(value: ByteArray) {
        writeInt(value.size)
        write(value)
    }

    private companion object {
        const val VERSION = 1
        const val KEEP_MILLIS = 3_600_000L
    }
}
