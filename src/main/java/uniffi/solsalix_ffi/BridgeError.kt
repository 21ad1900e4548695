/*
 * Lists failure kinds as enum constants, covering storage, attachments, invite codes, network,
 * nicknames, paid capacity and seat passwords.
 */
package uniffi.solsalix_ffi

@Suppress("NAME_SHADOWING")
enum class BridgeError {
    STORAGE_UNAVAILABLE,
    ATTACHMENT_UNREADABLE,
    INVALID_INVITE_CODE,
    INVITE_NOT_FOUND,
    NETWORK_UNAVAILABLE,
    INVITE_NOT_CONFIRMED,
    INTERNAL,
    INVALID_NICKNAME,
    PAID_CAPACITY_TAKEN,
    SEATS_PASSWORD_INVALID,
    SEATS_PASSWORD_USED,
    SEATS_CAPACITY_TOO_LARGE;

    companion object
}
