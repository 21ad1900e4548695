//! The document safe (ffi.md §3.2, §4, §7; safe.md): a store under the private directory that
//! SafePlatformPort gives, opened with a door code. The code (PBKDF2) and a device secret sealed by
//! the Android key store through the port (`createBinding`/`unwrapBinding`) make the key that wraps
//! the master key; documents, versions and the index are kept encrypted under keys drawn from it
//! (ChaCha20 + HMAC-SHA-256, encrypt-then-MAC, in 64 KiB chunks). SafeHandle's commands queue
//! tasks that SafeExecutor runs one by one; SafePending yields each SafeAnswer. A wrong code counts
//! towards a growing lock-out kept in the door file; an erasure is marked on disk first, so it
//! survives restarts (`safe_resume_erasure`).

use crate::abi::*;
use crate::door::{hmac, pbkdf2, wait_for};
use crate::types::*;
use crate::wire::{from_slice, record, to_vec, Bytes};
use std::collections::VecDeque;
use std::fs;
use std::io::{Read, Seek, SeekFrom, Write};
use std::path::{Path, PathBuf};
use std::sync::{Arc, Mutex, MutexGuard};

const ROUNDS: u32 = 20_000;
const MAX_INPUT: usize = 24;
const CHUNK: usize = 65_536;
const SEAL_EXTRA: usize = 12 + 32;
const PAGE_ROWS: usize = 50;
const VERSION_ROWS: usize = 20;
const TRASH_MS: u64 = 30 * 86_400_000;
const READS_PER_STEP: usize = 16;
const ERASE_PER_STEP: usize = 32;
const RESERVE_STEP: u64 = 8 << 20;
const AWAY_LOCK_MS: u64 = 5 * 60_000;
const CLEANUP_PER_UNLOCK: usize = 32;
const DOOR: &str = "door.bin";
const INDEX: &str = "index.bin";
const BLOBS: &str = "blobs";
const ERASING: &str = "erasing";
const MAGIC: &[u8] = b"SXSF1";
const ARCHIVE_MAGIC: &[u8] = b"EMSAFE\x01";

// ---- ChaCha20 (RFC 8439) and the AEAD built on it -------------------------------------------

fn chacha_block(key: &[u8; 32], counter: u32, nonce: &[u8]) -> [u8; 64] {
    let w = |b: &[u8], i: usize| u32::from_le_bytes([b[4 * i], b[4 * i + 1], b[4 * i + 2], b[4 * i + 3]]);
    let mut s = [0u32; 16];
    s[..4].copy_from_slice(&[0x61707865, 0x3320646e, 0x79622d32, 0x6b206574]);
    for i in 0..8 {
        s[4 + i] = w(key, i);
    }
    s[12] = counter;
    for i in 0..3 {
        s[13 + i] = w(nonce, i);
    }
    let mut x = s;
    fn qr(x: &mut [u32; 16], a: usize, b: usize, c: usize, d: usize) {
        x[a] = x[a].wrapping_add(x[b]); x[d] = (x[d] ^ x[a]).rotate_left(16);
        x[c] = x[c].wrapping_add(x[d]); x[b] = (x[b] ^ x[c]).rotate_left(12);
        x[a] = x[a].wrapping_add(x[b]); x[d] = (x[d] ^ x[a]).rotate_left(8);
        x[c] = x[c].wrapping_add(x[d]); x[b] = (x[b] ^ x[c]).rotate_left(7);
    }
    for _ in 0..10 {
        qr(&mut x, 0, 4, 8, 12); qr(&mut x, 1, 5, 9, 13); qr(&mut x, 2, 6, 10, 14); qr(&mut x, 3, 7, 11, 15);
        qr(&mut x, 0, 5, 10, 15); qr(&mut x, 1, 6, 11, 12); qr(&mut x, 2, 7, 8, 13); qr(&mut x, 3, 4, 9, 14);
    }
    let mut out = [0u8; 64];
    for i in 0..16 {
        out[4 * i..4 * i + 4].copy_from_slice(&x[i].wrapping_add(s[i]).to_le_bytes());
    }
    out
}

fn chacha_xor(key: &[u8; 32], nonce: &[u8], data: &mut [u8]) {
    for (i, block) in data.chunks_mut(64).enumerate() {
        let ks = chacha_block(key, 1 + i as u32, nonce);
        block.iter_mut().zip(ks).for_each(|(b, k)| *b ^= k);
    }
}

/// Bytes from the system's random source (the door's salt mixer if it cannot be read).
pub fn random<const N: usize>() -> [u8; N] {
    let mut out = [0u8; N];
    let ok = fs::File::open("/dev/urandom").and_then(|mut f| f.read_exact(&mut out)).is_ok();
    if !ok {
        for (i, c) in out.chunks_mut(16).enumerate() {
            c.copy_from_slice(&crate::door::fresh_salt(&(i as u64).to_be_bytes())[..c.len()]);
        }
    }
    out
}

/// ChaCha20 then HMAC-SHA-256 over `len(aad) ‖ aad ‖ nonce ‖ ciphertext`; sealed = nonce ‖ ct ‖ tag.
pub struct Aead {
    enc: [u8; 32],
    mac: [u8; 32],
}

impl Aead {
    pub fn new(key: &[u8], label: &[u8]) -> Aead {
        Aead { enc: hmac(key, &[b"enc", label]), mac: hmac(key, &[b"mac", label]) }
    }
    fn tag(&self, aad: &[u8], nonce: &[u8], ct: &[u8]) -> [u8; 32] {
        hmac(&self.mac, &[&(aad.len() as u64).to_be_bytes(), aad, nonce, ct])
    }
    pub fn seal(&self, aad: &[u8], pt: &[u8]) -> Vec<u8> {
        let nonce = random::<12>();
        let mut out = Vec::with_capacity(pt.len() + SEAL_EXTRA);
        out.extend_from_slice(&nonce);
        out.extend_from_slice(pt);
        chacha_xor(&self.enc, &nonce, &mut out[12..]);
        let tag = self.tag(aad, &nonce, &out[12..]);
        out.extend_from_slice(&tag);
        out
    }
    pub fn open(&self, aad: &[u8], sealed: &[u8]) -> Option<Vec<u8>> {
        if sealed.len() < SEAL_EXTRA {
            return None;
        }
        let (nonce, rest) = sealed.split_at(12);
        let (ct, tag) = rest.split_at(rest.len() - 32);
        let want = self.tag(aad, nonce, ct);
        if want.iter().zip(tag).fold(0u8, |d, (a, b)| d | (a ^ b)) != 0 {
            return None;
        }
        let mut pt = ct.to_vec();
        chacha_xor(&self.enc, nonce, &mut pt);
        Some(pt)
    }
}

// ---- what is kept on disk --------------------------------------------------------------------

record! {
    DoorRec { safe: Bytes, generation: u64, binding: Bytes, envelope: Bytes, salt: Bytes, wrapped: Bytes,
        fails: u32, wait_until: u64 }
    Ver { id: Bytes, ordinal: u64, size: u64, media_type: String, created_ms: u64 }
    Doc { id: Bytes, name: String, modified_ms: u64, trash_deadline: Option<u64>, group: Option<String>,
        preferred: Bytes, conflict: bool, versions: Vec<Ver> }
    Index { revision: u64, docs: Vec<Doc>, last_archive: Option<i64> }
}

fn hex(b: &[u8]) -> String {
    b.iter().map(|x| format!("{x:02x}")).collect()
}

fn write_atomic(path: &Path, data: &[u8]) -> Res<()> {
    crate::bridge::write_atomic(path, data).or_else(|_| safe_err("storage"))
}

/// The AAD that SafeDeviceKeys checks byte for byte: header, format, safe id, generation.
fn binding_aad(safe: &[u8], generation: u64) -> Vec<u8> {
    let mut a = b"EMAPKA/SAFE/ENVELOPE/v1".to_vec();
    a.extend_from_slice(&1u16.to_be_bytes());
    a.push(8);
    a.extend_from_slice(safe);
    a.extend_from_slice(&generation.to_be_bytes());
    a.extend_from_slice(&[0u8; 16]);
    a
}

fn wrap_aad(d: &DoorRec) -> Vec<u8> {
    [&d.safe.0[..], &d.generation.to_be_bytes(), &d.binding.0].concat()
}

fn kek(device: &[u8], input: &[u8], salt: &[u8]) -> Aead {
    Aead::new(&hmac(device, &[b"kek", &pbkdf2(input, salt, ROUNDS)]), b"wrap")
}

fn valid_input(input: &[u8]) -> bool {
    (1..=MAX_INPUT).contains(&input.len()) && input.iter().all(|b| *b <= 17)
}

// ---- the Kotlin ports (ffi.md §4) --------------------------------------------------------------

type Out<T> = *mut T;
type St = *mut RustCallStatus;

#[repr(C)]
struct PlatformVt {
    head: VTableHead,
    directory: Option<extern "C" fn(u64, Out<i32>, St)>,
    elapsed: Option<extern "C" fn(u64, Out<RustBuffer>, St)>,
    wall: Option<extern "C" fn(u64, Out<RustBuffer>, St)>,
    wake: Option<extern "C" fn(u64, Out<u8>, St)>,
    create: Option<extern "C" fn(u64, RustBuffer, u64, RustBuffer, RustBuffer, RustBuffer, Out<RustBuffer>, St)>,
    unwrap: Option<extern "C" fn(u64, RustBuffer, u64, RustBuffer, RustBuffer, RustBuffer, u64, Out<u8>, St)>,
    retire: Option<extern "C" fn(u64, RustBuffer, RustBuffer, Out<i8>, St)>,
}

#[repr(C)]
struct SourceVt {
    head: VTableHead,
    read: Option<extern "C" fn(u64, u32, Out<RustBuffer>, St)>,
    release: Option<extern "C" fn(u64, Out<u8>, St)>,
}

#[repr(C)]
struct SpaceVt {
    head: VTableHead,
    volume: Option<extern "C" fn(u64, Out<RustBuffer>, St)>,
    allocate: Option<extern "C" fn(u64, i32, u64, Out<u8>, St)>,
}

#[repr(C)]
struct ArchiveVt {
    head: VTableHead,
    read: Option<extern "C" fn(u64, u32, Out<RustBuffer>, St)>,
    write: Option<extern "C" fn(u64, RustBuffer, Out<u8>, St)>,
    seek: Option<extern "C" fn(u64, i64, i8, Out<u64>, St)>,
    flush: Option<extern "C" fn(u64, Out<u8>, St)>,
    commit: Option<extern "C" fn(u64, Out<u8>, St)>,
    abort: Option<extern "C" fn(u64, Out<u8>, St)>,
    release: Option<extern "C" fn(u64, Out<u8>, St)>,
}

fn vt<T>(p: Port) -> Res<&'static T> {
    // SAFETY: Kotlin registers each vtable once and keeps it alive for good (ffi.md §1.9); the
    // layout of `T` is that port's table.
    unsafe { (vtable(p) as *const T).as_ref() }.map_or_else(|| other("port not registered"), Ok)
}

/// Calls a port method; code 1 lifts the port's SafeBridgeError, code 2 carries a message.
fn fcall<R>(f: impl FnOnce(St) -> R) -> Res<R> {
    let mut st = RustCallStatus { code: 0, error_buf: RustBuffer::null() };
    let r = f(&mut st);
    let buf = std::mem::replace(&mut st.error_buf, RustBuffer::null()).into_vec();
    match st.code {
        0 => Ok(r),
        1 => match from_slice::<SafeBridgeError>(&buf) {
            Some(SafeBridgeError::Failure { code }) => Err(Fail::Safe(code)),
            None => other("port failed"),
        },
        _ => Err(Fail::Other(String::from_utf8_lossy(&buf).into_owned())),
    }
}

fn need<F>(f: Option<F>) -> Res<F> {
    f.map_or_else(|| other("port method missing"), Ok)
}

fn bytes_arg(b: &[u8]) -> RustBuffer {
    enc(&Bytes(b.to_vec()))
}

/// The secret that `unwrapBinding` hands back through `SafeDeviceTransfer.provide`.
pub struct Transfer(Mutex<Option<Vec<u8>>>);

struct Platform(Foreign);

impl Platform {
    fn h(&self) -> u64 {
        self.0.handle
    }
    fn directory(&self) -> Res<PathBuf> {
        let v = vt::<PlatformVt>(Port::SafePlatform)?;
        let f = need(v.directory)?;
        let fd = fcall(|st| {
            let mut fd = -1i32;
            f(self.h(), &mut fd, st);
            fd
        })?;
        if fd < 0 {
            return safe_err("storage");
        }
        // The core owns the descriptor: it is read through /proc and closed here.
        use std::os::fd::FromRawFd;
        let owned = unsafe { std::os::fd::OwnedFd::from_raw_fd(fd) };
        let path = fs::read_link(format!("/proc/self/fd/{fd}")).or_else(|_| safe_err("storage"));
        drop(owned);
        path
    }
    fn opt_u64(&self, f: Option<extern "C" fn(u64, Out<RustBuffer>, St)>) -> Option<u64> {
        let f = f?;
        let b = fcall(|st| {
            let mut out = RustBuffer::null();
            f(self.h(), &mut out, st);
            out
        })
        .ok()?;
        dec::<Option<u64>>(b).ok().flatten()
    }
    fn wall(&self) -> u64 {
        vt::<PlatformVt>(Port::SafePlatform).ok().and_then(|v| self.opt_u64(v.wall)).unwrap_or_else(|| {
            std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map(|d| d.as_millis() as u64).unwrap_or(0)
        })
    }
    fn wake(&self) {
        if let Some(f) = vt::<PlatformVt>(Port::SafePlatform).ok().and_then(|v| v.wake) {
            let _ = fcall(|st| f(self.h(), &mut 0u8, st));
        }
    }
    fn create_binding(&self, safe: &[u8], generation: u64, binding: &[u8], device: &[u8]) -> Res<Vec<u8>> {
        let f = need(vt::<PlatformVt>(Port::SafePlatform)?.create)?;
        let aad = binding_aad(safe, generation);
        let out = fcall(|st| {
            let mut out = RustBuffer::null();
            f(self.h(), bytes_arg(safe), generation, bytes_arg(binding), bytes_arg(device), bytes_arg(&aad), &mut out, st);
            out
        })?;
        Ok(dec::<Bytes>(out)?.0)
    }
    fn unwrap_binding(&self, d: &DoorRec) -> Res<Vec<u8>> {
        let f = need(vt::<PlatformVt>(Port::SafePlatform)?.unwrap)?;
        let t = Arc::new(Transfer(Mutex::new(None)));
        // Kotlin owns this handle (ffi.md §1.8) and frees it through `free_safedevicetransfer`.
        let h = Arc::into_raw(t.clone()) as u64;
        let aad = binding_aad(&d.safe.0, d.generation);
        fcall(|st| {
            f(self.h(), bytes_arg(&d.safe.0), d.generation, bytes_arg(&d.binding.0), bytes_arg(&d.envelope.0),
              bytes_arg(&aad), h, &mut 0u8, st)
        })?;
        let secret = t.0.lock().unwrap_or_else(|e| e.into_inner()).take();
        secret.filter(|s| s.len() == 32).map_or_else(|| safe_err("device_key"), Ok)
    }
    /// True once every binding of `safe` but `keep` (all of them without one) is gone.
    fn retire(&self, safe: &[u8], keep: Option<&[u8]>) -> Res<bool> {
        let f = need(vt::<PlatformVt>(Port::SafePlatform)?.retire)?;
        let sel = enc(&keep.map(|k| Bytes(k.to_vec())));
        let done = fcall(|st| {
            let mut out = 0i8;
            f(self.h(), bytes_arg(safe), sel, &mut out, st);
            out
        })?;
        Ok(done != 0)
    }
    fn retire_all(&self, safe: &[u8], keep: Option<&[u8]>) -> Res<()> {
        for _ in 0..64 {
            if self.retire(safe, keep)? {
                return Ok(());
            }
        }
        safe_err("storage")
    }
}

fn source_read(src: &Foreign, max: u32) -> Res<Vec<u8>> {
    let f = need(vt::<SourceVt>(Port::SafeSource)?.read)?;
    let out = fcall(|st| {
        let mut out = RustBuffer::null();
        f(src.handle, max, &mut out, st);
        out
    })?;
    Ok(dec::<Bytes>(out)?.0)
}

fn source_release(src: &Foreign) {
    if let Some(f) = vt::<SourceVt>(Port::SafeSource).ok().and_then(|v| v.release) {
        let _ = fcall(|st| f(src.handle, &mut 0u8, st));
    }
}

fn space_volume(space: &Foreign) -> Res<SafeVolume> {
    let f = need(vt::<SpaceVt>(Port::SafeSpace)?.volume)?;
    let out = fcall(|st| {
        let mut out = RustBuffer::null();
        f(space.handle, &mut out, st);
        out
    })?;
    dec(out)
}

fn space_allocate(space: &Foreign, fd: i32, through: u64) -> Res<()> {
    let f = need(vt::<SpaceVt>(Port::SafeSpace)?.allocate)?;
    fcall(|st| f(space.handle, fd, through, &mut 0u8, st))
}

fn archive_call(a: &Foreign, pick: fn(&ArchiveVt) -> Option<extern "C" fn(u64, Out<u8>, St)>) -> Res<()> {
    let f = need(pick(vt::<ArchiveVt>(Port::SafeArchive)?))?;
    fcall(|st| f(a.handle, &mut 0u8, st))
}

fn archive_write(a: &Foreign, b: &[u8]) -> Res<()> {
    let f = need(vt::<ArchiveVt>(Port::SafeArchive)?.write)?;
    fcall(|st| f(a.handle, bytes_arg(b), &mut 0u8, st))
}

fn archive_seek(a: &Foreign, offset: i64, origin: i8) -> Res<u64> {
    let f = need(vt::<ArchiveVt>(Port::SafeArchive)?.seek)?;
    fcall(|st| {
        let mut out = 0u64;
        f(a.handle, offset, origin, &mut out, st);
        out
    })
}

fn archive_read(a: &Foreign, max: u32) -> Res<Vec<u8>> {
    let f = need(vt::<ArchiveVt>(Port::SafeArchive)?.read)?;
    let out = fcall(|st| {
        let mut out = RustBuffer::null();
        f(a.handle, max, &mut out, st);
        out
    })?;
    Ok(dec::<Bytes>(out)?.0)
}

// ---- media types ----------------------------------------------------------------------------

/// The media type from the first bytes, then from the name's extension.
pub fn sniff(head: &[u8], name: &str) -> String {
    let at = |i: usize, s: &[u8]| head.len() >= i + s.len() && &head[i..i + s.len()] == s;
    let by_magic = if at(0, &[0xff, 0xd8, 0xff]) {
        "image/jpeg"
    } else if at(0, b"\x89PNG\r\n\x1a\n") {
        "image/png"
    } else if at(0, b"RIFF") && at(8, b"WEBP") {
        "image/webp"
    } else if at(0, b"GIF8") {
        "image/gif"
    } else if at(0, b"%PDF-") {
        "application/pdf"
    } else if at(0, b"OggS") {
        "audio/ogg"
    } else if at(0, b"ID3") || at(0, &[0xff, 0xfb]) {
        "audio/mpeg"
    } else if at(0, b"RIFF") && at(8, b"WAVE") {
        "audio/wav"
    } else if at(4, b"ftypM4A") {
        "audio/mp4"
    } else if at(4, b"ftyp") {
        "video/mp4"
    } else if at(0, &[0x1a, 0x45, 0xdf, 0xa3]) {
        "video/webm"
    } else {
        ""
    };
    if !by_magic.is_empty() {
        return by_magic.into();
    }
    let ext = name.rsplit_once('.').map(|(_, e)| e.to_ascii_lowercase()).unwrap_or_default();
    let by_name = match ext.as_str() {
        "txt" | "text" | "md" | "log" | "csv" => "text/plain",
        "docx" => "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "xlsx" => "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "pptx" => "application/vnd.openxmlformats-officedocument.presentationml.presentation",
        "odt" => "application/vnd.oasis.opendocument.text",
        "ods" => "application/vnd.oasis.opendocument.spreadsheet",
        "zip" => "application/zip",
        _ => "",
    };
    if !by_name.is_empty() {
        return by_name.into();
    }
    let text = !head.is_empty() && !head.contains(&0) && std::str::from_utf8(&head[..head.len().min(480)]).is_ok();
    if text { "text/plain" } else { "application/octet-stream" }.into()
}

// ---- the store ------------------------------------------------------------------------------

struct Import {
    source: Foreign,
    space: Foreign,
    stage: PathBuf,
    file: fs::File,
    blob: [u8; 16],
    name: String,
    origin: Option<String>,
    /// Replace: the document and the version the new one follows.
    target: Option<(Vec<u8>, Vec<u8>)>,
    buf: Vec<u8>,
    head: Vec<u8>,
    total: u64,
    chunks: u32,
    written: u64,
    reserved: u64,
    expected: Option<u64>,
}

struct Archive {
    dest: Foreign,
    /// Bytes still to write, built per document as the steps go.
    pending: VecDeque<Vec<u8>>,
    docs: VecDeque<Doc>,
    written: u64,
    head: Vec<u8>,
}

enum Work {
    Import(Box<Import>),
    Archive(Box<Archive>),
}

struct Op {
    id: [u8; 16],
    work: Work,
}

#[derive(Default)]
struct State {
    door: Option<DoorRec>,
    erasing: bool,
    failure: bool,
    key: Option<[u8; 32]>,
    index: Index,
    epoch: u64,
    op: Option<Op>,
    term: Option<bool>,
    term_first: bool,
    browse: (String, bool, bool),
    request_gen: u64,
    next_request: u64,
    open_requests: Vec<u64>,
    used_requests: Vec<u64>,
    background_at: Option<u64>,
    /// The recovery sheet being shown: the master key in groups, and the two groups asked back.
    sheet: Option<(Vec<String>, u32, u32)>,
}

type Task = Box<dyn FnOnce(&Arc<Store>, &mut State) -> Res<SafeAnswer> + Send>;
type Slot = Arc<Mutex<Option<Res<SafeAnswer>>>>;

pub struct Store {
    root: PathBuf,
    port: Platform,
    st: Mutex<State>,
    queue: Mutex<VecDeque<(Task, Slot)>>,
}

fn guard<T>(m: &Mutex<T>) -> MutexGuard<'_, T> {
    m.lock().unwrap_or_else(|e| e.into_inner())
}

fn read_door(root: &Path) -> Result<Option<DoorRec>, ()> {
    match fs::read(root.join(DOOR)) {
        Err(e) if e.kind() == std::io::ErrorKind::NotFound => Ok(None),
        Err(_) => Err(()),
        Ok(b) => b.strip_prefix(MAGIC).and_then(from_slice::<DoorRec>).map(Some).ok_or(()),
    }
}

fn save_door(root: &Path, d: &DoorRec) -> Res<()> {
    write_atomic(&root.join(DOOR), &[MAGIC, &to_vec(d)].concat())
}

fn blob_key(m: &[u8; 32], id: &[u8]) -> Aead {
    Aead::new(m, &[b"blob" as &[u8], id].concat())
}

fn chunk_aad(id: &[u8], i: u32, last: bool) -> Vec<u8> {
    [id, &i.to_be_bytes(), &[last as u8]].concat()
}

/// Decrypts chunk `i` of a blob with `n` chunks.
fn read_chunk(root: &Path, m: &[u8; 32], id: &[u8], i: u32, n: u32) -> Res<Vec<u8>> {
    let mut f = fs::File::open(root.join(BLOBS).join(hex(id))).or_else(|_| safe_err("corrupt"))?;
    let at = i as u64 * (CHUNK + SEAL_EXTRA) as u64;
    let len = f.metadata().map(|m| m.len()).unwrap_or(0);
    let want = ((CHUNK + SEAL_EXTRA) as u64).min(len.saturating_sub(at)) as usize;
    let mut sealed = vec![0u8; want];
    f.seek(SeekFrom::Start(at)).and_then(|_| f.read_exact(&mut sealed)).or_else(|_| safe_err("corrupt"))?;
    blob_key(m, id).open(&chunk_aad(id, i, i + 1 == n), &sealed).map_or_else(|| safe_err("corrupt"), Ok)
}

fn chunks_of(size: u64) -> u32 {
    size.div_ceil(CHUNK as u64).max(1) as u32
}

impl Store {
    fn open(port: u64) -> Res<Arc<Store>> {
        let port = Platform(Foreign::new(Port::SafePlatform, port).map_or_else(|| other("invalid port"), Ok)?);
        let root = port.directory()?.join("safe");
        let mut st = State { request_gen: u64::from_be_bytes(random::<8>()) | 1, ..Default::default() };
        match read_door(&root) {
            Ok(d) => st.door = d,
            Err(()) => st.failure = true,
        }
        st.erasing = root.join(ERASING).exists();
        Ok(Arc::new(Store { root, port, st: Mutex::new(st), queue: Mutex::new(VecDeque::new()) }))
    }

    fn exists(&self) -> bool {
        let st = guard(&self.st);
        st.door.is_some() || st.erasing || st.failure
    }

    fn enqueue(&self, t: Task) -> Res<u64> {
        let slot: Slot = Arc::new(Mutex::new(None));
        guard(&self.queue).push_back((t, slot.clone()));
        self.port.wake();
        Ok(new_handle(Pending(slot)))
    }

    fn state(st: &State) -> &'static str {
        if st.erasing {
            "Destroying"
        } else if st.failure {
            "StorageFailure"
        } else if st.door.is_none() {
            "Absent"
        } else if st.key.is_some() {
            "Open"
        } else {
            "Locked"
        }
    }

    fn status(&self, st: &State) -> SafeAnswer {
        let state = Self::state(st);
        let now = self.port.wall();
        let wait_ms = if state == "Locked" { st.door.as_ref().map_or(0, |d| d.wait_until.saturating_sub(now)) } else { 0 };
        SafeAnswer::DoorStatus { state: state.into(), wait_ms }
    }

    fn usable<'a>(&self, st: &'a mut State) -> Res<&'a mut DoorRec> {
        if st.erasing {
            return safe_err("destroying");
        }
        if st.failure {
            return safe_err("storage");
        }
        st.door.as_mut().map_or_else(|| safe_err("absent"), Ok)
    }

    fn key(st: &State) -> Res<[u8; 32]> {
        st.key.map_or_else(|| safe_err("locked"), Ok)
    }

    /// Checks the code against the door: a wrong one counts towards the lock-out.
    fn verify(&self, st: &mut State, input: &[u8]) -> Res<[u8; 32]> {
        let now = self.port.wall();
        let root = self.root.clone();
        let d = self.usable(st)?;
        if d.wait_until > now {
            return safe_err("wait");
        }
        let mut device = self.port.unwrap_binding(d)?;
        let m = kek(&device, input, &d.salt.0).open(&wrap_aad(d), &d.wrapped.0);
        device.fill(0);
        match m.and_then(|m| <[u8; 32]>::try_from(m.as_slice()).ok()) {
            Some(m) => {
                if d.fails != 0 {
                    d.fails = 0;
                    d.wait_until = 0;
                    save_door(&root, d)?;
                }
                Ok(m)
            }
            None => {
                d.fails = d.fails.saturating_add(1);
                let wait = wait_for(d.fails);
                d.wait_until = if wait > 0 { now + wait } else { 0 };
                save_door(&root, d)?;
                safe_err("rejected")
            }
        }
    }

    fn load_index(&self, m: &[u8; 32], safe: &[u8]) -> Res<Index> {
        let b = fs::read(self.root.join(INDEX)).or_else(|_| safe_err("storage"))?;
        let plain = Aead::new(m, b"index").open(safe, &b).map_or_else(|| safe_err("corrupt"), Ok)?;
        from_slice(&plain).map_or_else(|| safe_err("corrupt"), Ok)
    }

    fn save_index(&self, st: &mut State) -> Res<()> {
        let m = Self::key(st)?;
        let safe = st.door.as_ref().map(|d| d.safe.0.clone()).unwrap_or_default();
        write_atomic(&self.root.join(INDEX), &Aead::new(&m, b"index").seal(&safe, &to_vec(&st.index)))
    }

    fn changed(&self, st: &mut State) -> Res<SafeAnswer> {
        st.index.revision += 1;
        self.save_index(st)?;
        Ok(SafeAnswer::ControlDone {})
    }

    fn close(&self, st: &mut State) {
        if let Some(k) = st.key.as_mut() {
            k.fill(0);
        }
        st.key = None;
        st.index = Index::default();
        st.epoch += 1;
        st.term = None;
        st.term_first = false;
        st.sheet = None;
        if let Some(op) = st.op.take() {
            self.drop_op(op);
        }
    }

    fn drop_op(&self, op: Op) {
        match op.work {
            Work::Import(i) => {
                source_release(&i.source);
                let _ = fs::remove_file(&i.stage);
            }
            Work::Archive(a) => {
                let _ = archive_call(&a.dest, |v| v.abort);
                let _ = archive_call(&a.dest, |v| v.release);
            }
        }
    }

    // ---- the door ----

    fn create(&self, input: &[u8], repeat: &[u8]) -> Res<()> {
        if input != repeat {
            return safe_err("mismatch");
        }
        if !valid_input(input) {
            return safe_err("invalid");
        }
        let mut st = guard(&self.st);
        if st.door.is_some() || st.erasing || st.failure {
            return safe_err("exists");
        }
        fs::create_dir_all(self.root.join(BLOBS)).or_else(|_| safe_err("storage"))?;
        let (safe, binding, salt) = (random::<16>(), random::<16>(), random::<16>());
        let (mut device, mut m) = (random::<32>(), random::<32>());
        let envelope = self.port.create_binding(&safe, 1, &binding, &device)?;
        let mut d = DoorRec { safe: Bytes(safe.to_vec()), generation: 1, binding: Bytes(binding.to_vec()),
            envelope: Bytes(envelope), salt: Bytes(salt.to_vec()), ..Default::default() };
        d.wrapped = Bytes(kek(&device, input, &salt).seal(&wrap_aad(&d), &m));
        device.fill(0);
        st.key = Some(m);
        st.door = Some(d.clone());
        st.index = Index { revision: 1, ..Default::default() };
        let saved = self.save_index(&mut st).and_then(|_| save_door(&self.root, &d));
        m.fill(0);
        self.close(&mut st);
        if saved.is_err() {
            st.door = None;
            let _ = self.port.retire_all(&safe, None);
        }
        saved
    }

    fn unlock(&self, st: &mut State, input: Vec<u8>) -> Res<SafeAnswer> {
        let m = self.verify(st, &input)?;
        let safe = st.door.as_ref().map(|d| d.safe.0.clone()).unwrap_or_default();
        let index = self.load_index(&m, &safe)?;
        if st.key != Some(m) {
            self.close(st);
        }
        st.key = Some(m);
        st.index = index;
        // Documents whose time in the trash is over go now, a bounded number per unlock.
        let now = self.port.wall();
        let expired: Vec<Vec<u8>> = st.index.docs.iter()
            .filter(|d| d.trash_deadline.is_some_and(|t| t <= now)).map(|d| d.id.0.clone()).collect();
        let done = expired.len() <= CLEANUP_PER_UNLOCK;
        if !expired.is_empty() {
            for id in expired.iter().take(CLEANUP_PER_UNLOCK) {
                self.purge(st, id);
            }
            st.index.revision += 1;
            self.save_index(st)?;
        }
        Ok(SafeAnswer::Unlocked { cleanup_complete: done })
    }

    fn change(&self, st: &mut State, old: Vec<u8>, new: Vec<u8>, repeat: Vec<u8>) -> Res<SafeAnswer> {
        if new != repeat {
            return safe_err("mismatch");
        }
        if !valid_input(&new) {
            return safe_err("invalid");
        }
        let mut m = self.verify(st, &old)?;
        let mut d = self.usable(st)?.clone();
        let (binding, salt, mut device) = (random::<16>(), random::<16>(), random::<32>());
        d.generation += 1;
        d.envelope = Bytes(self.port.create_binding(&d.safe.0, d.generation, &binding, &device)?);
        d.binding = Bytes(binding.to_vec());
        d.salt = Bytes(salt.to_vec());
        d.wrapped = Bytes(kek(&device, &new, &salt).seal(&wrap_aad(&d), &m));
        device.fill(0);
        m.fill(0);
        save_door(&self.root, &d)?;
        // The bindings of earlier codes go once the new door is on disk.
        self.port.retire_all(&d.safe.0, Some(&binding))?;
        st.door = Some(d);
        Ok(SafeAnswer::ControlDone {})
    }

    // ---- erasure ----

    fn term_commit(&self, st: &mut State, input: Vec<u8>) -> Res<SafeAnswer> {
        let unavailable = match st.term {
            Some(u) if st.term_first => u,
            _ => return safe_err("sequence"),
        };
        if !unavailable {
            self.verify(st, &input)?;
        }
        let safe = st.door.as_ref().map(|d| d.safe.0.clone()).map_or_else(|| safe_err("absent"), Ok)?;
        write_atomic(&self.root.join(ERASING), &safe)?;
        self.close(st);
        st.erasing = true;
        Ok(SafeAnswer::Door { state: "Destroying".into() })
    }

    // ---- documents ----

    fn doc<'a>(st: &'a mut State, id: &[u8]) -> Res<&'a mut Doc> {
        st.index.docs.iter_mut().find(|d| d.id.0 == id).map_or_else(|| safe_err("not_found"), Ok)
    }

    fn row(d: &Doc) -> SafeDocument {
        SafeDocument { id: d.id.clone(), name: d.name.clone(), modified_ms: d.modified_ms, conflict: d.conflict,
            trash_deadline: d.trash_deadline, group: d.group.clone() }
    }

    fn browse(&self, st: &mut State, text: String, by_name: bool, trash: bool, cursor: Option<Bytes>) -> Res<SafeAnswer> {
        Self::key(st)?;
        let q = text.trim().to_lowercase();
        st.browse = (text, by_name, trash);
        let mut rows: Vec<&Doc> = st.index.docs.iter()
            .filter(|d| d.trash_deadline.is_some() == trash && d.name.to_lowercase().contains(&q)).collect();
        if by_name {
            rows.sort_by(|a, b| a.name.to_lowercase().cmp(&b.name.to_lowercase()).then(a.id.0.cmp(&b.id.0)));
        } else {
            rows.sort_by(|a, b| b.modified_ms.cmp(&a.modified_ms).then(a.id.0.cmp(&b.id.0)));
        }
        let start = cursor.and_then(|c| <[u8; 4]>::try_from(c.0.as_slice()).ok()).map_or(0, |c| u32::from_be_bytes(c) as usize);
        let end = (start + PAGE_ROWS).min(rows.len());
        let page = rows.get(start..end).unwrap_or(&[]).iter().map(|d| Self::row(d)).collect();
        let cursor = (end < rows.len()).then(|| Bytes((end as u32).to_be_bytes().to_vec()));
        Ok(SafeAnswer::Page { revision: st.index.revision, rows: page, cursor })
    }

    fn details(st: &mut State, id: &[u8]) -> Res<SafeAnswer> {
        Self::key(st)?;
        let d = Self::doc(st, id)?;
        let v = d.versions.iter().find(|v| v.id == d.preferred).map_or_else(|| safe_err("corrupt"), Ok)?;
        Ok(SafeAnswer::Details { details: SafeDetails { document: d.id.clone(), version: v.id.clone(),
            representation: v.id.clone(), name: d.name.clone(), media_type: v.media_type.clone(), size: v.size,
            modified_ms: d.modified_ms, trash_deadline: d.trash_deadline } })
    }

    fn versions(st: &mut State, id: &[u8], cursor: Option<Bytes>) -> Res<SafeAnswer> {
        Self::key(st)?;
        let revision = st.index.revision;
        let d = Self::doc(st, id)?;
        let mut vs: Vec<&Ver> = d.versions.iter().collect();
        vs.sort_by(|a, b| b.ordinal.cmp(&a.ordinal));
        let start = cursor.and_then(|c| <[u8; 4]>::try_from(c.0.as_slice()).ok()).map_or(0, |c| u32::from_be_bytes(c) as usize);
        let end = (start + VERSION_ROWS).min(vs.len());
        let rows = vs.get(start..end).unwrap_or(&[]).iter().map(|v| SafeVersion { size: v.size,
            media_type: v.media_type.clone(), version: v.id.clone(), representation: v.id.clone(), ordinal: v.ordinal,
            created_ms: v.created_ms, preferred: v.id == d.preferred }).collect();
        let cursor = (end < vs.len()).then(|| Bytes((end as u32).to_be_bytes().to_vec()));
        Ok(SafeAnswer::Versions { revision, rows, cursor })
    }

    fn view(self: &Arc<Self>, st: &mut State, id: &[u8], version: Option<Vec<u8>>) -> Res<SafeAnswer> {
        Self::key(st)?;
        let d = Self::doc(st, id)?;
        let want = version.unwrap_or_else(|| d.preferred.0.clone());
        let v = d.versions.iter().find(|v| v.id.0 == want).map_or_else(|| safe_err("not_found"), Ok)?;
        let r = Reader { store: self.clone(), id: v.id.0.clone(), size: v.size, epoch: st.epoch,
            req: Mutex::new(None), cache: Mutex::new(None) };
        Ok(SafeAnswer::Reader { reader: new_handle(r) })
    }

    fn request(st: &mut State, generation: u64, number: u64, revision: u64) -> Res<bool> {
        Self::key(st)?;
        if generation != st.request_gen || !st.open_requests.contains(&number) {
            return safe_err("request");
        }
        if st.used_requests.contains(&number) {
            return Ok(false);
        }
        if revision != st.index.revision {
            return safe_err("stale");
        }
        st.used_requests.push(number);
        Ok(true)
    }

    /// Removes a document and its contents for good.
    fn purge(&self, st: &mut State, id: &[u8]) {
        if let Some(i) = st.index.docs.iter().position(|d| d.id.0 == id) {
            let d = st.index.docs.remove(i);
            for v in d.versions {
                let _ = fs::remove_file(self.root.join(BLOBS).join(hex(&v.id.0)));
            }
        }
    }

    fn mutate(&self, st: &mut State, req: (u64, u64, u64), f: impl FnOnce(&Store, &mut State, u64) -> Res<()>) -> Res<SafeAnswer> {
        if !Self::request(st, req.0, req.1, req.2)? {
            return Ok(SafeAnswer::ControlDone {});
        }
        f(self, st, self.port.wall())?;
        self.changed(st)
    }

    // ---- import ----

    #[allow(clippy::too_many_arguments)]
    fn import(&self, st: &mut State, req: (u64, u64, u64), name: String, source: Foreign, expected: Option<u64>,
              space: Foreign, origin: Option<String>, target: Option<(Vec<u8>, Vec<u8>)>) -> Res<SafeAnswer> {
        Self::request(st, req.0, req.1, req.2)?;
        if st.op.is_some() {
            return safe_err("busy");
        }
        let name = name.trim().to_string();
        if target.is_none() && (name.is_empty() || name.chars().count() > 255) {
            return safe_err("name");
        }
        if let Some((doc, _)) = &target {
            Self::doc(st, doc)?;
        }
        let id = random::<16>();
        let stage = self.root.join(format!("stage-{}", hex(&id)));
        let file = fs::OpenOptions::new().create(true).write(true).truncate(true).open(&stage).or_else(|_| safe_err("storage"))?;
        st.op = Some(Op { id, work: Work::Import(Box::new(Import { source, space, stage, file, blob: random::<16>(), name,
            origin, target, buf: Vec::new(), head: Vec::new(), total: 0, chunks: 0, written: 0, reserved: 0, expected })) });
        Ok(SafeAnswer::Operation { operation: Bytes(id.to_vec()) })
    }

    fn import_step(&self, st: &mut State) -> Res<SafeAnswer> {
        let m = Self::key(st)?;
        let Some(Op { id, work: Work::Import(mut imp) }) = st.op.take() else { return safe_err("no_operation") };
        let op = Bytes(id.to_vec());
        match self.import_run(&m, &mut imp) {
            Ok(false) => {
                let bytes = imp.total;
                st.op = Some(Op { id, work: Work::Import(imp) });
                Ok(SafeAnswer::ImportRunning { operation: op, bytes })
            }
            Ok(true) => {
                source_release(&imp.source);
                let r = self.import_finish(st, &imp);
                if r.is_err() {
                    let _ = fs::remove_file(&imp.stage);
                    let _ = fs::remove_file(self.root.join(BLOBS).join(hex(&imp.blob)));
                }
                r
            }
            Err(e) => {
                source_release(&imp.source);
                let _ = fs::remove_file(&imp.stage);
                let reason = match e {
                    Fail::Safe(c) => c,
                    Fail::Other(_) => "source".into(),
                };
                Ok(SafeAnswer::ImportIncomplete { operation: op, reason })
            }
        }
    }

    fn write_chunk(m: &[u8; 32], imp: &mut Import, data: &[u8], last: bool) -> Res<()> {
        let sealed = blob_key(m, &imp.blob).seal(&chunk_aad(&imp.blob, imp.chunks, last), data);
        imp.file.write_all(&sealed).or_else(|_| safe_err("space"))?;
        imp.chunks += 1;
        imp.written += sealed.len() as u64;
        Ok(())
    }

    /// Reserves room ahead of the stage file; a refused reservation only stops the import when the
    /// volume has no room left for what is coming.
    fn reserve(imp: &mut Import, need: u64) -> Res<()> {
        if need <= imp.reserved {
            return Ok(());
        }
        use std::os::fd::AsRawFd;
        let through = need + RESERVE_STEP;
        if space_allocate(&imp.space, imp.file.as_raw_fd(), through).is_ok() {
            imp.reserved = through;
            return Ok(());
        }
        let v = space_volume(&imp.space).or_else(|_| safe_err("space"))?;
        if v.available < need - imp.written {
            return safe_err("space");
        }
        imp.reserved = need;
        Ok(())
    }

    /// One step of an import: true once the source ended.
    fn import_run(&self, m: &[u8; 32], imp: &mut Import) -> Res<bool> {
        if imp.total == 0 && imp.chunks == 0 && imp.head.is_empty() {
            let v = space_volume(&imp.space).or_else(|_| safe_err("space"))?;
            let need = imp.expected.map_or(0, |e| e + e / 64 + (1 << 20));
            if need > v.available {
                return safe_err("space");
            }
        }
        for _ in 0..READS_PER_STEP {
            let data = source_read(&imp.source, CHUNK as u32)?;
            if data.is_empty() {
                let rest = std::mem::take(&mut imp.buf);
                Self::reserve(imp, imp.written + (rest.len() + SEAL_EXTRA) as u64)?;
                Self::write_chunk(m, imp, &rest, true)?;
                return Ok(true);
            }
            if imp.head.len() < 512 {
                imp.head.extend_from_slice(&data[..data.len().min(512 - imp.head.len())]);
            }
            imp.total += data.len() as u64;
            imp.buf.extend_from_slice(&data);
            // A full chunk is written once more data follows it, so the last one is known as such.
            while imp.buf.len() > CHUNK {
                Self::reserve(imp, imp.written + (CHUNK + SEAL_EXTRA) as u64)?;
                let rest = imp.buf.split_off(CHUNK);
                let full = std::mem::replace(&mut imp.buf, rest);
                Self::write_chunk(m, imp, &full, false)?;
            }
        }
        Ok(false)
    }

    fn import_finish(&self, st: &mut State, imp: &Import) -> Res<SafeAnswer> {
        let f = &imp.file;
        f.set_len(imp.written).and_then(|_| f.sync_all()).or_else(|_| safe_err("storage"))?;
        fs::rename(&imp.stage, self.root.join(BLOBS).join(hex(&imp.blob))).or_else(|_| safe_err("storage"))?;
        let now = self.port.wall();
        let name = match &imp.target {
            Some((doc, _)) => Self::doc(st, doc)?.name.clone(),
            None => imp.name.clone(),
        };
        let mut ver = Ver { id: Bytes(imp.blob.to_vec()), ordinal: 1, size: imp.total, media_type: sniff(&imp.head, &name),
            created_ms: now };
        let doc = match &imp.target {
            Some((doc, parent)) => {
                let d = Self::doc(st, doc)?;
                ver.ordinal = d.versions.iter().map(|v| v.ordinal).max().unwrap_or(0) + 1;
                d.conflict = d.preferred.0 != *parent;
                d.preferred = ver.id.clone();
                d.modified_ms = now;
                d.versions.push(ver);
                d.id.clone()
            }
            None => {
                let id = Bytes(random::<16>().to_vec());
                st.index.docs.push(Doc { id: id.clone(), name: imp.name.clone(), modified_ms: now, trash_deadline: None,
                    group: imp.origin.clone(), preferred: ver.id.clone(), conflict: false, versions: vec![ver] });
                id
            }
        };
        self.changed(st)?;
        Ok(SafeAnswer::ImportSaved { document: doc })
    }

    // ---- the archive (.emsafe) ----

    fn export(&self, st: &mut State, req: (u64, u64, u64), selection: Vec<u8>, dest: Foreign) -> Res<SafeAnswer> {
        Self::request(st, req.0, req.1, req.2)?;
        if st.op.is_some() {
            return safe_err("busy");
        }
        let m = Self::key(st)?;
        let ids: Vec<&[u8]> = selection.chunks(16).collect();
        let docs: VecDeque<Doc> = st.index.docs.iter()
            .filter(|d| if ids.is_empty() { d.trash_deadline.is_none() } else { ids.contains(&d.id.0.as_slice()) })
            .cloned().collect();
        let safe = st.door.as_ref().map(|d| d.safe.0.clone()).unwrap_or_default();
        let mut head = ARCHIVE_MAGIC.to_vec();
        head.extend_from_slice(&safe);
        head.extend_from_slice(&(docs.len() as u32).to_be_bytes());
        // The archive key is drawn from the master key, so an archive opens only with this safe.
        head.extend_from_slice(&Aead::new(&m, b"archive").seal(&safe, b"EMSAFE"));
        let id = random::<16>();
        st.op = Some(Op { id, work: Work::Archive(Box::new(Archive { dest, pending: VecDeque::from([head.clone()]), docs,
            written: 0, head })) });
        Ok(SafeAnswer::Operation { operation: Bytes(id.to_vec()) })
    }

    fn archive_step(&self, st: &mut State, op: Vec<u8>) -> Res<SafeAnswer> {
        let m = Self::key(st)?;
        let Some(Op { id, work: Work::Archive(mut a) }) = st.op.take() else { return safe_err("no_operation") };
        if op != id {
            st.op = Some(Op { id, work: Work::Archive(a) });
            return safe_err("no_operation");
        }
        match self.archive_run(&m, &mut a) {
            Ok(false) => {
                st.op = Some(Op { id, work: Work::Archive(a) });
                Ok(SafeAnswer::ArchiveStep { complete: false })
            }
            Ok(true) => {
                let _ = archive_call(&a.dest, |v| v.release);
                st.index.last_archive = Some(self.port.wall() as i64);
                self.save_index(st)?;
                Ok(SafeAnswer::ArchiveStep { complete: true })
            }
            Err(e) => {
                self.drop_op(Op { id, work: Work::Archive(a) });
                Err(e)
            }
        }
    }

    fn archive_run(&self, m: &[u8; 32], a: &mut Archive) -> Res<bool> {
        for _ in 0..READS_PER_STEP {
            if let Some(piece) = a.pending.pop_front() {
                for part in piece.chunks(CHUNK) {
                    archive_write(&a.dest, part)?;
                }
                a.written += piece.len() as u64;
                continue;
            }
            let Some(d) = a.docs.pop_front() else {
                // Everything is out: make it durable, read the start and the length back, publish.
                archive_call(&a.dest, |v| v.flush)?;
                let end = archive_seek(&a.dest, 0, 2)?;
                archive_seek(&a.dest, 0, 0)?;
                let back = archive_read(&a.dest, a.head.len() as u32)?;
                if end != a.written || back != a.head {
                    return safe_err("archive");
                }
                archive_call(&a.dest, |v| v.commit)?;
                return Ok(true);
            };
            let v = d.versions.iter().find(|v| v.id == d.preferred).cloned().unwrap_or_default();
            let entry = Doc { versions: vec![v.clone()], ..d };
            let meta = Aead::new(m, b"archive").seal(&entry.id.0, &to_vec(&entry));
            let blob = fs::read(self.root.join(BLOBS).join(hex(&v.id.0))).or_else(|_| safe_err("corrupt"))?;
            a.pending.push_back([&(meta.len() as u32).to_be_bytes()[..], &meta, &(blob.len() as u64).to_be_bytes()].concat());
            a.pending.push_back(blob);
        }
        Ok(false)
    }
}

/// One erasure step on the files under `root`: true once nothing is left. The device bindings go
/// first (the contents cannot be read from then on), then the documents, then the rest.
fn erase_step(root: &Path, port: &Platform) -> Res<bool> {
    let marker = root.join(ERASING);
    let Ok(safe) = fs::read(&marker) else {
        let _ = fs::remove_dir_all(root);
        return Ok(true);
    };
    if root.join(DOOR).exists() {
        if !port.retire(&safe, None)? {
            return Ok(false);
        }
        fs::remove_file(root.join(DOOR)).or_else(|_| safe_err("storage"))?;
        return Ok(false);
    }
    let blobs: Vec<PathBuf> = fs::read_dir(root.join(BLOBS)).map(|r| r.flatten().map(|e| e.path()).take(ERASE_PER_STEP).collect())
        .unwrap_or_default();
    if !blobs.is_empty() {
        for b in blobs {
            fs::remove_file(b).or_else(|_| safe_err("storage"))?;
        }
        return Ok(false);
    }
    for e in fs::read_dir(root).map(|r| r.flatten().map(|e| e.path()).collect::<Vec<_>>()).unwrap_or_default() {
        if e != marker {
            let _ = if e.is_dir() { fs::remove_dir_all(&e) } else { fs::remove_file(&e) };
        }
    }
    fs::remove_file(&marker).or_else(|_| safe_err("storage"))?;
    let _ = fs::remove_dir(root);
    Ok(true)
}

// ---- the exported objects --------------------------------------------------------------------

pub struct Pending(Slot);
pub struct Exec(Arc<Store>);
pub struct Handle(Arc<Store>);
pub struct Erasure {
    root: PathBuf,
    port: Platform,
}

pub struct Reader {
    store: Arc<Store>,
    id: Vec<u8>,
    size: u64,
    epoch: u64,
    req: Mutex<Option<(u64, u32)>>,
    cache: Mutex<Option<(u32, Vec<u8>)>>,
}

impl Reader {
    fn read(&self, offset: u64, len: u32) -> Res<Vec<u8>> {
        let m = {
            let st = guard(&self.store.st);
            if st.epoch != self.epoch {
                return safe_err("locked");
            }
            Store::key(&st)?
        };
        let end = self.size.min(offset.saturating_add(len as u64));
        let n = chunks_of(self.size);
        let mut out = Vec::new();
        let mut at = offset;
        while at < end {
            let i = (at / CHUNK as u64) as u32;
            let base = i as u64 * CHUNK as u64;
            let mut cache = guard(&self.cache);
            if cache.as_ref().map(|c| c.0) != Some(i) {
                *cache = Some((i, read_chunk(&self.store.root, &m, &self.id, i, n)?));
            }
            let chunk = cache.as_ref().map(|c| c.1.as_slice()).unwrap_or_default();
            let (from, upto) = ((at - base) as usize, ((end - base) as usize).min(chunk.len()));
            if from >= upto {
                return safe_err("corrupt");
            }
            out.extend_from_slice(&chunk[from..upto]);
            at += (upto - from) as u64;
        }
        Ok(out)
    }
}

fn connection(store: Arc<Store>) -> SafeConnection {
    SafeConnection { executor: new_handle(Exec(store.clone())), handle: new_handle(Handle(store)) }
}

pub fn safe_create(port: u64, input: RustBuffer, repeat: RustBuffer) -> Res<RustBuffer> {
    let (mut i, mut r): (Bytes, Bytes) = (dec(input)?, dec(repeat)?);
    let store = Store::open(port)?;
    let made = store.create(&i.0, &r.0);
    i.0.fill(0);
    r.0.fill(0);
    made?;
    Ok(enc(&connection(store)))
}

pub fn safe_open(port: u64) -> Res<RustBuffer> {
    let store = Store::open(port)?;
    Ok(enc(&store.exists().then(|| connection(store))))
}

pub fn safe_resume_erasure(port: u64) -> Res<RustBuffer> {
    let port = Platform(Foreign::new(Port::SafePlatform, port).map_or_else(|| other("invalid port"), Ok)?);
    let root = port.directory()?.join("safe");
    Ok(enc(&root.join(ERASING).exists().then(|| new_handle(Erasure { root, port }))))
}

fn owned(p: Port, h: u64) -> Res<Foreign> {
    Foreign::new(p, h).map_or_else(|| other("invalid port"), Ok)
}

fn b(v: RustBuffer) -> Res<Vec<u8>> {
    Ok(dec::<Bytes>(v)?.0)
}

fn ob(v: RustBuffer) -> Res<Option<Bytes>> {
    dec(v)
}

pub mod safeerasure {
    use super::*;
    object! { "safeerasure", Erasure, ctors {} methods {
        fn step(o) -> i8 { Ok(erase_step(&o.root, &o.port)? as i8) }
    } }
}

pub mod safeexecutor {
    use super::*;
    object! { "safeexecutor", Exec, ctors {} methods {
        fn dispatch_next(o) -> i8 {
            let next = guard(&o.0.queue).pop_front();
            let Some((task, slot)) = next else { return Ok(0) };
            let r = {
                let mut st = guard(&o.0.st);
                task(&o.0, &mut st)
            };
            *guard(&slot) = Some(r);
            Ok(1)
        }
    } }
}

pub mod safepending {
    use super::*;
    object! { "safepending", Pending, ctors {} methods {
        fn take(o) -> RustBuffer {
            match guard(&o.0).take() {
                None => Ok(enc(&None::<SafeAnswer>)),
                Some(r) => r.map(|a| enc(&Some(a))),
            }
        }
    } }
}

pub mod safereader {
    use super::*;
    object! { "safereader", Reader, ctors {} methods {
        fn request(o, offset: u64, length: u32) { *guard(&o.req) = Some((offset, length)); Ok(()) }
        fn take(o) -> RustBuffer {
            let req = guard(&o.req).take();
            match req {
                None => Ok(enc(&None::<Bytes>)),
                Some((off, len)) => Ok(enc(&Some(Bytes(o.read(off, len)?)))),
            }
        }
    } }
}

pub mod safedevicetransfer {
    use super::*;
    object! { "safedevicetransfer", Transfer, ctors {} methods {
        fn provide(o, bytes: RustBuffer) { *guard(&o.0) = Some(b(bytes)?); Ok(()) }
    } }
}

pub mod safehandle {
    use super::*;
    type P = u64;
    fn q(o: &Handle, f: impl FnOnce(&Arc<Store>, &mut State) -> Res<SafeAnswer> + Send + 'static) -> Res<P> {
        o.0.enqueue(Box::new(f))
    }
    object! { "safehandle", Handle, ctors {} methods {
        fn acknowledge_request(o, generation: u64, number: u64) -> P {
            q(o, move |_, st| {
                if generation == st.request_gen {
                    st.open_requests.retain(|n| *n != number);
                    st.used_requests.retain(|n| *n != number);
                }
                Ok(SafeAnswer::Acknowledged {})
            })
        }
        fn active_operation(o) -> RustBuffer { Ok(enc(&guard(&o.0.st).op.as_ref().map(|op| Bytes(op.id.to_vec())))) }
        fn archive_step(o, operation: RustBuffer) -> P { let op = b(operation)?; q(o, move |s, st| s.archive_step(st, op)) }
        fn background(o, elapsed: RustBuffer) -> P {
            let e: Option<u64> = dec(elapsed)?;
            q(o, move |_, st| { st.background_at = e; Ok(SafeAnswer::ControlDone {}) })
        }
        fn browse(o, text: RustBuffer, by_name: i8, trash: i8, cursor: RustBuffer) -> P {
            let (text, cursor) = (rstr(text), ob(cursor)?);
            q(o, move |s, st| s.browse(st, text, by_name != 0, trash != 0, cursor))
        }
        fn cancel(o, operation: RustBuffer) -> i8 {
            let op = b(operation)?;
            let mut st = guard(&o.0.st);
            if st.op.as_ref().is_some_and(|x| x.id[..] == op[..]) {
                let x = st.op.take().unwrap();
                o.0.drop_op(x);
                return Ok(1);
            }
            Ok(0)
        }
        fn change_input(o, old: RustBuffer, next: RustBuffer, repeat: RustBuffer) -> P {
            let (old, next, repeat) = (b(old)?, b(next)?, b(repeat)?);
            q(o, move |s, st| s.change(st, old, next, repeat))
        }
        fn change_life(o, generation: u64, number: u64, revision: u64, document: RustBuffer, kind: i8) -> P {
            let doc = b(document)?;
            q(o, move |s, st| s.mutate(st, (generation, number, revision), |s, st, _| match kind {
                1 => { Store::doc(st, &doc)?.trash_deadline = None; Ok(()) }
                2 => { Store::doc(st, &doc)?; s.purge(st, &doc); Ok(()) }
                _ => safe_err("invalid"),
            }))
        }
        fn confirm_sheet(o, first: RustBuffer, second: RustBuffer) -> P {
            let (first, second) = (rstr(first), rstr(second));
            q(o, move |_, st| {
                let Some((groups, a, b)) = st.sheet.as_ref() else { return safe_err("sequence") };
                let same = |want: &String, got: &str| want.eq_ignore_ascii_case(got.trim());
                if !same(&groups[*a as usize - 1], &first) || !same(&groups[*b as usize - 1], &second) {
                    return safe_err("rejected");
                }
                st.sheet = None;
                Ok(SafeAnswer::ControlDone {})
            })
        }
        fn details(o, document: RustBuffer) -> P { let doc = b(document)?; q(o, move |_, st| Store::details(st, &doc)) }
        fn door(o) -> P { q(o, |_, st| Ok(SafeAnswer::Door { state: Store::state(st).into() })) }
        fn export_archive(o, generation: u64, number: u64, revision: u64, selection: RustBuffer, destination: u64) -> P {
            let dest = owned(Port::SafeArchive, destination)?;
            let sel = b(selection)?;
            q(o, move |s, st| s.export(st, (generation, number, revision), sel, dest))
        }
        fn foreground(o, elapsed: RustBuffer) -> P {
            let e: Option<u64> = dec(elapsed)?;
            q(o, move |s, st| {
                if let (Some(at), Some(now)) = (st.background_at.take(), e) {
                    if now.saturating_sub(at) >= AWAY_LOCK_MS {
                        s.close(st);
                    }
                }
                Ok(SafeAnswer::Door { state: Store::state(st).into() })
            })
        }
        fn identity(o) -> RustBuffer { Ok(enc(&guard(&o.0.st).door.as_ref().map(|d| d.safe.clone()).unwrap_or_default())) }
        fn import_document(o, generation: u64, number: u64, revision: u64, selection: RustBuffer, name: RustBuffer,
                           source: u64, expected_size: RustBuffer, space: u64, origin: RustBuffer) -> P {
            let (source, space) = (owned(Port::SafeSource, source)?, owned(Port::SafeSpace, space)?);
            let (_, name, expected, origin): (Vec<u8>, String, Option<u64>, Option<String>) =
                (b(selection)?, rstr(name), dec(expected_size)?, dec(origin)?);
            q(o, move |s, st| s.import(st, (generation, number, revision), name, source, expected, space, origin, None))
        }
        fn import_step(o) -> P { q(o, |s, st| s.import_step(st)) }
        fn issue_request(o) -> P {
            q(o, |_, st| {
                Store::key(st)?;
                st.next_request += 1;
                let n = st.next_request;
                st.open_requests.push(n);
                Ok(SafeAnswer::Request { generation: st.request_gen, number: n })
            })
        }
        fn last_archive(o) -> P {
            q(o, |_, st| { Store::key(st)?; Ok(SafeAnswer::ArchiveDate { verified_at: st.index.last_archive }) })
        }
        fn lock(o, elapsed: RustBuffer) { let mut st = guard(&o.0.st); o.0.close(&mut st); Ok(()) }
        fn page(o, cursor: RustBuffer) -> P {
            let cursor = ob(cursor)?;
            q(o, move |s, st| { let (t, n, tr) = st.browse.clone(); s.browse(st, t, n, tr, cursor) })
        }
        fn prefer_version(o, generation: u64, number: u64, revision: u64, document: RustBuffer, version: RustBuffer) -> P {
            let (doc, ver) = (b(document)?, b(version)?);
            q(o, move |s, st| s.mutate(st, (generation, number, revision), |_, st, _| {
                let d = Store::doc(st, &doc)?;
                let v = d.versions.iter().find(|v| v.id.0 == ver).map_or_else(|| safe_err("not_found"), Ok)?;
                d.preferred = v.id.clone();
                d.conflict = false;
                Ok(())
            }))
        }
        fn prepare_sheet(o, input: RustBuffer) -> P {
            // The recovery sheet holds the master key, which opens the safe's archives: the code first.
            let i = b(input)?;
            q(o, move |s, st| {
                let m = s.verify(st, &i)?;
                let groups: Vec<String> = m.chunks(2).map(hex).collect();
                let r = random::<2>();
                let first = 1 + (r[0] as u32 % groups.len() as u32);
                let second = 1 + ((first + r[1] as u32 % (groups.len() as u32 - 1)) % groups.len() as u32);
                st.sheet = Some((groups, first, second));
                Ok(SafeAnswer::ControlDone {})
            })
        }
        fn rename(o, generation: u64, number: u64, revision: u64, document: RustBuffer, name: RustBuffer) -> P {
            let (doc, name) = (b(document)?, rstr(name).trim().to_string());
            q(o, move |s, st| s.mutate(st, (generation, number, revision), |_, st, now| {
                if name.is_empty() || name.chars().count() > 255 {
                    return safe_err("name");
                }
                let d = Store::doc(st, &doc)?;
                d.name = name;
                d.modified_ms = now;
                Ok(())
            }))
        }
        fn replace_document(o, generation: u64, number: u64, revision: u64, selection: RustBuffer, document: RustBuffer,
                            parent: RustBuffer, source: u64, expected_size: RustBuffer, space: u64) -> P {
            let (source, space) = (owned(Port::SafeSource, source)?, owned(Port::SafeSpace, space)?);
            let (_, doc, parent, expected): (Vec<u8>, Vec<u8>, Vec<u8>, Option<u64>) =
                (b(selection)?, b(document)?, b(parent)?, dec(expected_size)?);
            q(o, move |s, st| s.import(st, (generation, number, revision), String::new(), source, expected, space, None,
                Some((doc, parent))))
        }
        fn show_sheet(o) -> P {
            q(o, |_, st| {
                let Some((groups, first, second)) = st.sheet.as_ref() else { return safe_err("sequence") };
                Ok(SafeAnswer::Sheet { text: Bytes(groups.join(" ").into_bytes()), first_group: *first, second_group: *second })
            })
        }
        fn status(o) -> P { q(o, |s, st| Ok(s.status(st))) }
        fn termination_commit(o, input: RustBuffer) -> P { let i = b(input)?; q(o, move |s, st| s.term_commit(st, i)) }
        fn termination_first(o) -> P {
            q(o, |_, st| {
                if st.term.is_none() { return safe_err("sequence") }
                st.term_first = true;
                Ok(SafeAnswer::Acknowledged {})
            })
        }
        fn termination_start(o, unavailable: i8) -> P {
            q(o, move |s, st| {
                if st.door.is_none() && !st.erasing { return safe_err("absent") }
                // Without the code (the safe key is deleted) any state may start; with it, only an open safe.
                if unavailable == 0 { Store::key(st)?; }
                st.term = Some(unavailable != 0);
                st.term_first = false;
                let _ = s;
                Ok(SafeAnswer::ControlDone {})
            })
        }
        fn termination_step(o) -> P {
            q(o, |s, st| {
                if !st.erasing { return safe_err("sequence") }
                let complete = erase_step(&s.root, &s.port)?;
                if complete {
                    st.erasing = false;
                    st.door = None;
                    st.failure = false;
                }
                Ok(SafeAnswer::TerminationDone { complete })
            })
        }
        fn trash(o, generation: u64, number: u64, revision: u64, document: RustBuffer) -> P {
            let doc = b(document)?;
            q(o, move |s, st| s.mutate(st, (generation, number, revision), |_, st, now| {
                Store::doc(st, &doc)?.trash_deadline = Some(now + TRASH_MS);
                Ok(())
            }))
        }
        fn unlock(o, input: RustBuffer) -> P { let i = b(input)?; q(o, move |s, st| s.unlock(st, i)) }
        fn versions(o, document: RustBuffer, cursor: RustBuffer) -> P {
            let (doc, cursor) = (b(document)?, ob(cursor)?);
            q(o, move |_, st| Store::versions(st, &doc, cursor))
        }
        fn view(o, document: RustBuffer) -> P { let doc = b(document)?; q(o, move |s, st| s.view(st, &doc, None)) }
        fn view_version(o, document: RustBuffer, version: RustBuffer, representation: RustBuffer) -> P {
            let (doc, ver, _) = (b(document)?, b(version)?, b(representation)?);
            q(o, move |s, st| s.view(st, &doc, Some(ver)))
        }
    } }
}

// ---- the bridge's part: group labels and sending from the safe -------------------------------

const GROUPS_FILE: &str = "safe-groups.bin";

fn remembered(c: &crate::bridge::Core) -> Vec<SafeKnownGroup> {
    c.dir.as_ref().and_then(|d| fs::read(d.join(GROUPS_FILE)).ok()).and_then(|b| from_slice(&b)).unwrap_or_default()
}

fn current(c: &crate::bridge::Core) -> Vec<SafeKnownGroup> {
    c.g.s.groups.iter().map(|g| SafeKnownGroup { id: g.id.clone(), name: g.name.clone() }).collect()
}

fn remember(c: &crate::bridge::Core, groups: &[SafeKnownGroup]) {
    if let Some(d) = &c.dir {
        let _ = crate::bridge::write_atomic(&d.join(GROUPS_FILE), &to_vec(&groups.to_vec()));
    }
}

/// The groups whose names the safe shows: the current ones, and those left since (remembered
/// until `gone_clear`).
pub fn known_groups(c: &crate::bridge::Core) -> Vec<SafeKnownGroup> {
    let mut all = current(c);
    for g in remembered(c) {
        if !all.iter().any(|x| x.id == g.id) {
            all.push(g);
        }
    }
    remember(c, &all);
    all
}

/// The labels among `labels` whose groups are gone.
pub fn gone_groups(c: &crate::bridge::Core, labels: Vec<String>) -> Vec<String> {
    let now = current(c);
    let mut gone: Vec<String> = labels.into_iter().filter(|l| !now.iter().any(|g| &g.id == l)).collect();
    gone.sort();
    gone.dedup();
    gone
}

/// Forgets the names of groups that are gone.
pub fn gone_clear(c: &crate::bridge::Core) {
    remember(c, &current(c));
}

/// Sends a document out of the safe into the open dialog: the source is read into the core's
/// folder and handed to the dialog as one attachment. False when the dialog is not the one the
/// caller expects, or the source ends at another size.
#[allow(clippy::too_many_arguments)]
pub fn send_stream(bridge: &crate::bridge::Bridge, key: String, slot: u8, name: String, size: u64, source: u64,
                   priority: bool, view_only: bool) -> Res<bool> {
    let source = owned(Port::SafeSource, source)?;
    let (dir, open) = {
        let c = bridge.lock();
        (c.dir.clone(), c.st.dialog_compose_key.as_deref() == Some(key.as_str()) && c.st.dialog_peer_slot == Some(slot))
    };
    let Some(dir) = dir.filter(|_| open) else { return Ok(false) };
    let out = dir.join("safe-out");
    fs::create_dir_all(&out).or_else(|_| safe_err("storage"))?;
    let clean: String = name.chars().map(|c| if c == '/' || c.is_control() { '_' } else { c }).collect();
    let path = out.join(format!("{}-{}", hex(&random::<8>()), clean));
    let mut f = fs::File::create(&path).or_else(|_| safe_err("storage"))?;
    let mut total = 0u64;
    let read = loop {
        let data = match source_read(&source, CHUNK as u32) {
            Ok(d) => d,
            Err(e) => break Err(e),
        };
        if data.is_empty() {
            break Ok(());
        }
        total += data.len() as u64;
        if total > size || f.write_all(&data).is_err() {
            break safe_err("size");
        }
    };
    source_release(&source);
    if read.is_err() || total != size || f.sync_all().is_err() {
        let _ = fs::remove_file(&path);
        return Ok(false);
    }
    let files = vec![BridgeOutgoingAttachment { path: path.to_string_lossy().into_owned(), display_name: Some(name), view_only }];
    bridge.with(|c| c.dispatch(BridgeAction::SendFiles { peer_slot_index: slot, files, priority }));
    Ok(true)
}

#[cfg(test)]
#[path = "../tests/safe.rs"]
mod tests;
