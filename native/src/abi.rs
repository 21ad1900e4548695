//! The C ABI of the uniffi-0.30 contract (ffi.md §1): buffers, call status, handles, checksums,
//! futures and callback vtables. Everything here is shared by the exported objects.

use crate::wire::{Rd, Wire};
use std::mem::ManuallyDrop;
use std::sync::atomic::{AtomicPtr, Ordering};
use std::sync::Arc;

/// `{capacity, len, data}`, passed by value. A buffer owns its bytes: dropping it frees them, so an
/// argument buffer that a function does not read is still released.
#[repr(C)]
pub struct RustBuffer {
    pub capacity: u64,
    pub len: u64,
    pub data: *mut u8,
}

impl RustBuffer {
    pub const fn null() -> Self {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }
    /// Never null, even when empty (Kotlin's `alloc` rejects a null data pointer).
    pub fn from_vec(v: Vec<u8>) -> Self {
        let mut v = ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }
    pub fn into_vec(self) -> Vec<u8> {
        let me = ManuallyDrop::new(self);
        if me.data.is_null() || me.len > me.capacity {
            return Vec::new();
        }
        // SAFETY: every buffer comes from `from_vec`/`rustbuffer_alloc` (ffi.md §1.2).
        unsafe { Vec::from_raw_parts(me.data, me.len as usize, me.capacity as usize) }
    }
}

impl Drop for RustBuffer {
    fn drop(&mut self) {
        drop(std::mem::replace(self, RustBuffer::null()).into_vec());
    }
}

#[repr(C)]
pub struct ForeignBytes {
    pub len: i32,
    pub data: *const u8,
}

#[repr(C)]
pub struct RustCallStatus {
    pub code: i8,
    pub error_buf: RustBuffer,
}

/// Why a call failed: `Safe` becomes code 1 with a serialized `SafeBridgeError::Failure(code)`,
/// `Other` becomes code 2 with the raw UTF-8 message.
#[derive(Debug)]
pub enum Fail {
    Safe(String),
    Other(String),
}
pub type Res<T> = Result<T, Fail>;

pub fn safe_err<T>(code: &str) -> Res<T> {
    Err(Fail::Safe(code.into()))
}
pub fn other<T>(msg: &str) -> Res<T> {
    Err(Fail::Other(msg.into()))
}

/// The value a failed call returns (Kotlin ignores it once it sees the status).
pub trait Ret {
    fn zero() -> Self;
}
macro_rules! ret_zero { ($($t:ty),*) => { $(impl Ret for $t { fn zero() -> Self { Default::default() } })* } }
ret_zero!((), i8, u8, i16, u16, i32, u32, i64, u64, f32, f64);
impl Ret for RustBuffer {
    fn zero() -> Self {
        RustBuffer::null()
    }
}

pub fn call<R: Ret>(st: *mut RustCallStatus, f: impl FnOnce() -> Res<R>) -> R {
    match f() {
        Ok(v) => v,
        Err(e) => {
            let (code, buf) = match e {
                Fail::Safe(c) => (1, crate::wire::to_vec(&crate::types::SafeBridgeError::Failure { code: c })),
                Fail::Other(m) => (2, m.into_bytes()),
            };
            // SAFETY: Kotlin passes a live, zero-initialised status (ffi.md §1.2).
            if let Some(st) = unsafe { st.as_mut() } {
                st.code = code;
                unsafe { std::ptr::write(&mut st.error_buf, RustBuffer::from_vec(buf)) };
            }
            R::zero()
        }
    }
}

// ---- lifting and lowering at the top level (ffi.md §2.1) -------------------------------------

/// A top-level String: raw UTF-8, no length prefix.
pub fn rstr(b: RustBuffer) -> String {
    String::from_utf8(b.into_vec()).unwrap_or_else(|e| String::from_utf8_lossy(e.as_bytes()).into_owned())
}
pub fn wstr(s: &str) -> RustBuffer {
    RustBuffer::from_vec(s.as_bytes().to_vec())
}
/// Any compound argument (bytes included, which keep their i32 prefix): exact decode or failure.
pub fn dec<T: Wire>(b: RustBuffer) -> Res<T> {
    let v = b.into_vec();
    let mut r = Rd(&v);
    match T::get(&mut r) {
        Some(x) if r.0.is_empty() => Ok(x),
        _ => other(concat!("malformed argument")),
    }
}
pub fn enc<T: Wire>(v: &T) -> RustBuffer {
    RustBuffer::from_vec(crate::wire::to_vec(v))
}

// ---- object handles (ffi.md §1.8) ------------------------------------------------------------

pub fn new_handle<T>(v: T) -> u64 {
    Arc::into_raw(Arc::new(v)) as u64
}
fn check(h: u64) -> Res<()> {
    if h == 0 || h & 1 == 1 {
        other("invalid object handle")
    } else {
        Ok(())
    }
}
/// Takes over the clone that Kotlin hands to every call; it is released when the Arc drops.
pub fn take<T>(h: u64) -> Res<Arc<T>> {
    check(h)?;
    // SAFETY: an even non-zero handle of this kind came from `new_handle::<T>`.
    Ok(unsafe { Arc::from_raw(h as *const T) })
}
pub fn clone_handle<T>(h: u64) -> Res<u64> {
    check(h)?;
    unsafe { Arc::increment_strong_count(h as *const T) };
    Ok(h)
}
pub fn free_handle<T>(h: u64) -> Res<()> {
    drop(take::<T>(h)?);
    Ok(())
}
/// An owned object argument that the method does not keep.
pub fn release<T>(h: u64) {
    let _ = take::<T>(h);
}

/// Rust-side stand-in for objects that this core does not create yet (ports served by Kotlin,
/// safe/parcel/call objects filled in by later work). No handle of this type is ever issued.
pub struct Inert;

// ---- checksums (ffi.md §1.5): low 16 bits of FNV-1a-64 over the symbol name ------------------

pub const fn fnv16(s: &str) -> u16 {
    let b = s.as_bytes();
    let mut h: u64 = 0xcbf29ce484222325;
    let mut i = 0;
    while i < b.len() {
        h ^= b[i] as u64;
        h = h.wrapping_mul(0x100000001b3);
        i += 1;
    }
    h as u16
}

macro_rules! checksum {
    ($name:ident, $($p:literal),*) => {
        #[export_name = concat!("uniffi_solsalix_ffi_checksum_", $($p,)* stringify!($name))]
        pub extern "C" fn $name() -> u16 {
            const V: u16 = $crate::abi::fnv16(concat!("uniffi_solsalix_ffi_checksum_", $($p,)* stringify!($name)));
            V
        }
    };
}

/// Exports one object: clone/free, constructors, methods and their checksums. Each method takes
/// the receiver handle first and the call status last; `$s` names the receiver in the body, which
/// returns `Res<_>`.
macro_rules! object {
    ($obj:literal, $ty:ty,
     ctors { $( fn $c:ident ( $($ca:ident : $ct:ty),* ) -> u64 $cbody:block )* }
     methods { $( fn $m:ident ( $s:ident $(, $a:ident : $t:ty)* ) $(-> $r:ty)? $body:block )* }) => {
        #[export_name = concat!("uniffi_solsalix_ffi_fn_clone_", $obj)]
        pub extern "C" fn clone(h: u64, st: *mut $crate::abi::RustCallStatus) -> u64 {
            $crate::abi::call(st, || $crate::abi::clone_handle::<$ty>(h))
        }
        #[export_name = concat!("uniffi_solsalix_ffi_fn_free_", $obj)]
        pub extern "C" fn free(h: u64, st: *mut $crate::abi::RustCallStatus) {
            $crate::abi::call(st, || $crate::abi::free_handle::<$ty>(h))
        }
        $(
            #[export_name = concat!("uniffi_solsalix_ffi_fn_constructor_", $obj, "_", stringify!($c))]
            pub extern "C" fn $c($($ca: $ct,)* st: *mut $crate::abi::RustCallStatus) -> u64 {
                $crate::abi::call(st, || -> $crate::abi::Res<u64> { Ok($crate::abi::new_handle::<$ty>($cbody?)) })
            }
        )*
        $(
            #[allow(unused_variables)]
            #[export_name = concat!("uniffi_solsalix_ffi_fn_method_", $obj, "_", stringify!($m))]
            pub extern "C" fn $m(h: u64, $($a: $t,)* st: *mut $crate::abi::RustCallStatus) $(-> $r)? {
                $crate::abi::call(st, || {
                    let obj = $crate::abi::take::<$ty>(h)?;
                    let $s: &$ty = &obj;
                    let r = $body;
                    r
                })
            }
        )*
        pub mod checksums {
            $( $crate::abi::checksum!($c, "constructor_", $obj, "_"); )*
            $( $crate::abi::checksum!($m, "method_", $obj, "_"); )*
        }
    };
}

/// Top-level functions (`fn_func_*`) with their checksums.
macro_rules! funcs {
    ($( fn $m:ident ( $($a:ident : $t:ty),* ) -> $r:ty $body:block )*) => {
        $(
            #[allow(unused_variables)]
            #[export_name = concat!("uniffi_solsalix_ffi_fn_func_", stringify!($m))]
            pub extern "C" fn $m($($a: $t,)* st: *mut $crate::abi::RustCallStatus) -> $r {
                $crate::abi::call(st, || $body)
            }
        )*
        pub mod checksums { $( $crate::abi::checksum!($m, "func_"); )* }
    };
}

#[allow(unused_imports)]
pub(crate) use {checksum, funcs, object};

// ---- buffers, contract, futures ----------------------------------------------------------

#[no_mangle]
pub extern "C" fn ffi_solsalix_ffi_uniffi_contract_version() -> u32 {
    30
}

const MAX_BUF: u64 = i32::MAX as u64;

#[no_mangle]
pub extern "C" fn ffi_solsalix_ffi_rustbuffer_alloc(size: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        if size > MAX_BUF {
            return other("rustbuffer_alloc: size too large");
        }
        let mut v = Vec::with_capacity((size as usize).max(1));
        v.resize(size as usize, 0);
        Ok(RustBuffer::from_vec(v))
    })
}

#[no_mangle]
pub extern "C" fn ffi_solsalix_ffi_rustbuffer_from_bytes(bytes: ForeignBytes, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        if bytes.len <= 0 || bytes.data.is_null() {
            return Ok(RustBuffer::from_vec(Vec::new()));
        }
        // SAFETY: Kotlin passes `len` readable bytes at `data`.
        Ok(RustBuffer::from_vec(unsafe { std::slice::from_raw_parts(bytes.data, bytes.len as usize) }.to_vec()))
    })
}

#[no_mangle]
pub extern "C" fn ffi_solsalix_ffi_rustbuffer_free(buf: RustBuffer, st: *mut RustCallStatus) {
    call(st, || Ok(drop(buf)))
}

#[no_mangle]
pub extern "C" fn ffi_solsalix_ffi_rustbuffer_reserve(buf: RustBuffer, additional: u64, st: *mut RustCallStatus) -> RustBuffer {
    call(st, || {
        let mut v = buf.into_vec();
        if additional > MAX_BUF || v.len() as u64 + additional > MAX_BUF {
            return other("rustbuffer_reserve: size too large");
        }
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

/// No method is async (ffi.md §1.7): the future symbols exist so JNA can bind; `complete` reports
/// code 2 because no future handle is ever issued.
macro_rules! futures {
    ($($t:ident : $r:ty),*) => { pub mod futures { use super::*; $( pub mod $t { use super::*;
        #[export_name = concat!("ffi_solsalix_ffi_rust_future_poll_", stringify!($t))]
        pub extern "C" fn poll(_h: u64, _cb: Option<extern "C" fn(u64, i8)>, _data: u64) {}
        #[export_name = concat!("ffi_solsalix_ffi_rust_future_cancel_", stringify!($t))]
        pub extern "C" fn cancel(_h: u64) {}
        #[export_name = concat!("ffi_solsalix_ffi_rust_future_free_", stringify!($t))]
        pub extern "C" fn free(_h: u64) {}
        #[export_name = concat!("ffi_solsalix_ffi_rust_future_complete_", stringify!($t))]
        pub extern "C" fn complete(_h: u64, st: *mut RustCallStatus) -> $r { call(st, || other("no async calls")) }
    } )* } };
}
futures!(u8: u8, i8: i8, u16: u16, i16: i16, u32: u32, i32: i32, u64: u64, i64: i64, f32: f32, f64: f64,
         rust_buffer: RustBuffer, void: ());

// ---- callback interfaces (ffi.md §1.9, §4) ---------------------------------------------------

/// The common head of every vtable: `free, clone, methods…`.
#[repr(C)]
pub struct VTableHead {
    pub free: Option<extern "C" fn(u64)>,
    pub clone: Option<extern "C" fn(u64) -> u64>,
}

#[derive(Clone, Copy, Debug, PartialEq, Eq)]
pub enum Port {
    SafeArchive,
    SafePlatform,
    SafeSource,
    SafeSpace,
    WakeAlarm,
    LegacyCapacity,
}

static VTABLES: [AtomicPtr<VTableHead>; 6] = [const { AtomicPtr::new(std::ptr::null_mut()) }; 6];

/// The registered vtable of a port, cast to its full layout by the code that calls its methods.
pub fn vtable(p: Port) -> *const VTableHead {
    VTABLES[p as usize].load(Ordering::Acquire)
}

macro_rules! init_vtables {
    ($($name:ident => $p:ident),*) => { $(
        #[export_name = concat!("uniffi_solsalix_ffi_fn_init_callback_vtable_", stringify!($name))]
        pub extern "C" fn $name(vt: *const VTableHead) {
            VTABLES[Port::$p as usize].store(vt as *mut VTableHead, Ordering::Release);
        }
    )* };
}
pub mod vtables {
    use super::*;
    init_vtables!(safearchiveport => SafeArchive, safeplatformport => SafePlatform, safesourceport => SafeSource,
                  safespaceport => SafeSpace, wakealarmport => WakeAlarm, legacycapacityauthorizer => LegacyCapacity);
    checksum!(legacycapacityauthorizer_headers, "method_");
}

/// A Kotlin-implemented port handle (odd) that Rust owns: freed through the vtable exactly once.
#[derive(Debug)]
pub struct Foreign {
    pub port: Port,
    pub handle: u64,
}

impl Foreign {
    pub fn new(port: Port, handle: u64) -> Option<Self> {
        (handle & 1 == 1).then_some(Foreign { port, handle })
    }
}

impl Drop for Foreign {
    fn drop(&mut self) {
        // SAFETY: Kotlin keeps the registered vtable alive for good (ffi.md §1.9).
        if let Some(free) = unsafe { vtable(self.port).as_ref() }.and_then(|v| v.free) {
            free(self.handle);
        }
    }
}
