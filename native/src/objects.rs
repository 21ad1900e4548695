//! The other exported objects and the top-level functions. The safe, parcel and call objects are
//! never issued yet (their engines come later), so their methods answer refusals or empty values;
//! the port objects are implemented in Kotlin and only need their Rust-side symbols. The call body
//! codecs are real: each body is its record's own wire format (ffi.md §2).

use crate::abi::*;
use crate::types::*;
use crate::wire::{from_slice, to_vec, Bytes, Wire};

pub type ScopedCallHost = Inert;

fn unavailable<T>() -> Res<T> {
    safe_err("unavailable")
}
fn drop_port(p: Port, h: u64) {
    drop(Foreign::new(p, h));
}

pub mod parcelreader {
    use super::*;
    object! { "parcelreader", Inert, ctors {} methods {
        fn group_id(o) -> RustBuffer { Ok(wstr("")) }
        fn read(o, maximum: u32) -> RustBuffer { unavailable() }
        fn read_at(o, offset: u64, maximum: u32) -> RustBuffer { unavailable() }
        fn release(o) { Ok(()) }
        fn size(o) -> u64 { Ok(0) }
        fn view_only(o) -> i8 { Ok(0) }
    } }
}

pub mod safearchiveport {
    use super::*;
    object! { "safearchiveport", Inert, ctors {} methods {
        fn abort(o) { Ok(()) }
        fn commit(o) { unavailable() }
        fn durable_flush(o) { unavailable() }
        fn read(o, maximum: u32) -> RustBuffer { unavailable() }
        fn release_stream(o) { Ok(()) }
        fn seek(o, offset: i64, origin: i8) -> u64 { unavailable() }
        fn write(o, bytes: RustBuffer) { unavailable() }
    } }
}

pub mod safedevicetransfer {
    use super::*;
    object! { "safedevicetransfer", Inert, ctors {} methods {
        fn provide(o, bytes: RustBuffer) { unavailable() }
    } }
}

pub mod safeerasure {
    use super::*;
    object! { "safeerasure", Inert, ctors {} methods { fn step(o) -> i8 { Ok(1) } } }
}

pub mod safeexecutor {
    use super::*;
    object! { "safeexecutor", Inert, ctors {} methods { fn dispatch_next(o) -> i8 { Ok(0) } } }
}

pub mod safehandle {
    use super::*;
    type P = u64;
    object! { "safehandle", Inert, ctors {} methods {
        fn acknowledge_request(o, generation: u64, number: u64) -> P { unavailable() }
        fn active_operation(o) -> RustBuffer { Ok(enc(&None::<Bytes>)) }
        fn archive_step(o, operation: RustBuffer) -> P { unavailable() }
        fn background(o, elapsed: RustBuffer) -> P { unavailable() }
        fn browse(o, text: RustBuffer, by_name: i8, trash: i8, cursor: RustBuffer) -> P { unavailable() }
        fn cancel(o, operation: RustBuffer) -> i8 { unavailable() }
        fn change_input(o, old: RustBuffer, next: RustBuffer, repeat: RustBuffer) -> P { unavailable() }
        fn change_life(o, generation: u64, number: u64, revision: u64, document: RustBuffer, kind: i8) -> P { unavailable() }
        fn confirm_sheet(o, first: RustBuffer, second: RustBuffer) -> P { unavailable() }
        fn details(o, document: RustBuffer) -> P { unavailable() }
        fn door(o) -> P { unavailable() }
        fn export_archive(o, generation: u64, number: u64, revision: u64, selection: RustBuffer, destination: u64) -> P {
            drop_port(Port::SafeArchive, destination);
            unavailable()
        }
        fn foreground(o, elapsed: RustBuffer) -> P { unavailable() }
        fn identity(o) -> RustBuffer { Ok(enc(&Bytes::default())) }
        fn import_document(o, generation: u64, number: u64, revision: u64, selection: RustBuffer, name: RustBuffer,
                           source: u64, expected_size: RustBuffer, space: u64, origin: RustBuffer) -> P {
            drop_port(Port::SafeSource, source);
            drop_port(Port::SafeSpace, space);
            unavailable()
        }
        fn import_step(o) -> P { unavailable() }
        fn issue_request(o) -> P { unavailable() }
        fn last_archive(o) -> P { unavailable() }
        fn lock(o, elapsed: RustBuffer) { Ok(()) }
        fn page(o, cursor: RustBuffer) -> P { unavailable() }
        fn prefer_version(o, generation: u64, number: u64, revision: u64, document: RustBuffer, version: RustBuffer) -> P { unavailable() }
        fn prepare_sheet(o, input: RustBuffer) -> P { unavailable() }
        fn rename(o, generation: u64, number: u64, revision: u64, document: RustBuffer, name: RustBuffer) -> P { unavailable() }
        fn replace_document(o, generation: u64, number: u64, revision: u64, selection: RustBuffer, document: RustBuffer,
                            parent: RustBuffer, source: u64, expected_size: RustBuffer, space: u64) -> P {
            drop_port(Port::SafeSource, source);
            drop_port(Port::SafeSpace, space);
            unavailable()
        }
        fn show_sheet(o) -> P { unavailable() }
        fn status(o) -> P { unavailable() }
        fn termination_commit(o, input: RustBuffer) -> P { unavailable() }
        fn termination_first(o) -> P { unavailable() }
        fn termination_start(o, unavailable: i8) -> P { super::unavailable() }
        fn termination_step(o) -> P { unavailable() }
        fn trash(o, generation: u64, number: u64, revision: u64, document: RustBuffer) -> P { unavailable() }
        fn unlock(o, input: RustBuffer) -> P { unavailable() }
        fn versions(o, document: RustBuffer, cursor: RustBuffer) -> P { unavailable() }
        fn view(o, document: RustBuffer) -> P { unavailable() }
        fn view_version(o, document: RustBuffer, version: RustBuffer, representation: RustBuffer) -> P { unavailable() }
    } }
}

pub mod safepending {
    use super::*;
    object! { "safepending", Inert, ctors {} methods { fn take(o) -> RustBuffer { unavailable() } } }
}

pub mod safeplatformport {
    use super::*;
    object! { "safeplatformport", Inert, ctors {} methods {
        fn create_binding(o, safe: RustBuffer, generation: u64, binding: RustBuffer, device: RustBuffer, aad: RustBuffer) -> RustBuffer {
            unavailable()
        }
        fn elapsed_millis(o) -> RustBuffer { Ok(enc(&None::<u64>)) }
        fn private_directory_descriptor(o) -> i32 { unavailable() }
        fn retire_bindings(o, safe: RustBuffer, selected: RustBuffer) -> i8 { unavailable() }
        fn unwrap_binding(o, safe: RustBuffer, generation: u64, binding: RustBuffer, envelope: RustBuffer, aad: RustBuffer,
                          transfer: u64) {
            release::<Inert>(transfer);
            unavailable()
        }
        fn wake(o) { Ok(()) }
        fn wall_millis(o) -> RustBuffer { Ok(enc(&None::<i64>)) }
    } }
}

pub mod safereader {
    use super::*;
    object! { "safereader", Inert, ctors {} methods {
        fn request(o, offset: u64, length: u32) { Ok(()) }
        fn take(o) -> RustBuffer { unavailable() }
    } }
}

pub mod safesourceport {
    use super::*;
    object! { "safesourceport", Inert, ctors {} methods {
        fn read(o, maximum: u32) -> RustBuffer { Ok(enc(&Bytes::default())) }
        fn release_stream(o) { Ok(()) }
    } }
}

pub mod safespaceport {
    use super::*;
    object! { "safespaceport", Inert, ctors {} methods {
        fn allocate(o, descriptor: i32, through: u64) { unavailable() }
        fn volume(o) -> RustBuffer { unavailable() }
    } }
}

pub mod scopedcallhostport {
    use super::*;
    object! { "scopedcallhostport", ScopedCallHost, ctors {} methods {
        fn opaque_storage_reference(o) -> RustBuffer { Ok(enc(&Bytes::default())) }
    } }
}

pub mod wakealarmport {
    use super::*;
    object! { "wakealarmport", Inert, ctors {} methods {
        fn processing(o, generation: u64, active: i8) { Ok(()) }
        fn schedule(o, generation: u64, deadline_elapsed_millis: u64) { Ok(()) }
    } }
}

// ---- call body codecs -------------------------------------------------------------------------

/// An offer body: `u32 revision` then the `BridgeCallOfferBody` record.
pub fn offer_body(grant: Vec<u8>, sdp: String, revision: u32) -> Vec<u8> {
    let mut w = to_vec(&revision);
    BridgeCallOfferBody { grant: Bytes(grant), sdp }.put(&mut w);
    w
}
pub fn read_offer(body: &[u8], revision: u32) -> Option<BridgeCallOfferBody> {
    from_slice::<(u32, BridgeCallOfferBody)>(body).filter(|(r, _)| *r == revision).map(|(_, o)| o)
}


fn bytes(v: Vec<u8>) -> RustBuffer {
    enc(&Bytes(v))
}

pub mod funcs {
    use super::*;
    funcs! {
        fn encode_call_answer_body(sdp: RustBuffer) -> RustBuffer { Ok(bytes(to_vec(&rstr(sdp)))) }
        fn decode_call_answer_body(body: RustBuffer) -> RustBuffer { let b: Bytes = dec(body)?; Ok(enc(&from_slice::<String>(&b.0))) }
        fn encode_call_ice_body(body: RustBuffer) -> RustBuffer { let v: BridgeCallIceBody = dec(body)?; Ok(bytes(to_vec(&v))) }
        fn decode_call_ice_body(bytes: RustBuffer) -> RustBuffer {
            let b: Bytes = dec(bytes)?;
            Ok(enc(&from_slice::<BridgeCallIceBody>(&b.0)))
        }
        fn encode_call_offer_body(grant: RustBuffer, sdp: RustBuffer, revision: u32) -> RustBuffer {
            let g: Bytes = dec(grant)?;
            Ok(bytes(offer_body(g.0, rstr(sdp), revision)))
        }
        fn decode_call_offer_body(body: RustBuffer, revision: u32) -> RustBuffer {
            let b: Bytes = dec(body)?;
            Ok(enc(&read_offer(&b.0, revision)))
        }
        fn encode_call_packet(packet: RustBuffer) -> RustBuffer { let p: BridgeCallPacket = dec(packet)?; Ok(bytes(to_vec(&p))) }
        fn decode_call_packet(bytes: RustBuffer) -> RustBuffer {
            let b: Bytes = dec(bytes)?;
            Ok(enc(&from_slice::<BridgeCallPacket>(&b.0)))
        }
        fn has_call_packet_signature(bytes: RustBuffer) -> i8 {
            let b: Bytes = dec(bytes)?;
            Ok(from_slice::<BridgeCallPacket>(&b.0).is_some() as i8)
        }
        fn encode_call_reason_body(reason: u16) -> RustBuffer { Ok(bytes(to_vec(&reason))) }
        fn decode_call_reason_body(body: RustBuffer) -> RustBuffer { let b: Bytes = dec(body)?; Ok(enc(&from_slice::<u16>(&b.0))) }
        fn safe_laundry_clean(source: RustBuffer, media_type: RustBuffer) -> RustBuffer { safe_err("unsupported_media") }
        fn safe_laundry_is_cleanable(media_type: RustBuffer) -> i8 { Ok(0) }
        fn safe_laundry_is_password_office(source: RustBuffer) -> i8 { Ok(0) }
    }
}

#[cfg(test)]
mod tests {
    use super::*;

    #[test]
    fn call_codecs_round_trip() {
        let p = BridgeCallPacket { packet_type: BridgeCallPacketType::ICE, call_id: Bytes(vec![1, 2]),
            target_pid: Bytes(vec![3]), direction_sequence: 9, negotiation_revision: 4, body: Bytes(vec![5; 3]) };
        let w = to_vec(&p);
        assert_eq!(from_slice::<BridgeCallPacket>(&w), Some(p));
        assert_eq!(from_slice::<BridgeCallPacket>(&w[..w.len() - 1]), None);
        let o = offer_body(vec![7], "v=0".into(), 3);
        assert_eq!(read_offer(&o, 3).map(|b| b.sdp), Some("v=0".to_string()));
        assert!(read_offer(&o, 4).is_none());
        assert_eq!(fnv16("uniffi_solsalix_ffi_checksum_method_emapkabridge_dispatch"), 18674);
        assert_eq!(fnv16("uniffi_solsalix_ffi_checksum_constructor_emapkabridge_new"), 12239);
    }
}
