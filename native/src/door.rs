//! The purchases door (ffi.md §3.4, §7): a PIN vault in the directory the app gives. The "control"
//! file holds a salted PBKDF2-HMAC-SHA-256 of the PIN keyed by the 32-byte device secret, the count
//! of wrong PINs and the lock-out deadline, all sealed with an HMAC under the device secret.

use crate::abi::{dec, enc, rstr, safe_err, Res, RustBuffer};
use std::path::PathBuf;
use std::sync::atomic::{AtomicBool, Ordering};
use std::time::{SystemTime, UNIX_EPOCH};

// ---- SHA-256 (FIPS 180-4), HMAC, PBKDF2 ---------------------------------------------------------

const K: [u32; 64] = [
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5, 0xd807aa98,
    0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174, 0xe49b69c1, 0xefbe4786,
    0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da, 0x983e5152, 0xa831c66d, 0xb00327c8,
    0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13,
    0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85, 0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819,
    0xd6990624, 0xf40e3585, 0x106aa070, 0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a,
    0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7,
    0xc67178f2,
];

pub fn sha256(parts: &[&[u8]]) -> [u8; 32] {
    let mut h: [u32; 8] =
        [0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19];
    let mut msg: Vec<u8> = parts.concat();
    let bits = (msg.len() as u64).wrapping_mul(8);
    msg.push(0x80);
    while msg.len() % 64 != 56 {
        msg.push(0);
    }
    msg.extend_from_slice(&bits.to_be_bytes());
    for block in msg.chunks_exact(64) {
        let mut w = [0u32; 64];
        for i in 0..64 {
            w[i] = if i < 16 {
                u32::from_be_bytes([block[4 * i], block[4 * i + 1], block[4 * i + 2], block[4 * i + 3]])
            } else {
                let s0 = w[i - 15].rotate_right(7) ^ w[i - 15].rotate_right(18) ^ (w[i - 15] >> 3);
                let s1 = w[i - 2].rotate_right(17) ^ w[i - 2].rotate_right(19) ^ (w[i - 2] >> 10);
                w[i - 16].wrapping_add(s0).wrapping_add(w[i - 7]).wrapping_add(s1)
            };
        }
        let mut v = h;
        for i in 0..64 {
            let s1 = v[4].rotate_right(6) ^ v[4].rotate_right(11) ^ v[4].rotate_right(25);
            let ch = (v[4] & v[5]) ^ (!v[4] & v[6]);
            let t1 = v[7].wrapping_add(s1).wrapping_add(ch).wrapping_add(K[i]).wrapping_add(w[i]);
            let s0 = v[0].rotate_right(2) ^ v[0].rotate_right(13) ^ v[0].rotate_right(22);
            let maj = (v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]);
            let t2 = s0.wrapping_add(maj);
            v = [t1.wrapping_add(t2), v[0], v[1], v[2], v[3].wrapping_add(t1), v[4], v[5], v[6]];
        }
        for (a, b) in h.iter_mut().zip(v) {
            *a = a.wrapping_add(b);
        }
    }
    let mut out = [0u8; 32];
    for (i, x) in h.iter().enumerate() {
        out[4 * i..4 * i + 4].copy_from_slice(&x.to_be_bytes());
    }
    out
}

pub fn hmac(key: &[u8], parts: &[&[u8]]) -> [u8; 32] {
    let mut k = [0u8; 64];
    if key.len() > 64 {
        k[..32].copy_from_slice(&sha256(&[key]));
    } else {
        k[..key.len()].copy_from_slice(key);
    }
    let ipad: Vec<u8> = k.iter().map(|b| b ^ 0x36).collect();
    let opad: Vec<u8> = k.iter().map(|b| b ^ 0x5c).collect();
    let mut inner = vec![&ipad[..]];
    inner.extend_from_slice(parts);
    sha256(&[&opad, &sha256(&inner)])
}

/// PBKDF2-HMAC-SHA-256, one 32-byte block.
pub fn pbkdf2(password: &[u8], salt: &[u8], rounds: u32) -> [u8; 32] {
    let mut u = hmac(password, &[salt, &1u32.to_be_bytes()]);
    let mut t = u;
    for _ in 1..rounds {
        u = hmac(password, &[&u]);
        t.iter_mut().zip(u).for_each(|(a, b)| *a ^= b);
    }
    t
}

fn eq_ct(a: &[u8], b: &[u8]) -> bool {
    a.len() == b.len() && a.iter().zip(b).fold(0u8, |d, (x, y)| d | (x ^ y)) == 0
}

/// 16 bytes that differ between calls: time, process, stack address and a counter, hashed.
pub fn fresh_salt(extra: &[u8]) -> [u8; 16] {
    static N: std::sync::atomic::AtomicU64 = std::sync::atomic::AtomicU64::new(0);
    let t = SystemTime::now().duration_since(UNIX_EPOCH).map(|d| d.as_nanos()).unwrap_or(0);
    let n = N.fetch_add(1, Ordering::Relaxed);
    let local = 0u8;
    let addr = &local as *const u8 as usize;
    let mut f = [0u8; 16];
    let mut urandom = [0u8; 16];
    if let Ok(mut file) = std::fs::File::open("/dev/urandom") {
        let _ = std::io::Read::read_exact(&mut file, &mut urandom);
    }
    f.copy_from_slice(&sha256(&[&t.to_be_bytes(), &n.to_be_bytes(), &addr.to_be_bytes(),
        &std::process::id().to_be_bytes(), &urandom, extra])[..16]);
    f
}

// ---- the door ------------------------------------------------------------------------------

const ROUNDS: u32 = 20_000;
const FREE_TRIES: u32 = 3;
const FIRST_WAIT_MS: u64 = 30_000;
const MAX_WAIT_MS: u64 = 3_600_000;
const MAGIC: &[u8; 4] = b"SXD1";

pub struct Door {
    dir: PathBuf,
    instance: String,
    device: Vec<u8>,
    open: AtomicBool,
    io: std::sync::Mutex<()>,
}

/// The decoded control file.
struct Control {
    salt: [u8; 16],
    hash: [u8; 32],
    failures: u32,
    until_ms: u64,
}

fn now_ms() -> u64 {
    SystemTime::now().duration_since(UNIX_EPOCH).map(|d| d.as_millis() as u64).unwrap_or(0)
}

/// The lock-out after `failures` wrong PINs: none for the first few, then doubling up to an hour.
pub fn wait_for(failures: u32) -> u64 {
    if failures < FREE_TRIES {
        0
    } else {
        FIRST_WAIT_MS.saturating_mul(1u64 << (failures - FREE_TRIES).min(20)).min(MAX_WAIT_MS)
    }
}

impl Door {
    pub fn new(path: String, instance: String, device: Vec<u8>) -> Res<Door> {
        let dir = PathBuf::from(path);
        if !dir.is_dir() || device.is_empty() {
            return safe_err("unavailable");
        }
        Ok(Door { dir, instance, device, open: AtomicBool::new(false), io: Default::default() })
    }

    fn file(&self) -> PathBuf {
        self.dir.join("control")
    }

    fn seal(&self, body: &[u8]) -> [u8; 32] {
        hmac(&self.device, &[b"control", self.instance.as_bytes(), body])
    }

    fn read(&self) -> Res<Option<Control>> {
        let raw = match std::fs::read(self.file()) {
            Ok(r) => r,
            Err(e) if e.kind() == std::io::ErrorKind::NotFound => return Ok(None),
            Err(_) => return safe_err("unavailable"),
        };
        if raw.len() != 4 + 16 + 32 + 4 + 8 + 32 || &raw[..4] != MAGIC {
            return safe_err("corrupt");
        }
        let (body, tag) = raw.split_at(raw.len() - 32);
        if !eq_ct(&self.seal(body), tag) {
            return safe_err("corrupt");
        }
        let mut c = Control { salt: [0; 16], hash: [0; 32], failures: 0, until_ms: 0 };
        c.salt.copy_from_slice(&body[4..20]);
        c.hash.copy_from_slice(&body[20..52]);
        c.failures = u32::from_be_bytes(body[52..56].try_into().unwrap_or_default());
        c.until_ms = u64::from_be_bytes(body[56..64].try_into().unwrap_or_default());
        Ok(Some(c))
    }

    fn write(&self, c: &Control) -> Res<()> {
        let mut body = MAGIC.to_vec();
        body.extend_from_slice(&c.salt);
        body.extend_from_slice(&c.hash);
        body.extend_from_slice(&c.failures.to_be_bytes());
        body.extend_from_slice(&c.until_ms.to_be_bytes());
        let tag = self.seal(&body);
        body.extend_from_slice(&tag);
        crate::bridge::write_atomic(&self.file(), &body).or_else(|_| safe_err("unavailable"))
    }

    fn derive(&self, pin: &str, salt: &[u8]) -> [u8; 32] {
        pbkdf2(&[&self.device[..], pin.as_bytes()].concat(), &[salt, self.instance.as_bytes()].concat(), ROUNDS)
    }

    fn remaining(c: &Control) -> u64 {
        c.until_ms.saturating_sub(now_ms()).min(wait_for(c.failures))
    }

    pub fn create(&self, pin: &str, confirmation: &str) -> Res<()> {
        let _g = self.io.lock().unwrap_or_else(|e| e.into_inner());
        if self.read()?.is_some() {
            return safe_err("already_configured");
        }
        if !(4..=12).contains(&pin.len()) || !pin.bytes().all(|b| b.is_ascii_digit()) {
            return safe_err("invalid_pin");
        }
        if pin != confirmation {
            return safe_err("mismatch");
        }
        let salt = fresh_salt(self.instance.as_bytes());
        self.write(&Control { salt, hash: self.derive(pin, &salt), failures: 0, until_ms: 0 })?;
        self.open.store(true, Ordering::SeqCst);
        Ok(())
    }

    /// False for a wrong PIN, during a lock-out (which it does not extend) and before `create`.
    pub fn unlock(&self, pin: &str) -> Res<bool> {
        let _g = self.io.lock().unwrap_or_else(|e| e.into_inner());
        let Some(mut c) = self.read()? else { return Ok(false) };
        if Self::remaining(&c) > 0 {
            return Ok(false);
        }
        let ok = eq_ct(&self.derive(pin, &c.salt), &c.hash);
        if ok {
            if c.failures != 0 {
                c.failures = 0;
                c.until_ms = 0;
                self.write(&c)?;
            }
        } else {
            c.failures = c.failures.saturating_add(1);
            c.until_ms = now_ms().saturating_add(wait_for(c.failures));
            self.write(&c)?;
        }
        self.open.store(ok, Ordering::SeqCst);
        Ok(ok)
    }

    pub fn lock(&self) {
        self.open.store(false, Ordering::SeqCst);
    }

    pub fn is_open(&self) -> bool {
        self.open.load(Ordering::SeqCst)
    }

    pub fn status(&self) -> Res<crate::types::PurchaseDoorStatus> {
        let _g = self.io.lock().unwrap_or_else(|e| e.into_inner());
        let c = self.read()?;
        Ok(crate::types::PurchaseDoorStatus {
            configured: c.is_some(),
            open: c.is_some() && self.is_open(),
            wait_ms: c.as_ref().map_or(0, Self::remaining),
        })
    }
}

pub mod ffi {
    use super::*;
    crate::abi::object! { "purchasedoorhandle", Door,
        ctors {
            fn new(path: RustBuffer, instance: RustBuffer, device: RustBuffer) -> u64 {
                let device: crate::wire::Bytes = dec(device)?;
                Door::new(rstr(path), rstr(instance), device.0)
            }
        }
        methods {
            fn create(d, pin: RustBuffer, confirmation: RustBuffer) {
                d.create(&rstr(pin), &rstr(confirmation))
            }
            fn is_open(d) -> i8 { Ok(d.is_open() as i8) }
            fn lock(d) { Ok(d.lock()) }
            fn status(d) -> RustBuffer { Ok(enc(&d.status()?)) }
            fn unlock(d, pin: RustBuffer) -> i8 { Ok(d.unlock(&rstr(pin))? as i8) }
        }
    }
}

#[cfg(test)]
#[path = "../tests/door.rs"]
mod tests;
