/*
 * Wraps a native object, held through a Long handle, in a Kotlin class whose methods each forward
 * one call across the foreign-function boundary. Most instance methods go through callWithHandle.
 * It raises callCounter, gives the block a handle from the native clone function, and lowers the
 * counter again afterwards. Arguments go through FfiConverter lower calls, and results come back
 * through lift, with uniffiRustCall or uniffiRustCallWithError carrying the status. destroy
 * removes the initial count of 1, and whichever of destroy or a finishing call brings the counter
 * to zero runs the registered clean action that frees the native object. Instances come from the
 * no-argument constructor or openPersistent and are released by close or destroy.
 */
package uniffi.solsalix_ffi

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class SolsalixBridge : Disposable, AutoCloseable, SolsalixBridgeInterface {

    /**
     * Creates a fresh native object, and the native constructor's return value becomes the handle.
     * The first argument only selects the handle-taking constructor below, whose body never reads
     * it.
     */
    constructor() : this(
        UniffiWithHandle,
        uniffiRustCall() { _status ->
            UniffiLib.uniffi_solsalix_ffi_fn_constructor_emapkabridge_new(
                _status,
            )
        },
    )

    /**
     * Lets destroy perform its decrement of callCounter at most once, however many times destroy
     * or close is called and from however many threads.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Counts references to the native handle: 1 for the object itself plus one for each call in
     * progress inside callWithHandle. Once it reaches 0 the handle may already be freed, and
     * callWithHandle refuses to start new calls.
     */
    private val callCounter = AtomicLong(1)

    /**
     * The handle returned by the native constructor, or 0 for an object built with NoHandle.
     * Bridged methods never receive this value directly; callWithHandle passes them a clone
     * instead.
     */
    protected val handle: Long
    /**
     * Null only for NoHandle objects, which is why both clean call sites use ?. and do nothing for
     * them.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registers the free action for this object with the shared cleaner. The action holds only
        // the handle value, so it keeps no reference back to this object.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * Builds an object with no native counterpart: handle 0 and no cleanable. destroy frees
     * nothing on it, and any bridged call fails in uniffiCloneHandle.
     */
    constructor(noHandle: NoHandle) {
        this.handle = 0
        this.cleanable = null
    }

    /**
     * Drops the object's own reference. If a call is still running, the counter stays above 0 and
     * the free is left to that call's finally block. For example, a counter of 2 during a call
     * becomes 1 here and 0 when the call returns.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Runs UniffiCleanAction, which frees the native object for handle-backed
                // instances.
                cleanable?.clean()
            }
        }
    }

    /**
     * Lets the bridge be used with Kotlin's use {} or with try-with-resources. All the release
     * logic lives in destroy, which already ignores repeated calls.
     */
    override fun close() {
        // Serialises close calls on this object's monitor. The compareAndSet in destroy is still
        // what limits the release to a single decrement.
        synchronized(this) {
            this.destroy()
        }
    }

    /**
     * Runs block with a handle that stays alive for the block's whole duration. The counter is
     * raised before the clone and lowered in finally. So an exception from the clone, the native
     * call or the lift still returns the counter to its earlier value. On a NoHandle object, for
     * example, it goes 1, 2, then back to 1 as InternalException propagates.
     */
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Rereads the counter on every retry, because another thread may change it between
            // this read and the compareAndSet below.
            val c = this.callCounter.get()
            // A counter of 0 means destroy has run and no call is pending, so the clean action may
            // already have freed the handle. The call is refused instead of using it.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Stops an increment that would wrap c + 1 around to a negative count, which would
            // break the zero test used for freeing.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (!this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The lambda's it is the value from the native clone function, not the stored handle.
            // The clone is taken inside try, so a failure there is still covered by the decrement
            // in finally.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this is the last reference, and
                // the free happens here instead of in destroy.
                cleanable?.clean()
            }
        }
    }

    /**
     * A nested class, not an inner one, so it captures no reference to the bridge. A cleaner
     * action that pointed back at its own object would keep that object reachable.
     */
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Invoked through the Cleanable registered in the handle-taking constructor, and it uses
         * only the captured handle value.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            // Frees the native object through the free function. Reaching this path requires
            // callCounter to be 0, which also blocks any new callWithHandle from using the freed
            // handle.
            uniffiRustCall { status ->
                UniffiLib.uniffi_solsalix_ffi_fn_free_emapkabridge(handle, status)
            }
        }
    }

    /**
     * Returns the result of the native clone function for the stored handle. Each bridged method
     * gets its handle through this call inside callWithHandle; calling it directly bypasses the
     * counter.
     */
    fun uniffiCloneHandle(): Long {
        // A NoHandle object has nothing to clone, so this throws InternalException instead of
        // passing 0 to native code.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_solsalix_ffi_fn_clone_emapkabridge(handle, status)
        }
    }

    /**
     * Lowers sequence to its native form, calls the acknowledge function with the cloned handle,
     * and lifts the native reply to a Boolean. The methods below follow the same lower, call, lift
     * pattern, each with its own converters.
     */
    override fun `acknowledgeCallOwnerEvent`(`sequence`: kotlin.ULong): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_acknowledge_call_owner_event(
                        it,
                        FfiConverterULong.lower(`sequence`),
                        _status,
                    )
                },
            )
        }

    /**
     * Reads a BridgeAppState record in one native call. dispatchWithPurchaseOutcome reads
     * lastError from the value this returns.
     */
    override fun `appState`(): BridgeAppState =
        callWithHandle {
            FfiConverterTypeBridgeAppState.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_app_state(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * Has no lift step. Like the other methods here without a declared return type, its type is
     * inferred from what uniffiRustCall yields for the block.
     */
    override fun `attachCallOwner`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_attach_call_owner(
                    it,
                    _status,
                )
            }
        }

    /**
     * slotIndex is a UByte, so only 0 to 255 can be passed. No bytes from native code give an
     * empty array.
     */
    override fun `avatarBytesOfActiveSlot`(`slotIndex`: kotlin.UByte, `revision`: kotlin.ULong): kotlin.ByteArray =
        callWithHandle {
            // Lowers both unsigned arguments in the order the native function takes them, then
            // lifts an optional byte array. Because the elvis operator turns null into a new
            // zero-length array, callers cannot tell an absent avatar from an empty one.
            FfiConverterOptionalByteArray.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_avatar_bytes_of_active_slot(
                        it,
                        FfiConverterUByte.lower(`slotIndex`),
                        FfiConverterULong.lower(`revision`),
                        _status,
                    )
                },
            ) ?: ByteArray(0)
        }

    override fun `avatarRevisionsOfActiveEntity`(): List<BridgeAvatarRevision> =
        callWithHandle {
            FfiConverterSequenceTypeBridgeAvatarRevision.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_avatar_revisions_of_active_entity(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `clearRelayServerUrl`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_clear_relay_server_url(
                    it,
                    _status,
                )
            }
        }

    /**
     * Lowers the BridgeDialogAddress record and then the revision, matching the native parameter
     * order. Changing the order of the lower calls would send misaligned arguments.
     */
    override fun `confirmDialogChange`(`address`: BridgeDialogAddress, `revision`: kotlin.ULong): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_confirm_dialog_change(
                        it,
                        FfiConverterTypeBridgeDialogAddress.lower(`address`),
                        FfiConverterULong.lower(`revision`),
                        _status,
                    )
                },
            )
        }

    /**
     * generation is lowered as a ULong and passed through. Both its meaning and the meaning of the
     * Boolean reply are decided on the native side.
     */
    override fun `connectionDeadlineReached`(`generation`: kotlin.ULong): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_connection_deadline_reached(
                        it,
                        FfiConverterULong.lower(`generation`),
                        _status,
                    )
                },
            )
        }

    override fun `connectionNetworkChanged`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_connection_network_changed(
                    it,
                    _status,
                )
            }
        }

    override fun `connectionResume`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_connection_resume(
                    it,
                    _status,
                )
            }
        }

    /**
     * connectionSuspend, connectionResume and connectionNetworkChanged pass nothing but the
     * handle, so whatever state they act on is held by the native object.
     */
    override fun `connectionSuspend`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_connection_suspend(
                    it,
                    _status,
                )
            }
        }

    /**
     * Unlike connectionTickProbe below, this lifts a Boolean from the native reply.
     */
    override fun `connectionTick`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_connection_tick(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `connectionTickProbe`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_connection_tick_probe(
                    it,
                    _status,
                )
            }
        }

    /**
     * limit is a UInt, so values from 0 to 4294967295 can be passed. The sequence converter lifts
     * the reply element by element into BridgeDialogMessage values.
     */
    override fun `dialogPageForOpenDialog`(`limit`: kotlin.UInt): List<BridgeDialogMessage> =
        callWithHandle {
            FfiConverterSequenceTypeBridgeDialogMessage.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_dialog_page_for_open_dialog(
                        it,
                        FfiConverterUInt.lower(`limit`),
                        _status,
                    )
                },
            )
        }

    /**
     * Takes the same limit as dialogPageForOpenDialog but lifts a single BridgeDialogWindow record
     * instead of a list.
     */
    override fun `dialogWindowForOpenDialog`(`limit`: kotlin.UInt): BridgeDialogWindow =
        callWithHandle {
            FfiConverterTypeBridgeDialogWindow.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_dialog_window_for_open_dialog(
                        it,
                        FfiConverterUInt.lower(`limit`),
                        _status,
                    )
                },
            )
        }

    /**
     * Lowers the BridgeAction and forwards it without lifting anything. Any outcome has to be read
     * afterwards, as dispatchWithPurchaseOutcome does through appState.
     */
    override fun `dispatch`(`action`: BridgeAction) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_dispatch(
                    it,
                    FfiConverterTypeBridgeAction.lower(`action`),
                    _status,
                )
            }
        }

    /**
     * Dispatches, then reports whether the core recorded no error.
     */
    override fun `dispatchWithPurchaseOutcome`(`action`: BridgeAction): kotlin.Boolean {
        // Runs as a complete callWithHandle call of its own, so its handle clone and counter
        // increment are released before the state read below starts.
        dispatch(`action`)
        // This state read is a second, separate native call. If another thread dispatches between
        // the two calls, lastError reflects that later action; a successful dispatch followed by
        // another thread's failing one returns false here.
        return appState().lastError == null
    }

    /**
     * Uses the same lowering as dispatch but calls the separate dispatch_inner native function.
     */
    override fun `dispatchInner`(`action`: BridgeAction) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_dispatch_inner(
                    it,
                    FfiConverterTypeBridgeAction.lower(`action`),
                    _status,
                )
            }
        }

    override fun `enforceDialogOpenCoheresWithScreen`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_enforce_dialog_open_coheres_with_screen(
                    it,
                    _status,
                )
            }
        }

    override fun `hasParcelWork`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_has_parcel_work(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `hasPendingInvites`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_has_pending_invites(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `holdsLiveContour`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_holds_live_contour(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `liveDialogComposeKeys`(): List<kotlin.String> =
        callWithHandle {
            FfiConverterSequenceString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_live_dialog_compose_keys(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * timeoutMs is lowered as a ULong. The optional converter yields null when the native reply
     * carries no event.
     */
    override fun `nextCallOwnerEvent`(`timeoutMs`: kotlin.ULong): BridgeCallOwnerEvent? =
        callWithHandle {
            FfiConverterOptionalTypeBridgeCallOwnerEvent.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_next_call_owner_event(
                        it,
                        FfiConverterULong.lower(`timeoutMs`),
                        _status,
                    )
                },
            )
        }

    /**
     * Returns the revision as a ULong, the same type that confirmDialogChange takes for its
     * revision argument.
     */
    override fun `openDialogRevision`(): kotlin.ULong =
        callWithHandle {
            FfiConverterULong.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_open_dialog_revision(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `openDialogSnapshot`(): BridgeDialogSnapshot? =
        callWithHandle {
            FfiConverterOptionalTypeBridgeDialogSnapshot.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_open_dialog_snapshot(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `outgoingSourcePaths`(): List<kotlin.String> =
        callWithHandle {
            FfiConverterSequenceString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_outgoing_source_paths(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * Unlike avatarBytesOfActiveSlot, this keeps the null from the optional converter, so a
     * missing avatar stays distinct from an empty array.
     */
    override fun `ownAvatar`(): kotlin.ByteArray? =
        callWithHandle {
            FfiConverterOptionalByteArray.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_own_avatar(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `participantsOfActiveEntity`(): List<ParticipantView> =
        callWithHandle {
            FfiConverterSequenceTypeParticipantView.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_participants_of_active_entity(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `pendingDialogChanges`(): List<BridgeDialogChange> =
        callWithHandle {
            FfiConverterSequenceTypeBridgeDialogChange.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_pending_dialog_changes(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `pollDialogInboxTick`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_poll_dialog_inbox_tick(
                    it,
                    _status,
                )
            }
        }

    override fun `priorityComposePaths`(): List<kotlin.String> =
        callWithHandle {
            FfiConverterSequenceString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_priority_compose_paths(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `setRelayServerUrl`(`url`: kotlin.String) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_set_relay_server_url(
                    it,
                    FfiConverterString.lower(`url`),
                    _status,
                )
            }
        }

    override fun `setLegacyCapacityAuthorizer`(`authorizer`: LegacyCapacityAuthorizer) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_set_legacy_capacity_authorizer(
                    it,
                    FfiConverterTypeLegacyCapacityAuthorizer.lower(`authorizer`),
                    _status,
                )
            }
        }

    override fun `setWakeAlarmPort`(`port`: WakeAlarmPort) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_set_wake_alarm_port(
                    it,
                    FfiConverterTypeWakeAlarmPort.lower(`port`),
                    _status,
                )
            }
        }

    /**
     * Lowers the count already seen and a timeout. The counter stays raised for the whole native
     * call, so a destroy that arrives while it waits leaves the free to this call's finally block.
     */
    override fun `waitNewArrival`(`seenTotal`: kotlin.ULong, `timeoutMs`: kotlin.ULong): kotlin.ULong =
        callWithHandle {
            FfiConverterULong.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_wait_new_arrival(
                        it,
                        FfiConverterULong.lower(`seenTotal`),
                        FfiConverterULong.lower(`timeoutMs`),
                        _status,
                    )
                },
            )
        }

    /**
     * Has the same shape as waitNewArrival, with seen in place of seenTotal. Both ULongs are
     * lowered in the order the native function takes them.
     */
    override fun `waitVisibleChange`(`seen`: kotlin.ULong, `timeoutMs`: kotlin.ULong): kotlin.ULong =
        callWithHandle {
            FfiConverterULong.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_wait_visible_change(
                        it,
                        FfiConverterULong.lower(`seen`),
                        FfiConverterULong.lower(`timeoutMs`),
                        _status,
                    )
                },
            )
        }

    override fun `wakeReceiver`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_wake_receiver(
                    it,
                    _status,
                )
            }
        }

    /**
     * callId is passed as raw bytes through FfiConverterByteArray, the same byte form used by
     * every method below that takes a callId.
     */
    override fun `linkCallAction`(`callId`: kotlin.ByteArray, `origin`: kotlin.String) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_link_call_action(
                    it,
                    FfiConverterByteArray.lower(`callId`),
                    FfiConverterString.lower(`origin`),
                    _status,
                )
            }
        }

    override fun `recordCallCrash`(`callId`: kotlin.ByteArray, `event`: BridgeCallObservation) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_record_call_crash(
                    it,
                    FfiConverterByteArray.lower(`callId`),
                    FfiConverterTypeBridgeCallObservation.lower(`event`),
                    _status,
                )
            }
        }

    /**
     * initiatedLocally is optional, and null is lowered as an absent value rather than as false.
     * The native side therefore receives three distinct cases: true, false and absent.
     */
    override fun `recordCallObservation`(`callId`: kotlin.ByteArray, `event`: BridgeCallObservation, `reason`: kotlin.String, `initiatedLocally`: kotlin.Boolean?) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_record_call_observation(
                    it,
                    FfiConverterByteArray.lower(`callId`),
                    FfiConverterTypeBridgeCallObservation.lower(`event`),
                    FfiConverterString.lower(`reason`),
                    FfiConverterOptionalBoolean.lower(`initiatedLocally`),
                    _status,
                )
            }
        }

    override fun `clearCallAttempt`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_clear_call_attempt(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterByteArray.lower(`callId`),
                        _status,
                    )
                },
            )
        }

    /**
     * Three ULong timestamps are lowered in the order startedAtUnix, talkFromUnix, talkToUnix.
     * Because they share one type, swapping two of them still compiles but passes the wrong times.
     */
    override fun `recordCallLine`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray, `outgoing`: kotlin.Boolean, `outcome`: BridgeCallOutcome, `startedAtUnix`: kotlin.ULong, `talkFromUnix`: kotlin.ULong, `talkToUnix`: kotlin.ULong): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_record_call_line(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterByteArray.lower(`callId`),
                        FfiConverterBoolean.lower(`outgoing`),
                        FfiConverterTypeBridgeCallOutcome.lower(`outcome`),
                        FfiConverterULong.lower(`startedAtUnix`),
                        FfiConverterULong.lower(`talkFromUnix`),
                        FfiConverterULong.lower(`talkToUnix`),
                        _status,
                    )
                },
            )
        }

    /**
     * The scope is lowered afresh on each call, here and in every other method that takes a
     * ScopedCallHostPort.
     */
    override fun `registerCallAttempt`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_register_call_attempt(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterByteArray.lower(`callId`),
                        _status,
                    )
                },
            )
        }

    /**
     * Lowers the reference bytes and lifts an optional ScopedCallHostPort, which is null when the
     * converter reads no value.
     */
    override fun `restoreCallScope`(`reference`: kotlin.ByteArray): ScopedCallHostPort? =
        callWithHandle {
            FfiConverterOptionalTypeScopedCallHostPort.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_restore_call_scope(
                        it,
                        FfiConverterByteArray.lower(`reference`),
                        _status,
                    )
                },
            )
        }

    override fun `i18nAllKeys`(): List<kotlin.String> =
        callWithHandle {
            FfiConverterSequenceString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_all_keys(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `i18nCurrentLocale`(): kotlin.String =
        callWithHandle {
            FfiConverterString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_current_locale(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `i18nIsRtl`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_is_rtl(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `i18nSetLocale`(`tag`: kotlin.String) =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_set_locale(
                    it,
                    FfiConverterString.lower(`tag`),
                    _status,
                )
            }
        }

    override fun `i18nSupportedLocales`(): List<LocaleInfo> =
        callWithHandle {
            FfiConverterSequenceTypeLocaleInfo.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_supported_locales(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * Lowers the key and lifts the returned string; the lookup happens entirely in native code.
     */
    override fun `i18nT`(`key`: kotlin.String): kotlin.String =
        callWithHandle {
            FfiConverterString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_t(
                        it,
                        FfiConverterString.lower(`key`),
                        _status,
                    )
                },
            )
        }

    /**
     * The args list is lowered as one string sequence after the key, and an empty list is still
     * lowered as a valid, empty sequence.
     */
    override fun `i18nTFmt`(`key`: kotlin.String, `args`: List<kotlin.String>): kotlin.String =
        callWithHandle {
            FfiConverterString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_i18n_t_fmt(
                        it,
                        FfiConverterString.lower(`key`),
                        FfiConverterSequenceString.lower(`args`),
                        _status,
                    )
                },
            )
        }

    /**
     * The validity decision is made entirely in native code. This method only lowers candidate and
     * lifts the Boolean verdict.
     */
    override fun `nicknameIsValid`(`candidate`: kotlin.String): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_nickname_is_valid(
                        it,
                        FfiConverterString.lower(`candidate`),
                        _status,
                    )
                },
            )
        }

    override fun `inviteQrMatrix`(): InviteQrMatrix? =
        callWithHandle {
            FfiConverterOptionalTypeInviteQrMatrix.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_invite_qr_matrix(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `inviteQrMatrixForCode`(`codeStr`: kotlin.String): InviteQrMatrix? =
        callWithHandle {
            FfiConverterOptionalTypeInviteQrMatrix.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_invite_qr_matrix_for_code(
                        it,
                        FfiConverterString.lower(`codeStr`),
                        _status,
                    )
                },
            )
        }

    /**
     * Lifts an optional UInt: null when the native reply carries no value, otherwise a value from
     * 0 to 4294967295.
     */
    override fun `inviteTimeRemainingSecs`(): kotlin.UInt? =
        callWithHandle {
            FfiConverterOptionalUInt.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_invite_time_remaining_secs(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `inviteTimeRemainingSecsForCode`(`codeStr`: kotlin.String): kotlin.UInt? =
        callWithHandle {
            FfiConverterOptionalUInt.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_invite_time_remaining_secs_for_code(
                        it,
                        FfiConverterString.lower(`codeStr`),
                        _status,
                    )
                },
            )
        }

    override fun `callScopeIsCompatible`(`scope`: ScopedCallHostPort): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_call_scope_is_compatible(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        _status,
                    )
                },
            )
        }

    /**
     * Lifts the same optional BridgeCallDeliveryGrant type as validateCallDeliveryGrant, and in
     * both methods null comes from the optional converter.
     */
    override fun `issueCallDeliveryGrant`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray): BridgeCallDeliveryGrant? =
        callWithHandle {
            FfiConverterOptionalTypeBridgeCallDeliveryGrant.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_issue_call_delivery_grant(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterByteArray.lower(`callId`),
                        _status,
                    )
                },
            )
        }

    override fun `publishCallCapabilities`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_publish_call_capabilities(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * Lowers callId and then grant, both byte arrays. Because they share a Kotlin type, the
     * compiler cannot catch them being swapped.
     */
    override fun `requestCallTurnCredentials`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray, `grant`: kotlin.ByteArray): BridgeTurnCredentials? =
        callWithHandle {
            FfiConverterOptionalTypeBridgeTurnCredentials.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_request_call_turn_credentials(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterByteArray.lower(`callId`),
                        FfiConverterByteArray.lower(`grant`),
                        _status,
                    )
                },
            )
        }

    override fun `sendCallPacket`(`scope`: ScopedCallHostPort, `signal`: BridgeCallSignal): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_send_call_packet(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterTypeBridgeCallSignal.lower(`signal`),
                        _status,
                    )
                },
            )
        }

    /**
     * Works like sendCallPacket but also lowers remainingBudgetMillis, and it lifts a
     * CallSendOutcome instead of a Boolean.
     */
    override fun `sendCallPacketOutcome`(`scope`: ScopedCallHostPort, `signal`: BridgeCallSignal, `remainingBudgetMillis`: kotlin.ULong): CallSendOutcome =
        callWithHandle {
            FfiConverterTypeCallSendOutcome.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_send_call_packet_outcome(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterTypeBridgeCallSignal.lower(`signal`),
                        FfiConverterULong.lower(`remainingBudgetMillis`),
                        _status,
                    )
                },
            )
        }

    override fun `validateCallDeliveryGrant`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray, `grant`: kotlin.ByteArray): BridgeCallDeliveryGrant? =
        callWithHandle {
            FfiConverterOptionalTypeBridgeCallDeliveryGrant.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_validate_call_delivery_grant(
                        it,
                        FfiConverterTypeScopedCallHostPort.lower(`scope`),
                        FfiConverterByteArray.lower(`callId`),
                        FfiConverterByteArray.lower(`grant`),
                        _status,
                    )
                },
            )
        }

    @Throws(SafeBridgeException::class)
    override fun `openAttachmentReader`(`expectedComposeKey`: kotlin.String, `peerSlotIndex`: kotlin.UByte, `attachmentId`: kotlin.ByteArray): ParcelReader =
        callWithHandle {
            FfiConverterTypeParcelReader.lift(
                uniffiRustCallWithError(SafeBridgeException.ErrorHandler) { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_open_attachment_reader(
                        it,
                        FfiConverterString.lower(`expectedComposeKey`),
                        FfiConverterUByte.lower(`peerSlotIndex`),
                        FfiConverterByteArray.lower(`attachmentId`),
                        _status,
                    )
                },
            )
        }

    override fun `safeGoneClear`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_safe_gone_clear(
                    it,
                    _status,
                )
            }
        }

    /**
     * Lowers labels as a string sequence and lifts a string sequence back.
     */
    override fun `safeGoneGroups`(`labels`: List<kotlin.String>): List<kotlin.String> =
        callWithHandle {
            FfiConverterSequenceString.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_safe_gone_groups(
                        it,
                        FfiConverterSequenceString.lower(`labels`),
                        _status,
                    )
                },
            )
        }

    override fun `safeKnownGroups`(): List<SafeKnownGroup> =
        callWithHandle {
            FfiConverterSequenceTypeSafeKnownGroup.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_safe_known_groups(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * Lowers seven arguments in declaration order. priority and viewOnly are adjacent Booleans, so
     * the compiler will not catch them swapped.
     */
    override fun `sendSafeStream`(`expectedComposeKey`: kotlin.String, `peerSlotIndex`: kotlin.UByte, `name`: kotlin.String, `size`: kotlin.ULong, `source`: SafeSourcePort, `priority`: kotlin.Boolean, `viewOnly`: kotlin.Boolean): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_send_safe_stream(
                        it,
                        FfiConverterString.lower(`expectedComposeKey`),
                        FfiConverterUByte.lower(`peerSlotIndex`),
                        FfiConverterString.lower(`name`),
                        FfiConverterULong.lower(`size`),
                        FfiConverterTypeSafeSourcePort.lower(`source`),
                        FfiConverterBoolean.lower(`priority`),
                        FfiConverterBoolean.lower(`viewOnly`),
                        _status,
                    )
                },
            )
        }

    override fun `reentryConfigRead`(): BridgeReentryConfig =
        callWithHandle {
            FfiConverterTypeBridgeReentryConfig.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_config_read(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `reentryLockSession`() =
        callWithHandle {
            uniffiRustCall() { _status ->
                UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_lock_session(
                    it,
                    _status,
                )
            }
        }

    override fun `reentryLocked`(): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_locked(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * startClicks and endClicks are UBytes, so each ranges from 0 to 255. numbers is a byte array
     * lowered through FfiConverterByteArray between them.
     */
    override fun `reentrySaveScenario`(`startClicks`: kotlin.UByte, `numbers`: kotlin.ByteArray, `endClicks`: kotlin.UByte): BridgeReentrySaveResult =
        callWithHandle {
            FfiConverterTypeBridgeReentrySaveResult.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_save_scenario(
                        it,
                        FfiConverterUByte.lower(`startClicks`),
                        FfiConverterByteArray.lower(`numbers`),
                        FfiConverterUByte.lower(`endClicks`),
                        _status,
                    )
                },
            )
        }

    /**
     * A null slot is lowered as an absent value, which is distinct from slot 0.
     */
    override fun `reentryTap`(`slot`: kotlin.UByte?): kotlin.Boolean =
        callWithHandle {
            FfiConverterBoolean.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_tap(
                        it,
                        FfiConverterOptionalUByte.lower(`slot`),
                        _status,
                    )
                },
            )
        }

    /**
     * Returns the same BridgeReentrySaveResult type as reentrySaveScenario.
     */
    override fun `reentryToggleEnabled`(`enabled`: kotlin.Boolean): BridgeReentrySaveResult =
        callWithHandle {
            FfiConverterTypeBridgeReentrySaveResult.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_reentry_toggle_enabled(
                        it,
                        FfiConverterBoolean.lower(`enabled`),
                        _status,
                    )
                },
            )
        }

    /**
     * An error status becomes SafeBridgeException through the error handler, and on success the
     * lifted SafeConnection is returned. input and repeat are both byte arrays, so the compiler
     * does not check their order.
     */
    @Throws(SafeBridgeException::class)
    override fun `safeCreate`(`port`: SafePlatformPort, `input`: kotlin.ByteArray, `repeat`: kotlin.ByteArray): SafeConnection =
        callWithHandle {
            FfiConverterTypeSafeConnection.lift(
                uniffiRustCallWithError(SafeBridgeException.ErrorHandler) { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_safe_create(
                        it,
                        FfiConverterTypeSafePlatformPort.lower(`port`),
                        FfiConverterByteArray.lower(`input`),
                        FfiConverterByteArray.lower(`repeat`),
                        _status,
                    )
                },
            )
        }

    /**
     * Has two failure-like outcomes with different sources. null comes from the optional converter
     * on a normal reply, while an error status raises SafeBridgeException.
     */
    @Throws(SafeBridgeException::class)
    override fun `safeOpen`(`port`: SafePlatformPort): SafeConnection? =
        callWithHandle {
            FfiConverterOptionalTypeSafeConnection.lift(
                uniffiRustCallWithError(SafeBridgeException.ErrorHandler) { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_safe_open(
                        it,
                        FfiConverterTypeSafePlatformPort.lower(`port`),
                        _status,
                    )
                },
            )
        }

    /**
     * Follows the same split as safeOpen: null from the optional converter, SafeBridgeException
     * from an error status.
     */
    @Throws(SafeBridgeException::class)
    override fun `safeResumeErasure`(`port`: SafePlatformPort): SafeErasure? =
        callWithHandle {
            FfiConverterOptionalTypeSafeErasure.lift(
                uniffiRustCallWithError(SafeBridgeException.ErrorHandler) { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_safe_resume_erasure(
                        it,
                        FfiConverterTypeSafePlatformPort.lower(`port`),
                        _status,
                    )
                },
            )
        }

    override fun `screenProtectionState`(): ScreenProtectionState =
        callWithHandle {
            FfiConverterTypeScreenProtectionState.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_screen_protection_state(
                        it,
                        _status,
                    )
                },
            )
        }

    override fun `theme`(): ThemeTokens =
        callWithHandle {
            FfiConverterTypeThemeTokens.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_method_emapkabridge_theme(
                        it,
                        _status,
                    )
                },
            )
        }

    /**
     * Holds the only factory in this class that needs no existing instance.
     */
    companion object {
        /**
         * Runs outside callWithHandle because no instance exists yet.
         * FfiConverterTypeSolsalixBridge lifts the handle returned by the native constructor into
         * a new bridge, which is then released through close or destroy like any other instance.
         */
        fun `openPersistent`(`dataDir`: kotlin.String, `encKey`: kotlin.ByteArray): SolsalixBridge =
            FfiConverterTypeSolsalixBridge.lift(
                uniffiRustCall() { _status ->
                    UniffiLib.uniffi_solsalix_ffi_fn_constructor_emapkabridge_open_persistent(
                        FfiConverterString.lower(`dataDir`),
                        FfiConverterByteArray.lower(`encKey`),
                        _status,
                    )
                },
            )
    }
}
