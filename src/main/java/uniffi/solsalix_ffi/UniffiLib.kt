/*
 * Declares the JNA direct-mapped entry points of the solsalix_ffi native library and binds them
 * all the first time this object is touched. Every call passes one of three kinds of value: a
 * primitive scalar, a Long handle to a native object, or a RustBuffer holding serialized compound
 * data. All calls except the vtable installers and the future poll, cancel and free functions take
 * a UniffiRustCallStatus that the native side fills in to report success or error. Initialization
 * order matters: the integrity object is initialized first, then the library is registered, then
 * six callback interfaces install their vtables. Native objects follow a constructor, clone,
 * method and free handle lifecycle. Async results follow a poll, complete and free sequence for
 * each result type.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Native

/**
 * As a Kotlin object, this body and its init block run once, on first access from any thread,
 * under the JVM class-initialization lock. If init throws, the first access fails with
 * ExceptionInInitializerError. Every later access then fails with NoClassDefFoundError and does
 * not retry, so a missing library or a failed integrity check makes the whole binding unusable for
 * the life of the process.
 */
internal object UniffiLib {
    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        // Kotlin's default lazy mode is synchronized, so concurrent first reads still create
        // exactly one cleaner. The init block below does not read this property directly, so
        // loading the library alone does not create it.
        UniffiCleaner.create()
    }


    // Binds the native methods and registers the callback vtables
    init {
        // The contract and checksum checks come before anything else, so a library built to
        // another contract fails here instead of at its first call.
        IntegrityCheckingUniffiLib
        // Native.register binds each external function of this class to the exported symbol of the
        // same name in the library that findLibraryName names. The backticked names must therefore
        // match the exported symbols exactly, and each Kotlin parameter type must match the native
        // signature in width and order. JNA cannot check the meaning of an argument. If a Long and
        // a Byte are swapped in a declaration, it still compiles, but the native side reads the
        // wrong registers. No external below can be called successfully until this line has
        // completed.
        Native.register(UniffiLib::class.java, findLibraryName("solsalix_ffi"))
        // The six registrations run only after Native.register, so if a registration reaches the
        // init_callback_vtable functions through the object it is handed, those functions are
        // already bound. Each registration receives this object, not a copy of the library name,
        // as its route to the native side.
        uniffiCallbackInterfaceSafeArchivePort.register(this)
        uniffiCallbackInterfaceSafePlatformPort.register(this)
        uniffiCallbackInterfaceSafeSourcePort.register(this)
        uniffiCallbackInterfaceSafeSpacePort.register(this)
        uniffiCallbackInterfaceWakeAlarmPort.register(this)
        uniffiCallbackInterfaceLegacyCapacityAuthorizer.register(this)
    }
/**
 * The call codec functions are free functions with no object handle, so they can be used without
 * any bridge instance. Each decoder takes serialized input in a RustBuffer and returns a
 * RustBuffer that the caller must decode further. Each encoder goes the other way. If the native
 * side reports a failure, it arrives through uniffi_out_err, and the caller has to check that
 * status before it trusts the returned buffer.
 */
external
fun `uniffi_solsalix_ffi_fn_func_decode_call_answer_body`(`body`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_decode_call_ice_body`(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Unlike the other decoders, the offer decoder takes a 32-bit revision next to the body. Its
 * encoder takes the same Int type as the last of three arguments, after grant and sdp. Both are
 * positional, so the two RustBuffer arguments of the encoder can be swapped without any compile
 * error.
 */
external
fun `uniffi_solsalix_ffi_fn_func_decode_call_offer_body`(`body`: RustBuffer.ByValue,`revision`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_decode_call_packet`(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_decode_call_reason_body`(`body`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_encode_call_answer_body`(`sdp`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_encode_call_ice_body`(`body`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_encode_call_offer_body`(`grant`: RustBuffer.ByValue,`sdp`: RustBuffer.ByValue,`revision`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_encode_call_packet`(`packet`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * The reason crosses as a 16-bit Short. If the native side treats it as unsigned, a value above
 * 32767 shows up in Kotlin as a negative number: 40000 becomes 40000 minus 65536, which is -25536.
 * To get back the unsigned number, mask it with 0xFFFF when widening to Int.
 */
external
fun `uniffi_solsalix_ffi_fn_func_encode_call_reason_body`(`reason`: Short,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * A yes-or-no result crosses as a Byte, in the way UniFFI lowers booleans: zero for false, one for
 * true. The caller converts it. If the status reports an error, the Byte is not a valid answer.
 */
external
fun `uniffi_solsalix_ffi_fn_func_has_call_packet_signature`(`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * The three laundry functions take no handle. The clean function pairs the source with a
 * serialized media type. The is_cleanable check needs only the media type, so a caller can ask it
 * first without passing the source across.
 */
external
fun `uniffi_solsalix_ffi_fn_func_safe_laundry_clean`(`source`: RustBuffer.ByValue,`mediaType`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_func_safe_laundry_is_cleanable`(`mediaType`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_func_safe_laundry_is_password_office`(`source`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * Clone returns a second handle to the same native bridge object. Every handle obtained from a
 * constructor or from clone must reach free_emapkabridge exactly once, and must not be used after
 * that. Passing a freed or made-up Long as ptr reaches native code unchecked.
 */
external
fun `uniffi_solsalix_ffi_fn_clone_emapkabridge`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * These are plain synchronous externals. The Kotlin thread that makes the call stays inside it
 * until the native function returns. This includes next_call_owner_event below, which is given a
 * timeoutMs. The sequence acknowledged here is a Long, the same width that the event calls use for
 * their counters.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_acknowledge_call_owner_event`(`ptr`: Long,`sequence`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_app_state`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * A method declared with no return type returns Unit. Apart from its side effects on the native
 * object, its only observable outcome is the status written into uniffi_out_err.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_attach_call_owner`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * slotIndex is a single signed Byte. If the native side reads it as unsigned, slot 200 must be
 * passed as 200.toByte(), which is -56 in Kotlin. The revision is a separate 64-bit Long that
 * follows it.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_avatar_bytes_of_active_slot`(`ptr`: Long,`slotIndex`: Byte,`revision`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_avatar_revisions_of_active_entity`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * The call-scope methods below take the scope as a Long. Most also take the call id as a
 * serialized RustBuffer, in that order, right after ptr. Because ptr and scope are both Long,
 * swapping them compiles, and it hands the native side a scope where it expects an object handle.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_call_scope_is_compatible`(`ptr`: Long,`scope`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_clear_call_attempt`(`ptr`: Long,`scope`: Long,`callId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_clear_relay_server_url`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * The address crosses serialized and the revision as a Long. The Byte result tells the caller
 * whether the change was confirmed, with the same zero or one encoding as the other predicates.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_confirm_dialog_change`(`ptr`: Long,`address`: RustBuffer.ByValue,`revision`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_connection_deadline_reached`(`ptr`: Long,`generation`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_connection_network_changed`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_connection_resume`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_connection_suspend`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_connection_tick`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_connection_tick_probe`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * limit is a 32-bit Int, while the page itself comes back serialized in a RustBuffer. The size of
 * the result is therefore not bounded by any scalar return width, and the caller has to release
 * the buffer once it has decoded it.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_dialog_page_for_open_dialog`(`ptr`: Long,`limit`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_dialog_window_for_open_dialog`(`ptr`: Long,`limit`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Both dispatch entry points take the action as a serialized RustBuffer and return nothing.
 * Whether an action succeeded is visible only through uniffi_out_err, so a caller that ignores the
 * status loses every failure.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_dispatch`(`ptr`: Long,`action`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_dispatch_inner`(`ptr`: Long,`action`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_enforce_dialog_open_coheres_with_screen`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_has_parcel_work`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_has_pending_invites`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_holds_live_contour`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * The i18n functions return keys, locales and translated text as serialized RustBuffers. The
 * formatting variant takes its arguments as one more serialized buffer after the key. The
 * right-to-left query alone answers with a Byte flag.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_all_keys`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_current_locale`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_is_rtl`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_set_locale`(`ptr`: Long,`tag`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_supported_locales`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_t`(`ptr`: Long,`key`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_t_fmt`(`ptr`: Long,`key`: RustBuffer.ByValue,`args`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * The QR matrix comes back as one serialized buffer. The _for_code variants of this call and of
 * the time-remaining call take an explicit codeStr instead of relying on state held by the bridge.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_invite_qr_matrix`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_invite_qr_matrix_for_code`(`ptr`: Long,`codeStr`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Time remaining is returned as a RustBuffer rather than a Long, so the caller decodes a
 * serialized value instead of reading a raw count of seconds.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_invite_time_remaining_secs`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_invite_time_remaining_secs_for_code`(`ptr`: Long,`codeStr`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_issue_call_delivery_grant`(`ptr`: Long,`scope`: Long,`callId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_link_call_action`(`ptr`: Long,`callId`: RustBuffer.ByValue,`origin`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_live_dialog_compose_keys`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_next_call_owner_event`(`ptr`: Long,`timeoutMs`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_nickname_is_valid`(`ptr`: Long,`candidate`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * Opening a reader takes a compose key and an attachment id, both serialized, with a single-Byte
 * peer slot index between them. The result is a bare Long, which the calling code has to
 * interpret.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_open_attachment_reader`(`ptr`: Long,`expectedComposeKey`: RustBuffer.ByValue,`peerSlotIndex`: Byte,`attachmentId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_open_dialog_revision`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_open_dialog_snapshot`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_outgoing_source_paths`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_own_avatar`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_participants_of_active_entity`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_pending_dialog_changes`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_poll_dialog_inbox_tick`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_priority_compose_paths`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_publish_call_capabilities`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_record_call_crash`(`ptr`: Long,`callId`: RustBuffer.ByValue,`event`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * This declaration takes eight positional arguments, three of them Long Unix times in the order
 * started, talk from, talk to. Passing them in another order still compiles, so each wrapper has
 * to keep this sequence. The outgoing flag is a Byte, with zero or one as for the other flags.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_record_call_line`(`ptr`: Long,`scope`: Long,`callId`: RustBuffer.ByValue,`outgoing`: Byte,`outcome`: RustBuffer.ByValue,`startedAtUnix`: Long,`talkFromUnix`: Long,`talkToUnix`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * initiatedLocally is a serialized RustBuffer, not a Byte. It carries an encoded value that the
 * caller must serialize, not a plain zero-or-one flag like outgoing in record_call_line.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_record_call_observation`(`ptr`: Long,`callId`: RustBuffer.ByValue,`event`: RustBuffer.ByValue,`reason`: RustBuffer.ByValue,`initiatedLocally`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_config_read`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_lock_session`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_locked`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * The two click counts are single Bytes, placed before and after the serialized numbers. A count
 * above 127 wraps negative unless the native side reads it as unsigned: 130 crosses as -126.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_save_scenario`(`ptr`: Long,`startClicks`: Byte,`numbers`: RustBuffer.ByValue,`endClicks`: Byte,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_tap`(`ptr`: Long,`slot`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_toggle_enabled`(`ptr`: Long,`enabled`: Byte,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_register_call_attempt`(`ptr`: Long,`scope`: Long,`callId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_request_call_turn_credentials`(`ptr`: Long,`scope`: Long,`callId`: RustBuffer.ByValue,`grant`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_restore_call_scope`(`ptr`: Long,`reference`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * The port argument is a Long passed next to ptr, and both are positional. The safe_create,
 * safe_open and safe_resume_erasure calls all take ptr first and the port second.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_safe_create`(`ptr`: Long,`port`: Long,`input`: RustBuffer.ByValue,`repeat`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_safe_gone_clear`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_safe_gone_groups`(`ptr`: Long,`labels`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_safe_known_groups`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_safe_open`(`ptr`: Long,`port`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_safe_resume_erasure`(`ptr`: Long,`port`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_screen_protection_state`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_send_call_packet`(`ptr`: Long,`scope`: Long,`signal`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

/**
 * This variant adds a remaining budget in milliseconds as a Long. It returns a serialized outcome,
 * while send_call_packet above reduces the result to a Byte flag.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_send_call_packet_outcome`(`ptr`: Long,`scope`: Long,`signal`: RustBuffer.ByValue,`remainingBudgetMillis`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * This declaration has eight arguments: a compose key, a slot Byte, a serialized name, the size
 * and the source as two adjacent Longs, then priority and viewOnly as Bytes. The size and source
 * Longs can be swapped silently, and so can the two trailing Bytes.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_send_safe_stream`(`ptr`: Long,`expectedComposeKey`: RustBuffer.ByValue,`peerSlotIndex`: Byte,`name`: RustBuffer.ByValue,`size`: Long,`source`: Long,`priority`: Byte,`viewOnly`: Byte,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_set_relay_server_url`(`ptr`: Long,`url`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_set_legacy_capacity_authorizer`(`ptr`: Long,`port`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_set_wake_alarm_port`(`ptr`: Long,`port`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_theme`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_validate_call_delivery_grant`(`ptr`: Long,`scope`: Long,`callId`: RustBuffer.ByValue,`grant`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Both wait calls take a previously seen Long and a timeout as Longs and return a Long. The Kotlin
 * thread is held inside the call until the native function returns.
 */
external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_wait_new_arrival`(`ptr`: Long,`seenTotal`: Long,`timeoutMs`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_wait_visible_change`(`ptr`: Long,`seen`: Long,`timeoutMs`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_emapkabridge_wake_receiver`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * The no-argument constructor still takes a status, because creation can fail. It returns the Long
 * handle that every emapkabridge method expects as ptr.
 */
external
fun `uniffi_solsalix_ffi_fn_constructor_emapkabridge_new`(
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * The persistent constructor takes the data directory and the encryption key as serialized
 * buffers, like any other argument. Its handle follows the same free-once rule as one from new.
 */
external
fun `uniffi_solsalix_ffi_fn_constructor_emapkabridge_open_persistent`(`dataDir`: RustBuffer.ByValue,`encKey`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_free_emapkabridge`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_parcelreader`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_parcelreader_group_id`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Sequential reads and positional reads share the Int maximum. One request can therefore name at
 * most 2147483647 as its maximum, while read_at takes its offset as a 64-bit Long.
 */
external
fun `uniffi_solsalix_ffi_fn_method_parcelreader_read`(`ptr`: Long,`maximum`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_parcelreader_read_at`(`ptr`: Long,`offset`: Long,`maximum`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_parcelreader_release`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_parcelreader_size`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_parcelreader_view_only`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_free_parcelreader`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * The archive port has two sides. Its native methods, such as read, write, seek, commit and abort,
 * are reached through a handle. The vtable installed by init_callback_vtable_safearchiveport is
 * how native code reaches a Kotlin implementation.
 */
external
fun `uniffi_solsalix_ffi_fn_clone_safearchiveport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_abort`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_commit`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_durable_flush`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_read`(`ptr`: Long,`maximum`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_release_stream`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * seek takes a 64-bit offset and a one-Byte origin and returns a Long. The meaning of the origin
 * codes is set by the native side; this declaration only fixes their width.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_seek`(`ptr`: Long,`offset`: Long,`origin`: Byte,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safearchiveport_write`(`ptr`: Long,`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_free_safearchiveport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * A vtable installer takes no status, so it cannot report a failure back to Kotlin. If native code
 * keeps the pointer, the Structure passed in must stay reachable from Kotlin for as long as native
 * code may call through it.
 */
external
fun `uniffi_solsalix_ffi_fn_init_callback_vtable_safearchiveport`(`vtable`: UniffiVTableCallbackInterfaceSafeArchivePort,
    )

external
fun `uniffi_solsalix_ffi_fn_clone_safedevicetransfer`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safedevicetransfer_provide`(`ptr`: Long,`bytes`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_free_safedevicetransfer`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_safeerasure`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * The erasure step and the executor's dispatch_next each return a Byte after one unit of work. A
 * caller that drives them calls them repeatedly and checks the status each time.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safeerasure_step`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_free_safeerasure`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_safeexecutor`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safeexecutor_dispatch_next`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_free_safeexecutor`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_safehandle`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_acknowledge_request`(`ptr`: Long,`generation`: Long,`number`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_active_operation`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_archive_step`(`ptr`: Long,`operation`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_background`(`ptr`: Long,`elapsed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_browse`(`ptr`: Long,`text`: RustBuffer.ByValue,`byName`: Byte,`trash`: Byte,`cursor`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_cancel`(`ptr`: Long,`operation`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_change_input`(`ptr`: Long,`old`: RustBuffer.ByValue,`next`: RustBuffer.ByValue,`repeat`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * change_life, export_archive, import_document, prefer_version, rename, replace_document and trash
 * each begin with generation, number and revision as three Longs after ptr. acknowledge_request
 * takes only the first two. Since all of these are Long, any reordering in a wrapper compiles.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safehandle_change_life`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`document`: RustBuffer.ByValue,`kind`: Byte,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_confirm_sheet`(`ptr`: Long,`first`: RustBuffer.ByValue,`second`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_details`(`ptr`: Long,`document`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_door`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_export_archive`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`selection`: RustBuffer.ByValue,`destination`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_foreground`(`ptr`: Long,`elapsed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_identity`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * This declaration takes ten arguments after ptr. source and space are Longs placed among
 * serialized arguments, while expectedSize is a RustBuffer rather than a Long, so it carries a
 * serialized value.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safehandle_import_document`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`selection`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,`source`: Long,`expectedSize`: RustBuffer.ByValue,`space`: Long,`origin`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_import_step`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_issue_request`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_last_archive`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * Unlike most safehandle methods, which return a Long, lock returns nothing. It takes the same
 * serialized elapsed value as background and foreground.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safehandle_lock`(`ptr`: Long,`elapsed`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_page`(`ptr`: Long,`cursor`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_prefer_version`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`document`: RustBuffer.ByValue,`version`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_prepare_sheet`(`ptr`: Long,`input`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_rename`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`document`: RustBuffer.ByValue,`name`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_replace_document`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`selection`: RustBuffer.ByValue,`document`: RustBuffer.ByValue,`parent`: RustBuffer.ByValue,`source`: Long,`expectedSize`: RustBuffer.ByValue,`space`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_show_sheet`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_status`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_termination_commit`(`ptr`: Long,`input`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_termination_first`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_termination_start`(`ptr`: Long,`unavailable`: Byte,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_termination_step`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_trash`(`ptr`: Long,`generation`: Long,`number`: Long,`revision`: Long,`document`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_unlock`(`ptr`: Long,`input`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_versions`(`ptr`: Long,`document`: RustBuffer.ByValue,`cursor`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_view`(`ptr`: Long,`document`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safehandle_view_version`(`ptr`: Long,`document`: RustBuffer.ByValue,`version`: RustBuffer.ByValue,`representation`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_free_safehandle`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_safepending`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * take returns a serialized RustBuffer that the caller owns. Freeing the safepending handle
 * afterwards does not release that buffer; it has to be freed separately.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safepending_take`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_free_safepending`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_safeplatformport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * create_binding and unwrap_binding both take the safe, a Long generation, the binding and the aad
 * as serialized buffers. unwrap_binding ends with a transfer Long and returns nothing, while
 * create_binding returns a serialized result.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_create_binding`(`ptr`: Long,`safe`: RustBuffer.ByValue,`generation`: Long,`binding`: RustBuffer.ByValue,`device`: RustBuffer.ByValue,`aad`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_elapsed_millis`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * The directory descriptor is returned as a 32-bit Int, which is the same type that allocate on
 * the space port takes as its descriptor. That allocate call extends through a 64-bit Long.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_private_directory_descriptor`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Int

external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_retire_bindings`(`ptr`: Long,`safe`: RustBuffer.ByValue,`selected`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_unwrap_binding`(`ptr`: Long,`safe`: RustBuffer.ByValue,`generation`: Long,`binding`: RustBuffer.ByValue,`envelope`: RustBuffer.ByValue,`aad`: RustBuffer.ByValue,`transfer`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_wake`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * Wall time, like elapsed time, comes back as a serialized RustBuffer rather than a raw Long. The
 * caller decodes it and then releases the buffer.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safeplatformport_wall_millis`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_free_safeplatformport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_init_callback_vtable_safeplatformport`(`vtable`: UniffiVTableCallbackInterfaceSafePlatformPort,
    )

external
fun `uniffi_solsalix_ffi_fn_clone_safereader`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

/**
 * A reader request names an offset as a Long and a length as an Int and returns nothing. The
 * separate take call returns a serialized RustBuffer, so the two are distinct native calls on the
 * same handle.
 */
external
fun `uniffi_solsalix_ffi_fn_method_safereader_request`(`ptr`: Long,`offset`: Long,`length`: Int,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safereader_take`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_free_safereader`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_safesourceport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safesourceport_read`(`ptr`: Long,`maximum`: Int,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_safesourceport_release_stream`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_free_safesourceport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_init_callback_vtable_safesourceport`(`vtable`: UniffiVTableCallbackInterfaceSafeSourcePort,
    )

external
fun `uniffi_solsalix_ffi_fn_clone_safespaceport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_safespaceport_allocate`(`ptr`: Long,`descriptor`: Int,`through`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_safespaceport_volume`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_free_safespaceport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_init_callback_vtable_safespaceport`(`vtable`: UniffiVTableCallbackInterfaceSafeSpacePort,
    )

/**
 * Unlike the six interfaces registered in init, no vtable installer is declared for this host
 * port. Only its opaque storage reference method, clone and free are bound.
 */
external
fun `uniffi_solsalix_ffi_fn_clone_scopedcallhostport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_method_scopedcallhostport_opaque_storage_reference`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_free_scopedcallhostport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_clone_wakealarmport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
/**
 * processing and schedule both take a generation Long first. schedule's deadline is in elapsed
 * milliseconds as a Long. processing passes active as a Byte flag.
 */
fun `uniffi_solsalix_ffi_fn_method_wakealarmport_processing`(`ptr`: Long,`generation`: Long,`active`: Byte,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_wakealarmport_schedule`(`ptr`: Long,`generation`: Long,`deadlineElapsedMillis`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_free_wakealarmport`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_init_callback_vtable_wakealarmport`(`vtable`: UniffiVTableCallbackInterfaceWakeAlarmPort,
    )

/**
 * alloc takes the requested size as a Long. reserve takes a buffer by value together with an
 * additional size, and the returned buffer is the one to keep using.
 */
external
fun `ffi_solsalix_ffi_rustbuffer_alloc`(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * from_bytes turns a ForeignBytes view into a RustBuffer, which must be freed once the native side
 * is done with it.
 */
external
fun `ffi_solsalix_ffi_rustbuffer_from_bytes`(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Each RustBuffer that the native side returns belongs to the caller and is released here exactly
 * once, after it has been decoded. Freeing the same buffer twice is undefined behaviour in native
 * memory.
 */
external
fun `ffi_solsalix_ffi_rustbuffer_free`(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Unit

external
fun `ffi_solsalix_ffi_rustbuffer_reserve`(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

/**
 * Each future family uses one handle for every step. poll hands over a continuation callback and
 * callbackData, and the callback gets callbackData back so the caller can find its waiting task.
 * When the future is done, complete yields the result and status. free releases the handle exactly
 * once. cancel can be called before completion.
 */
external
fun `ffi_solsalix_ffi_rust_future_poll_u8`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_u8`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_u8`(`handle`: Long,
    ): Unit

/**
 * The suffix only picks the Kotlin type of complete, so signed and unsigned share a type.
 * complete_u8 returns 255 as the Byte -1, and complete_u64 returns 2 to the 63rd power as
 * Long.MIN_VALUE.
 */
external
fun `ffi_solsalix_ffi_rust_future_complete_u8`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `ffi_solsalix_ffi_rust_future_poll_i8`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_i8`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_i8`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_i8`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `ffi_solsalix_ffi_rust_future_poll_u16`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_u16`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_u16`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_u16`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Short

external
fun `ffi_solsalix_ffi_rust_future_poll_i16`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_i16`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_i16`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_i16`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Short

external
fun `ffi_solsalix_ffi_rust_future_poll_u32`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_u32`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_u32`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_u32`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Int

external
fun `ffi_solsalix_ffi_rust_future_poll_i32`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_i32`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_i32`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_i32`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Int

external
fun `ffi_solsalix_ffi_rust_future_poll_u64`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_u64`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_u64`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_u64`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `ffi_solsalix_ffi_rust_future_poll_i64`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_i64`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_i64`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_i64`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `ffi_solsalix_ffi_rust_future_poll_f32`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_f32`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_f32`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_f32`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Float

external
fun `ffi_solsalix_ffi_rust_future_poll_f64`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_f64`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_f64`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_complete_f64`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Double

external
fun `ffi_solsalix_ffi_rust_future_poll_rust_buffer`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_rust_buffer`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_rust_buffer`(`handle`: Long,
    ): Unit

/**
 * complete_rust_buffer returns a RustBuffer owned by the caller. It must be freed through
 * ffi_solsalix_ffi_rustbuffer_free separately from the future handle.
 */
external
fun `ffi_solsalix_ffi_rust_future_complete_rust_buffer`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `ffi_solsalix_ffi_rust_future_poll_void`(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_cancel_void`(`handle`: Long,
    ): Unit

external
fun `ffi_solsalix_ffi_rust_future_free_void`(`handle`: Long,
    ): Unit

/**
 * complete_void yields Unit, so its only result is the status written into uniffi_out_err.
 */
external
fun `ffi_solsalix_ffi_rust_future_complete_void`(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Unit

/**
 * This installer sits after the future functions, but its position has no effect on binding,
 * because Native.register maps by name. Its interface is the sixth one registered in init.
 */
external
fun `uniffi_solsalix_ffi_fn_init_callback_vtable_legacycapacityauthorizer`(`vtable`: UniffiVTableCallbackInterfaceLegacyCapacityAuthorizer,
    )

/**
 * Only emapkabridge and purchasedoorhandle have constructor entry points here. This one takes a
 * path, an instance and a device, all serialized, and returns the handle that the
 * purchasedoorhandle methods expect as ptr.
 */
external
fun `uniffi_solsalix_ffi_fn_constructor_purchasedoorhandle_new`(`path`: RustBuffer.ByValue,`instance`: RustBuffer.ByValue,`device`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_clone_purchasedoorhandle`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Long

external
fun `uniffi_solsalix_ffi_fn_free_purchasedoorhandle`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

/**
 * create takes the pin and a confirmation and returns nothing, so a mismatch can surface only
 * through the status. unlock takes just the pin and answers with a Byte flag.
 */
external
fun `uniffi_solsalix_ffi_fn_method_purchasedoorhandle_create`(`ptr`: Long,`pin`: RustBuffer.ByValue,`confirmation`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_purchasedoorhandle_is_open`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

external
fun `uniffi_solsalix_ffi_fn_method_purchasedoorhandle_lock`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, )

external
fun `uniffi_solsalix_ffi_fn_method_purchasedoorhandle_status`(`ptr`: Long,
    uniffi_out_err: UniffiRustCallStatus, ): RustBuffer.ByValue

external
fun `uniffi_solsalix_ffi_fn_method_purchasedoorhandle_unlock`(`ptr`: Long,`pin`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, ): Byte

}
