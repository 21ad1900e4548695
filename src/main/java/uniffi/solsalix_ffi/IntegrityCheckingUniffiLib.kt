/*
 * Binds the native solsalix_ffi library to a Kotlin singleton through JNA direct mapping, then
 * checks that the loaded library agrees with these bindings. Every member is an external function
 * with no parameters. One returns the contract version as an Int, and the rest return 16-bit
 * checksums, one for each exported constructor, free function or object method. Control runs once,
 * inside the object's initializer: register binds the symbols, then the version check and the
 * checksum check receive the bound object and call these functions. If any step there throws, the
 * object never finishes initializing and cannot be used.
 */
package uniffi.solsalix_ffi

import com.sun.jna.Native

// A JNA Library to expose the extern-C FFI definitions.
// This is an implementation detail which will be called internally by the public API.
//
// The `ffi_uniffi_contract_version` method and all checksum methods are put
// into `IntegrityCheckingUniffiLib` and these methods are called
// when the library is loaded.
internal object IntegrityCheckingUniffiLib {
    /**
     * Runs once, on the first access to the object, inside the JVM's class initialization, so
     * threads arriving together wait for a single load instead of racing. An exception here
     * surfaces as ExceptionInInitializerError, and every later access to the object then fails
     * with NoClassDefFoundError rather than trying the load again.
     */
    init {
        // JNA direct mapping binds each external function by its exact name to a symbol in the
        // library resolved for "solsalix_ffi". A rename or a typo in any function below leaves it
        // without a symbol and breaks loading for all of them.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "solsalix_ffi"))
        // Must come after register: until then every external function in this object is unbound,
        // and calling one throws UnsatisfiedLinkError. Passing this hands the check the object
        // while it is still initializing, which Kotlin allows from inside init. If this call
        // throws, the checksum pass on the next line never starts.
        uniffiCheckContractApiVersion(this)
        // Runs only after the contract-version check has returned normally. The checksum functions
        // take no input, so this pass reads one value from the loaded library for each declared
        // entry, using the symbols bound by register.
        uniffiCheckApiChecksums(this)
    }

    /**
     * Returns an Int, while every other function here returns a Short. The contract-version check
     * in init reads it before any checksum function is called.
     */
    external fun ffi_solsalix_ffi_uniffi_contract_version(): Int

    /**
     * Checksum symbols follow one scheme: uniffi_solsalix_ffi_checksum_, then constructor, func or
     * method, then the lowercased type name where there is one, then the item name. Here
     * emapkabridge has two constructors, new and open_persistent, and each is checked on its own.
     * Short is a signed 16-bit type, so a native 16-bit value above 32767 arrives negative. For
     * example, 40000 reads as 40000 - 65536 = -25536, so any comparison must use that same signed
     * form on both sides.
     */
    external fun uniffi_solsalix_ffi_checksum_constructor_emapkabridge_new(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_constructor_emapkabridge_open_persistent(
    ): Short
    /**
     * Free functions carry func and no type segment. The encode and decode functions for the call
     * packet and for each call body kind have separate symbols, so each half of a pair is checked
     * independently.
     */
    external fun uniffi_solsalix_ffi_checksum_func_decode_call_answer_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_decode_call_ice_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_decode_call_offer_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_decode_call_packet(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_decode_call_reason_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_encode_call_answer_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_encode_call_ice_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_encode_call_offer_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_encode_call_packet(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_encode_call_reason_body(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_has_call_packet_signature(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_safe_laundry_clean(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_safe_laundry_is_cleanable(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_func_safe_laundry_is_password_office(
    ): Short
    /**
     * The method entries start here, and the segment after method_ names the owning type.
     * emapkabridge has the longest run, from acknowledge_call_owner_event through wake_receiver,
     * plus one more entry, its legacy capacity authorizer setter, declared near the end of the
     * object.
     */
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_acknowledge_call_owner_event(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_app_state(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_attach_call_owner(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_avatar_bytes_of_active_slot(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_avatar_revisions_of_active_entity(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_call_scope_is_compatible(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_clear_call_attempt(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_clear_relay_server_url(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_confirm_dialog_change(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_connection_deadline_reached(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_connection_network_changed(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_connection_resume(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_connection_suspend(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_connection_tick(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_connection_tick_probe(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_dialog_page_for_open_dialog(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_dialog_window_for_open_dialog(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_dispatch(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_dispatch_inner(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_enforce_dialog_open_coheres_with_screen(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_has_parcel_work(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_has_pending_invites(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_holds_live_contour(
    ): Short
    /**
     * The seven i18n_ methods, from all_keys through t_fmt, are separate symbols. Adding or
     * removing one on the native side means adding or removing its external declaration here,
     * since each declared name must resolve during register.
     */
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_all_keys(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_current_locale(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_is_rtl(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_set_locale(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_supported_locales(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_t(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_i18n_t_fmt(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_invite_qr_matrix(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_invite_qr_matrix_for_code(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_invite_time_remaining_secs(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_invite_time_remaining_secs_for_code(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_issue_call_delivery_grant(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_link_call_action(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_live_dialog_compose_keys(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_next_call_owner_event(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_nickname_is_valid(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_open_attachment_reader(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_open_dialog_revision(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_open_dialog_snapshot(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_outgoing_source_paths(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_own_avatar(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_participants_of_active_entity(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_pending_dialog_changes(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_poll_dialog_inbox_tick(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_priority_compose_paths(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_publish_call_capabilities(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_record_call_crash(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_record_call_line(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_record_call_observation(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_reentry_config_read(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_reentry_lock_session(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_reentry_locked(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_reentry_save_scenario(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_reentry_tap(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_reentry_toggle_enabled(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_register_call_attempt(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_request_call_turn_credentials(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_restore_call_scope(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_safe_create(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_safe_gone_clear(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_safe_gone_groups(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_safe_known_groups(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_safe_open(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_safe_resume_erasure(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_screen_protection_state(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_send_call_packet(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_send_call_packet_outcome(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_send_safe_stream(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_set_relay_server_url(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_set_wake_alarm_port(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_theme(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_validate_call_delivery_grant(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_wait_new_arrival(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_wait_visible_change(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_wake_receiver(
    ): Short
    /**
     * From here through wakealarmport, the entries are grouped by type name in alphabetical order.
     * These types appear only through method checksums. Only emapkabridge and purchasedoorhandle
     * have constructor entries in this object.
     */
    external fun uniffi_solsalix_ffi_checksum_method_parcelreader_group_id(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_parcelreader_read(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_parcelreader_read_at(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_parcelreader_release(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_parcelreader_size(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_parcelreader_view_only(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_abort(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_commit(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_durable_flush(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_read(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_release_stream(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_seek(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safearchiveport_write(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safedevicetransfer_provide(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeerasure_step(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeexecutor_dispatch_next(
    ): Short
    /**
     * safehandle has the second-largest set of entries after emapkabridge. termination_start,
     * termination_first, termination_step and termination_commit are four distinct symbols, each
     * checked on its own.
     */
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_acknowledge_request(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_active_operation(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_archive_step(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_background(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_browse(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_cancel(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_change_input(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_change_life(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_confirm_sheet(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_details(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_door(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_export_archive(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_foreground(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_identity(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_import_document(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_import_step(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_issue_request(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_last_archive(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_lock(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_page(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_prefer_version(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_prepare_sheet(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_rename(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_replace_document(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_show_sheet(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_status(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_termination_commit(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_termination_first(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_termination_start(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_termination_step(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_trash(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_unlock(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_versions(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_view(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safehandle_view_version(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safepending_take(
    ): Short
    /**
     * safeplatformport has seven method entries, including the two clock readers elapsed_millis
     * and wall_millis, and each has its own checksum.
     */
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_create_binding(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_elapsed_millis(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_private_directory_descriptor(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_retire_bindings(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_unwrap_binding(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_wake(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safeplatformport_wall_millis(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safereader_request(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safereader_take(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safesourceport_read(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safesourceport_release_stream(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safespaceport_allocate(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_safespaceport_volume(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_scopedcallhostport_opaque_storage_reference(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_wakealarmport_processing(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_wakealarmport_schedule(
    ): Short
    /**
     * PurchaseDoorHandle, the legacy capacity authorizer and its setter.
     */
    external fun uniffi_solsalix_ffi_checksum_constructor_purchasedoorhandle_new(
    ): Short
    /**
     * Declaration order has no effect on binding or checking, because Native.register matches each
     * function by its name. That lets the purchasedoorhandle entries, the emapkabridge setter and
     * the legacycapacityauthorizer method sit after the alphabetical run without changing
     * behaviour.
     */
    external fun uniffi_solsalix_ffi_checksum_method_purchasedoorhandle_create(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_purchasedoorhandle_is_open(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_purchasedoorhandle_lock(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_purchasedoorhandle_status(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_purchasedoorhandle_unlock(
    ): Short
    external fun uniffi_solsalix_ffi_checksum_method_emapkabridge_set_legacy_capacity_authorizer(
    ): Short
    /**
     * legacycapacityauthorizer contributes only this one method entry and has no constructor
     * entry.
     */
    external fun uniffi_solsalix_ffi_checksum_method_legacycapacityauthorizer_headers(
    ): Short
}
