package uniffi.solsalix_ffi

/**
 * The UI's name for an attachment in transfer; it has no wire form of its own.
 */
typealias BridgeFileTransfer = BridgeAttachment
