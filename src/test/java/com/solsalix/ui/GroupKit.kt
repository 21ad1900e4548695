package com.solsalix.ui

import java.io.File
import java.nio.file.Files
import uniffi.solsalix_ffi.BridgeAction
import uniffi.solsalix_ffi.BridgeAppState
import uniffi.solsalix_ffi.SolsalixBridge

/** The relay stand-in, started as its README says, on a free port. */
class Relay : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/relay/relay.py", "--port", "0").start()
    val url: String = process.inputStream.bufferedReader().readLine().substringAfterLast(' ')

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Devices beside the app under test: each its own data folder, pointed at [relay]. */
class Devices(private val relay: Relay) : AutoCloseable {
    private val opened = mutableListOf<Pair<SolsalixBridge, File>>()

    fun folder(): File = Files.createTempDirectory("device").toFile()

    fun open(dir: File = folder()): SolsalixBridge =
        SolsalixBridge.openPersistent(dir.path, ByteArray(32)).also {
            it.setRelayServerUrl(relay.url)
            if (!it.appState().consentGiven) it.dispatch(BridgeAction.ToggleConsent)
            opened += it to dir
        }

    override fun close() {
        opened.forEach { (b, dir) -> b.close(); dir.deleteRecursively() }
    }
}

fun SolsalixBridge.act(vararg actions: BridgeAction): BridgeAppState {
    actions.forEach(::dispatch)
    return appState()
}

/** One relay poll on each device, in order, as their connection loops do. */
fun tick(vararg devices: SolsalixBridge) = devices.forEach { it.connectionTick() }

/** An owner with a new group [name] of [size] slots on its feed, as the create screen leaves it. */
fun SolsalixBridge.createGroup(name: String, size: Int = 2): BridgeAppState = act(
    BridgeAction.TapCreateGroup,
    BridgeAction.SetGroupName(name),
    BridgeAction.SetGroupSize(size.toUByte()),
    BridgeAction.SubmitCreateGroup,
)

/** [member] joins the active group of [owner] through a fresh code, as the join screen sends it. */
fun join(owner: SolsalixBridge, member: SolsalixBridge, nickname: String): BridgeAppState {
    val code = owner.act(BridgeAction.GenerateGroupInvite).inviteCode!!
    member.act(BridgeAction.TapJoinGroup, BridgeAction.SubmitJoinByCodeNamed(code, nickname))
    tick(owner, member)
    return member.appState()
}
