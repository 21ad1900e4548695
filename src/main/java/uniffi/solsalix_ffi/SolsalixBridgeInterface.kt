/*
 * Declares the bridge's callable methods as one Kotlin interface, grouped by name prefix: app
 * state and action dispatch, connection upkeep, dialogs, i18n lookups, invites, call signalling,
 * reentry settings, safes and wake hooks. Many call-related methods take a ScopedCallHostPort
 * scope together with a raw callId byte array, and restoreCallScope turns a reference byte array
 * back into a nullable scope. Counters, revisions, timeouts and timestamps use Kotlin unsigned
 * types.
 */
package uniffi.solsalix_ffi

@Suppress("NAME_SHADOWING")
interface SolsalixBridgeInterface {
    fun `acknowledgeCallOwnerEvent`(`sequence`: kotlin.ULong): kotlin.Boolean
    
    fun `appState`(): BridgeAppState
    
    fun `attachCallOwner`()
    
    /**
     * UByte limits slotIndex to 0 through 255, as with peerSlotIndex and the reentry slot
     * elsewhere in this interface.
     */
    fun `avatarBytesOfActiveSlot`(`slotIndex`: kotlin.UByte, `revision`: kotlin.ULong): kotlin.ByteArray
    
    fun `avatarRevisionsOfActiveEntity`(): List<BridgeAvatarRevision>
    
    fun `callScopeIsCompatible`(`scope`: ScopedCallHostPort): kotlin.Boolean
    
    fun `clearCallAttempt`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray): kotlin.Boolean
    
    fun `clearRelayServerUrl`()
    
    fun `confirmDialogChange`(`address`: BridgeDialogAddress, `revision`: kotlin.ULong): kotlin.Boolean
    
    fun `connectionDeadlineReached`(`generation`: kotlin.ULong): kotlin.Boolean
    
    fun `connectionNetworkChanged`()
    
    fun `connectionResume`()
    
    fun `connectionSuspend`()
    
    fun `connectionTick`(): kotlin.Boolean
    
    fun `connectionTickProbe`()
    
    /**
     * Both open-dialog readers cap their result with an unsigned UInt limit. The page form returns
     * a bare message list, while the window form returns a BridgeDialogWindow.
     */
    fun `dialogPageForOpenDialog`(`limit`: kotlin.UInt): List<BridgeDialogMessage>
    
    fun `dialogWindowForOpenDialog`(`limit`: kotlin.UInt): BridgeDialogWindow
    
    /**
     * dispatch, dispatchWithPurchaseOutcome and dispatchInner all take a BridgeAction; only the
     * purchase variant returns a Boolean, and the other two return nothing.
     */
    fun `dispatch`(`action`: BridgeAction)
    
    fun `dispatchWithPurchaseOutcome`(`action`: BridgeAction): kotlin.Boolean

    fun `dispatchInner`(`action`: BridgeAction)
    
    fun `enforceDialogOpenCoheresWithScreen`()
    
    fun `hasParcelWork`(): kotlin.Boolean
    
    fun `hasPendingInvites`(): kotlin.Boolean
    
    fun `holdsLiveContour`(): kotlin.Boolean
    
    fun `i18nAllKeys`(): List<kotlin.String>
    
    fun `i18nCurrentLocale`(): kotlin.String
    
    fun `i18nIsRtl`(): kotlin.Boolean
    
    fun `i18nSetLocale`(`tag`: kotlin.String)
    
    fun `i18nSupportedLocales`(): List<LocaleInfo>
    
    fun `i18nT`(`key`: kotlin.String): kotlin.String
    
    /**
     * Format arguments are a list of strings, so callers convert numbers to text before the
     * lookup.
     */
    fun `i18nTFmt`(`key`: kotlin.String, `args`: List<kotlin.String>): kotlin.String
    
    /**
     * QR and time-remaining queries each come in two forms, one for the current invite and one
     * taking a code string, and all four can return null.
     */
    fun `inviteQrMatrix`(): InviteQrMatrix?
    
    fun `inviteQrMatrixForCode`(`codeStr`: kotlin.String): InviteQrMatrix?
    
    fun `inviteTimeRemainingSecs`(): kotlin.UInt?
    
    fun `inviteTimeRemainingSecsForCode`(`codeStr`: kotlin.String): kotlin.UInt?
    
    fun `issueCallDeliveryGrant`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray): BridgeCallDeliveryGrant?
    
    fun `linkCallAction`(`callId`: kotlin.ByteArray, `origin`: kotlin.String)
    
    fun `liveDialogComposeKeys`(): List<kotlin.String>
    
    fun `nextCallOwnerEvent`(`timeoutMs`: kotlin.ULong): BridgeCallOwnerEvent?
    
    fun `nicknameIsValid`(`candidate`: kotlin.String): kotlin.Boolean
    
    /**
     * Uses the same addressing as sendSafeStream: a compose key string and an unsigned peer slot
     * index. Here these are followed by the attachment id bytes.
     */
    fun `openAttachmentReader`(`expectedComposeKey`: kotlin.String, `peerSlotIndex`: kotlin.UByte, `attachmentId`: kotlin.ByteArray): ParcelReader
    
    fun `openDialogRevision`(): kotlin.ULong
    
    fun `openDialogSnapshot`(): BridgeDialogSnapshot?
    
    fun `outgoingSourcePaths`(): List<kotlin.String>
    
    fun `ownAvatar`(): kotlin.ByteArray?
    
    fun `participantsOfActiveEntity`(): List<ParticipantView>
    
    fun `pendingDialogChanges`(): List<BridgeDialogChange>
    
    fun `pollDialogInboxTick`()
    
    fun `priorityComposePaths`(): List<kotlin.String>
    
    fun `publishCallCapabilities`(): kotlin.Boolean
    
    fun `recordCallCrash`(`callId`: kotlin.ByteArray, `event`: BridgeCallObservation)
    
    /**
     * The three times are ULong Unix values in the order startedAt, talkFrom, talkTo. Swapping
     * them still compiles, so the argument order must be kept exact.
     */
    fun `recordCallLine`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray, `outgoing`: kotlin.Boolean, `outcome`: BridgeCallOutcome, `startedAtUnix`: kotlin.ULong, `talkFromUnix`: kotlin.ULong, `talkToUnix`: kotlin.ULong): kotlin.Boolean
    
    /**
     * initiatedLocally is nullable, so a caller may pass null instead of true or false.
     */
    fun `recordCallObservation`(`callId`: kotlin.ByteArray, `event`: BridgeCallObservation, `reason`: kotlin.String, `initiatedLocally`: kotlin.Boolean?)
    
    fun `reentryConfigRead`(): BridgeReentryConfig
    
    fun `reentryLockSession`()
    
    fun `reentryLocked`(): kotlin.Boolean
    
    /**
     * Click counts are UBytes, so each stays within 0 to 255, while the numbers travel as a raw
     * byte array.
     */
    fun `reentrySaveScenario`(`startClicks`: kotlin.UByte, `numbers`: kotlin.ByteArray, `endClicks`: kotlin.UByte): BridgeReentrySaveResult
    
    /**
     * The slot is nullable, so a call with null is distinct from a call with any slot value.
     */
    fun `reentryTap`(`slot`: kotlin.UByte?): kotlin.Boolean
    
    fun `reentryToggleEnabled`(`enabled`: kotlin.Boolean): BridgeReentrySaveResult
    
    fun `registerCallAttempt`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray): kotlin.Boolean
    
    /**
     * Takes the grant as raw bytes, the same form that validateCallDeliveryGrant accepts, and both
     * return nullable results.
     */
    fun `requestCallTurnCredentials`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray, `grant`: kotlin.ByteArray): BridgeTurnCredentials?
    
    fun `restoreCallScope`(`reference`: kotlin.ByteArray): ScopedCallHostPort?
    
    fun `safeCreate`(`port`: SafePlatformPort, `input`: kotlin.ByteArray, `repeat`: kotlin.ByteArray): SafeConnection
    
    fun `safeGoneClear`()
    
    fun `safeGoneGroups`(`labels`: List<kotlin.String>): List<kotlin.String>
    
    fun `safeKnownGroups`(): List<SafeKnownGroup>
    
    fun `safeOpen`(`port`: SafePlatformPort): SafeConnection?
    
    fun `safeResumeErasure`(`port`: SafePlatformPort): SafeErasure?
    
    fun `screenProtectionState`(): ScreenProtectionState
    
    fun `sendCallPacket`(`scope`: ScopedCallHostPort, `signal`: BridgeCallSignal): kotlin.Boolean
    
    /**
     * Adds an unsigned millisecond budget to the arguments of sendCallPacket and returns a
     * CallSendOutcome instead of a Boolean.
     */
    fun `sendCallPacketOutcome`(`scope`: ScopedCallHostPort, `signal`: BridgeCallSignal, `remainingBudgetMillis`: kotlin.ULong): CallSendOutcome
    
    /**
     * size is an unsigned 64-bit value, and priority and viewOnly are adjacent Booleans whose
     * order must be kept at each call site.
     */
    fun `sendSafeStream`(`expectedComposeKey`: kotlin.String, `peerSlotIndex`: kotlin.UByte, `name`: kotlin.String, `size`: kotlin.ULong, `source`: SafeSourcePort, `priority`: kotlin.Boolean, `viewOnly`: kotlin.Boolean): kotlin.Boolean
    
    fun `setLegacyCapacityAuthorizer`(`authorizer`: LegacyCapacityAuthorizer)
    
    fun `setRelayServerUrl`(`url`: kotlin.String)
    
    fun `setWakeAlarmPort`(`port`: WakeAlarmPort)
    
    fun `theme`(): ThemeTokens
    
    fun `validateCallDeliveryGrant`(`scope`: ScopedCallHostPort, `callId`: kotlin.ByteArray, `grant`: kotlin.ByteArray): BridgeCallDeliveryGrant?
    
    fun `waitNewArrival`(`seenTotal`: kotlin.ULong, `timeoutMs`: kotlin.ULong): kotlin.ULong
    
    fun `waitVisibleChange`(`seen`: kotlin.ULong, `timeoutMs`: kotlin.ULong): kotlin.ULong
    
    fun `wakeReceiver`()
    
    /**
     * The empty companion object lets callers declare extension functions on
     * SolsalixBridgeInterface.Companion.
     */
    companion object
}
