package com.solsalix

import android.app.Application
import com.solsalix.call.AndroidCallOwner
import com.solsalix.call.AndroidCallPlatform
import com.solsalix.call.BridgeCallHostPort
import com.solsalix.call.BridgeCallProtocolCodec
import com.solsalix.call.CallForegroundService
import com.solsalix.call.CallIdToken
import com.solsalix.call.CallJournal
import com.solsalix.call.CallOwnerEvents
import com.solsalix.call.WebRtcMediaFactory
import com.solsalix.kommerciya.DerzhatelPropuska
import com.solsalix.kommerciya.Ekzemplyar
import com.solsalix.kommerciya.Pasport
import com.solsalix.kommerciya.Pokupki
import com.solsalix.kommerciya.Yakor
import com.solsalix.safe.SafeRuntime
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import uniffi.solsalix_ffi.BridgeCallObservation
import uniffi.solsalix_ffi.LegacyCapacityAuthorizer
import uniffi.solsalix_ffi.LegacyCapacityHeaders
import uniffi.solsalix_ffi.PurchaseDoorStatus
import uniffi.solsalix_ffi.SolsalixBridge

/** The relay server a device uses unless told otherwise (placeholder host). */
const val SOLSALIX_DEFAULT_RELAY_URL = "https://relay.example"

/** The app process: owns the one core bridge and what the screens share. */
class SolsalixApplication : Application() {

    /** The relay server: the system property `solsalix.relay`, else [SOLSALIX_DEFAULT_RELAY_URL]. */
    val relayUrl: String
        get() = System.getProperty(RELAY_PROPERTY)?.takeIf { it.isNotBlank() } ?: SOLSALIX_DEFAULT_RELAY_URL

    /** The core's data folder: files/core, inside what the clean-up wipes. */
    val dataFolder: File get() = File(filesDir, "core")

    /** The core, kept under [dataFolder]. */
    val bridge: SolsalixBridge by lazy {
        val folder = dataFolder
        folder.mkdirs()
        SolsalixBridge.openPersistent(folder.path, coreKey(folder)).also { it.setRelayServerUrl(relayUrl) }
    }

    /** The instance's pass for signed requests to the relay. */
    val propusk: DerzhatelPropuska by lazy { DerzhatelPropuska(relayUrl, this) }

    /** The brand logo shown on the main screen and in the menu. */
    val brandStore: BrandStore by lazy { BrandStore(this) }

    /** The purchases door (PIN) and the purchase history kept in the passport. */
    val purchases: Pokupki by lazy { Pokupki(this) }

    /** Background update checks; the relay setting names the update server too. */
    val updateSlot: UpdateSlot by lazy {
        System.getProperty(RELAY_PROPERTY)?.takeIf { it.isNotBlank() }
            ?.let { relay -> UpdateSlot(this, updateBase = { relay.trimEnd('/') + "/update/" }) }
            ?: UpdateSlot(this)
    }

    /** The personal document safe: the core's safe with this device's key store and folders. */
    private val safe: SafeRuntime by lazy { SafeRuntime(this, bridge) }

    fun personalSafe(): SafeRuntime = safe

    /** The voice-call owner, made in [onCreate]. */
    @Volatile
    var callOwner: AndroidCallOwner? = null
        private set

    /** The microphone request of the call owner, answered by the activity in front (none: refused). */
    @Volatile
    var microphoneRequester: ((result: (Boolean) -> Unit) -> Unit)? = null

    fun requestMicrophonePermission(result: (Boolean) -> Unit) =
        microphoneRequester?.invoke(result) ?: result(false)

    fun startCallForeground(withMicrophone: Boolean, callId: ByteArray): Boolean =
        CallForegroundService.start(this, withMicrophone, callId)

    fun startIncomingCallForeground(callId: ByteArray, peerName: String): Boolean =
        CallForegroundService.startIncoming(this, callId, peerName)

    fun stopCallForeground(callId: ByteArray) = CallForegroundService.stop(this, callId)

    fun recordCallPlatformObservation(token: String, event: BridgeCallObservation, reason: String) {
        if (!CallIdToken.isValid(token)) return
        val id = ByteArray(CallIdToken.BYTE_COUNT) { token.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        bridge.recordCallObservation(id, event, reason, null)
    }

    override fun onCreate() {
        super.onCreate()
        // The install anchor and the instance key are made once, off the main thread.
        Thread { runCatching { Ekzemplyar.pervichnayaInicializaciya(filesDir) } }.start()
        // The core's capacity requests carry the instance's signed pass; none when it cannot be had.
        bridge.setLegacyCapacityAuthorizer(object : LegacyCapacityAuthorizer {
            override fun headers(url: String): LegacyCapacityHeaders? =
                runCatching { propusk.zagolovki("POST", url) }.getOrNull()
                    ?.let { LegacyCapacityHeaders(it.avtorizaciya, it.dokazatelstvo) }
        })
        // In the background the core polls at its deadlines (an alarm) and the message service
        // tells of what arrived.
        SolsalixWakeAlarm(this).install(bridge)
        // The call owner: its platform watches the activities from now on; a ringing call that was
        // journaled before a restart comes back.
        val owner = AndroidCallOwner(
            CallJournal(File(noBackupFilesDir, "call-journal")), BridgeCallHostPort(bridge, this),
            WebRtcMediaFactory(this), AndroidCallPlatform(this), BridgeCallProtocolCodec(),
        )
        callOwner = owner
        owner.restorePendingIncoming()
        bridge.attachCallOwner()
        bridge.publishCallCapabilities()
        CallOwnerEvents.start(bridge, owner)
        // A crash during a call is recorded on that call before the process goes.
        val fallen = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { owner.currentCallIdForDiagnostics()?.let { bridge.recordCallCrash(it, BridgeCallObservation.PROCESS_CRASH) } }
            fallen?.uncaughtException(thread, error)
        }
    }

    /**
     * Sets the purchases PIN (when [repeat] is given) or enters it: the door's status afterwards and
     * whether the door opened.
     */
    fun proveritPin(pin: String, repeat: String?): Pair<PurchaseDoorStatus, Boolean> {
        val open = purchases.enter(pin, repeat)
        return purchases.status() to open
    }

    /** Starts a purchase at the relay: the eight-digit order code to give on the shop's site. */
    fun kodPokupki(): String =
        Ekzemplyar.nachatPokupku(relayUrl, propusk.dostup(), brandStore.pokupkaLogotipaCherez())

    /**
     * The purchases in the local passport and whether they are stale. With [force] a fresh passport
     * is asked of the relay first; only temporary refusals are tried again, after Pasport's pauses.
     */
    suspend fun prochitatPokupki(force: Boolean): Pair<List<Pokupki.Purchase>, Boolean> = withContext(Dispatchers.IO) {
        val nomer = checkNotNull(Yakor.nomer(filesDir))
        val teper = System.currentTimeMillis() / 1000
        Pasport.obespechit(filesDir, nomer, teper)
        var svezhiy = false
        var popytka = 0
        while (force && !svezhiy && popytka <= Pasport.PAUZY.size) {
            if (popytka > 0) delay(Pasport.pauza(popytka - 1) * 1000)
            popytka++
            try {
                Pasport.aktualizirovat(relayUrl, filesDir, nomer, teper) { propusk.dostup() }
                svezhiy = true
            } catch (e: Exception) {
                val prichina = (e as? IllegalStateException)?.message ?: "set"
                if (!Pasport.povtoryaem(prichina)) break
            }
        }
        purchases.view() to !svezhiy
    }

    /** Exit actions (back, home, close, menu) run here, apart from the screens' action queue. */
    val exitActionDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /** The core's storage key: 32 random bytes made on the first start and kept beside its data. */
    private fun coreKey(folder: File): ByteArray {
        val file = File(folder, "core.key")
        if (file.length() == KEY_BYTES.toLong()) return file.readBytes()
        val key = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
        file.writeBytes(key)
        return key
    }

    companion object {
        const val DATA_PROPERTY = "solsalix.data"
        const val RELAY_PROPERTY = "solsalix.relay"
        private const val KEY_BYTES = 32
    }
}
