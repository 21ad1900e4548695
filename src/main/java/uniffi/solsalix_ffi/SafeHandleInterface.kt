/*
 * Declares the safe's command surface. Almost every method starts a command and returns a
 * SafePending whose take stays null until the command has run; only activeOperation, identity,
 * cancel and lock answer directly. Documents, versions, selections, cursors and operations are
 * passed as byte arrays, and many changing commands also take a generation, number and revision
 * triple. Ports such as SafeSourcePort, SafeSpacePort and SafeArchivePort are handed in for the
 * command to call back into.
 */
package uniffi.solsalix_ffi

/**
 * Callers can depend on this instead of the handle-backed SafeHandle.
 */
interface SafeHandleInterface {
    @Throws(SafeBridgeException::class)
    fun `acknowledgeRequest`(`generation`: ULong, `number`: ULong): SafePending

    /**
     * Answers directly and declares no SafeBridgeException; null is a valid result.
     */
    fun `activeOperation`(): ByteArray?

    @Throws(SafeBridgeException::class)
    fun `archiveStep`(`operation`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `background`(`elapsed`: ULong?): SafePending

    /**
     * cursor may be null; page and versions take the same nullable cursor.
     */
    @Throws(SafeBridgeException::class)
    fun `browse`(`text`: String, `byName`: kotlin.Boolean, `trash`: kotlin.Boolean, `cursor`: ByteArray?): SafePending

    /**
     * Answers at once with a Boolean instead of a SafePending, and can still throw
     * SafeBridgeException.
     */
    @Throws(SafeBridgeException::class)
    fun `cancel`(`operation`: ByteArray): kotlin.Boolean

    @Throws(SafeBridgeException::class)
    fun `changeInput`(`old`: ByteArray, `new`: ByteArray, `repeat`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `changeLife`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray, `kind`: UByte): SafePending

    @Throws(SafeBridgeException::class)
    fun `confirmSheet`(`first`: String, `second`: String): SafePending

    @Throws(SafeBridgeException::class)
    fun `details`(`document`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `door`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `exportArchive`(`generation`: ULong, `number`: ULong, `revision`: ULong, `selection`: ByteArray, `destination`: SafeArchivePort): SafePending

    @Throws(SafeBridgeException::class)
    fun `foreground`(`elapsed`: ULong?): SafePending

    fun `identity`(): ByteArray

    /**
     * source and space may be Kotlin implementations or the Rust-made SafeSourcePortImpl and
     * SafeSpacePortImpl; expectedSize and origin may be null.
     */
    @Throws(SafeBridgeException::class)
    fun `importDocument`(`generation`: ULong, `number`: ULong, `revision`: ULong, `selection`: ByteArray, `name`: String, `source`: SafeSourcePort, `expectedSize`: ULong?, `space`: SafeSpacePort, `origin`: String?): SafePending

    @Throws(SafeBridgeException::class)
    fun `importStep`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `issueRequest`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `lastArchive`(): SafePending

    /**
     * The only command that returns nothing. Unlike background and foreground, which also take an
     * optional elapsed value, it declares no SafeBridgeException.
     */
    fun `lock`(`elapsed`: ULong?)

    @Throws(SafeBridgeException::class)
    fun `page`(`cursor`: ByteArray?): SafePending

    @Throws(SafeBridgeException::class)
    fun `preferVersion`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray, `version`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `prepareSheet`(`input`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `rename`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray, `name`: String): SafePending

    /**
     * Takes the same source and space ports as importDocument, plus the document and its parent as
     * byte arrays, but no name or origin.
     */
    @Throws(SafeBridgeException::class)
    fun `replaceDocument`(`generation`: ULong, `number`: ULong, `revision`: ULong, `selection`: ByteArray, `document`: ByteArray, `parent`: ByteArray, `source`: SafeSourcePort, `expectedSize`: ULong?, `space`: SafeSpacePort): SafePending

    @Throws(SafeBridgeException::class)
    fun `showSheet`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `status`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `terminationCommit`(`input`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `terminationFirst`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `terminationStart`(`unavailable`: kotlin.Boolean): SafePending

    @Throws(SafeBridgeException::class)
    fun `terminationStep`(): SafePending

    @Throws(SafeBridgeException::class)
    fun `trash`(`generation`: ULong, `number`: ULong, `revision`: ULong, `document`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `unlock`(`input`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `versions`(`document`: ByteArray, `cursor`: ByteArray?): SafePending

    @Throws(SafeBridgeException::class)
    fun `view`(`document`: ByteArray): SafePending

    @Throws(SafeBridgeException::class)
    fun `viewVersion`(`document`: ByteArray, `version`: ByteArray, `representation`: ByteArray): SafePending

    companion object
}
