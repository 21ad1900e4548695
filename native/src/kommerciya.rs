//! Logo passwords (kommerciya.md C13, C14): after the app's BrandStore accepted a logo code,
//! `AcceptLogoPassword` records it, with the seats it extends groups by, at the relay's capacity
//! API. The request carries the instance's signed pass, which the Kotlin `LegacyCapacityAuthorizer`
//! makes for the url; without one it goes unsigned. Nothing is recorded unless the relay agrees.

use crate::abi::{dec, vtable, Foreign, Port, RustBuffer, RustCallStatus, VTableHead};
use crate::bridge::Core;
use crate::types::{BridgeError, LegacyCapacityHeaders};

const LOGO_PATH: &str = "/v1/capacity/logo";

/// The LegacyCapacityAuthorizer vtable: `free, clone, headers(url) -> Option<LegacyCapacityHeaders>`.
#[repr(C)]
struct AuthorizerVt {
    head: VTableHead,
    headers: Option<extern "C" fn(u64, RustBuffer, *mut RustBuffer, *mut RustCallStatus)>,
}

/// The authorizer's headers for `url`, or None (no authorizer, or it could make none).
fn headers(c: &Core, url: &str) -> Option<LegacyCapacityHeaders> {
    // SAFETY: Kotlin keeps the registered vtable alive for good (ffi.md §1.9).
    let vt = unsafe { (vtable(Port::LegacyCapacity) as *const AuthorizerVt).as_ref() }?;
    let (clone, call) = (vt.head.clone?, vt.headers?);
    let h = clone(c.legacy_authorizer.as_ref()?.handle);
    let port = Foreign::new(Port::LegacyCapacity, h);
    let mut out = RustBuffer::null();
    let mut st = RustCallStatus { code: 0, error_buf: RustBuffer::null() };
    call(h, RustBuffer::from_vec(url.as_bytes().to_vec()), &mut out, &mut st);
    drop(port);
    if st.code != 0 {
        return None;
    }
    dec::<Option<LegacyCapacityHeaders>>(out).ok().flatten()
}

fn json_str(s: &str) -> String {
    let mut o = String::from("\"");
    for ch in s.chars() {
        match ch {
            '"' => o += "\\\"",
            '\\' => o += "\\\\",
            c if (c as u32) < 0x20 => o += &format!("\\u{:04x}", c as u32),
            c => o.push(c),
        }
    }
    o + "\""
}

/// `AcceptLogoPassword`: a refusal leaves everything as it was and says why in `last_error`.
pub fn accept_logo_password(c: &mut Core, code: &str, activation: &str, extension: u32) {
    c.st.last_error = None;
    let Some(relay) = c.g.relay.clone() else {
        c.st.last_error = Some(BridgeError::NETWORK_UNAVAILABLE);
        return;
    };
    let auth = headers(c, &format!("{}{LOGO_PATH}", relay.trim_end_matches('/')));
    let extra: Vec<(&str, &str)> =
        auth.as_ref().map_or(vec![], |h| vec![("Authorization", h.authorization.as_str()), ("DPoP", h.dpop.as_str())]);
    let body = format!(
        "{{\"code\":{},\"aktivaciya\":{},\"rasshirenie\":{extension}}}",
        json_str(code.trim()),
        json_str(activation.trim())
    );
    let r = crate::relay::request_with(&relay, "POST", LOGO_PATH, &extra, body.as_bytes());
    c.set_connection(r.is_ok());
    c.st.last_error = match r {
        Err(()) => Some(BridgeError::NETWORK_UNAVAILABLE),
        Ok(r) if r.status == 200 => {
            // The password's seats widen the groups made from now on.
            c.st.create_group_size_max = c.st.create_group_size_max.saturating_add(extension.min(255) as u8);
            None
        }
        Ok(r) if crate::relay::reason(&r.body) == "izraskhodovan" => Some(BridgeError::SEATS_PASSWORD_USED),
        Ok(_) => Some(BridgeError::SEATS_PASSWORD_INVALID),
    };
}

#[cfg(test)]
#[path = "../tests/kommerciya.rs"]
mod tests;
