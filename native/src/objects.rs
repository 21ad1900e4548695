//! The other exported objects and the top-level functions. The safe, parcel and call objects are
//! never issued yet (their engines come later), so their methods answer refusals or empty values;
//! the port objects are implemented in Kotlin and only need their Rust-side symbols. The call body
//! codecs are real: each body is its record's own wire format (ffi.md §2).

use crate::abi::*;
use crate::types::*;
use crate::wire::{from_slice, to_vec, Bytes, Wire};

pub type ScopedCallHost = crate::call::Scope;

fn unavailable<T>() -> Res<T> {
    safe_err("unavailable")
}
// `parcelreader` is parcels.rs's Reader.

// The safe's own objects (handle, executor, pending, reader, erasure, device transfer) and the
// laundry functions are in safe.rs and laundry.rs.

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
            release::<crate::safe::Transfer>(transfer);
            unavailable()
        }
        fn wake(o) { Ok(()) }
        fn wall_millis(o) -> RustBuffer { Ok(enc(&None::<i64>)) }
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
        fn opaque_storage_reference(o) -> RustBuffer { Ok(enc(&Bytes(o.reference()))) }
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
    }
}

#[cfg(test)]
#[path = "../tests/objects.rs"]
mod tests;
