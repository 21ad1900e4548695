//! The FfiConverters' buffer format (ffi.md §2.1): big-endian integers, bool as one byte,
//! `i32 len` + bytes for strings and byte arrays, `u8` tag for options, `i32 count` for sequences,
//! flat enums as `i32` ordinal + 1, data enums as an explicit `i32` tag then fields, records as
//! their fields in constructor order. Reading returns `None` on malformed input; it never panics.

/// A reader over the remaining bytes.
pub struct Rd<'a>(pub &'a [u8]);

impl<'a> Rd<'a> {
    pub fn take(&mut self, n: usize) -> Option<&'a [u8]> {
        if n > self.0.len() {
            return None;
        }
        let (a, b) = self.0.split_at(n);
        self.0 = b;
        Some(a)
    }
    fn len(&mut self) -> Option<usize> {
        usize::try_from(i32::get(self)?).ok()
    }
}

pub trait Wire: Sized {
    fn put(&self, w: &mut Vec<u8>);
    fn get(r: &mut Rd) -> Option<Self>;
}

pub fn to_vec<T: Wire>(v: &T) -> Vec<u8> {
    let mut w = Vec::new();
    v.put(&mut w);
    w
}

/// Decodes a whole buffer; trailing bytes make it malformed.
pub fn from_slice<T: Wire>(b: &[u8]) -> Option<T> {
    let mut r = Rd(b);
    let v = T::get(&mut r)?;
    r.0.is_empty().then_some(v)
}

macro_rules! int_wire {
    ($($t:ty),*) => { $(impl Wire for $t {
        fn put(&self, w: &mut Vec<u8>) { w.extend_from_slice(&self.to_be_bytes()) }
        fn get(r: &mut Rd) -> Option<Self> { Some(<$t>::from_be_bytes(r.take(std::mem::size_of::<$t>())?.try_into().ok()?)) }
    })* };
}
int_wire!(u8, i8, u16, i16, u32, i32, u64, i64);

impl Wire for bool {
    fn put(&self, w: &mut Vec<u8>) {
        w.push(*self as u8)
    }
    fn get(r: &mut Rd) -> Option<Self> {
        Some(u8::get(r)? != 0)
    }
}

impl Wire for String {
    fn put(&self, w: &mut Vec<u8>) {
        (self.len() as i32).put(w);
        w.extend_from_slice(self.as_bytes())
    }
    fn get(r: &mut Rd) -> Option<Self> {
        let n = r.len()?;
        String::from_utf8(r.take(n)?.to_vec()).ok()
    }
}

/// `ByteArray`: `i32 len` + raw bytes (also at the top level).
#[derive(Clone, Debug, Default, PartialEq, Eq)]
pub struct Bytes(pub Vec<u8>);

impl Wire for Bytes {
    fn put(&self, w: &mut Vec<u8>) {
        (self.0.len() as i32).put(w);
        w.extend_from_slice(&self.0)
    }
    fn get(r: &mut Rd) -> Option<Self> {
        let n = r.len()?;
        Some(Bytes(r.take(n)?.to_vec()))
    }
}

impl<T: Wire> Wire for Option<T> {
    fn put(&self, w: &mut Vec<u8>) {
        match self {
            None => w.push(0),
            Some(v) => {
                w.push(1);
                v.put(w)
            }
        }
    }
    fn get(r: &mut Rd) -> Option<Self> {
        match u8::get(r)? {
            0 => Some(None),
            1 => Some(Some(T::get(r)?)),
            _ => None,
        }
    }
}

impl<T: Wire> Wire for Vec<T> {
    fn put(&self, w: &mut Vec<u8>) {
        (self.len() as i32).put(w);
        self.iter().for_each(|v| v.put(w))
    }
    fn get(r: &mut Rd) -> Option<Self> {
        let n = r.len()?;
        // Every element takes at least one byte, which bounds the allocation by the input size.
        let mut v = Vec::with_capacity(n.min(r.0.len()));
        for _ in 0..n {
            v.push(T::get(r)?);
        }
        Some(v)
    }
}

impl<A: Wire, B: Wire> Wire for (A, B) {
    fn put(&self, w: &mut Vec<u8>) {
        self.0.put(w);
        self.1.put(w)
    }
    fn get(r: &mut Rd) -> Option<Self> {
        Some((A::get(r)?, B::get(r)?))
    }
}
/// Records: fields in constructor order.
macro_rules! record {
    ($( $name:ident { $($f:ident : $t:ty),* $(,)? } )*) => { $(
        #[derive(Clone, Debug, Default, PartialEq)]
        pub struct $name { $(pub $f: $t),* }
        impl $crate::wire::Wire for $name {
            fn put(&self, w: &mut Vec<u8>) { $( self.$f.put(w); )* }
            fn get(r: &mut $crate::wire::Rd) -> Option<Self> { Some(Self { $( $f: $crate::wire::Wire::get(r)? ),* }) }
        }
    )* };
}

/// Flat enums: `i32` ordinal + 1; the first variant is the Default.
macro_rules! flat_enum {
    ($( $name:ident { $first:ident $(, $v:ident)* $(,)? } )*) => { $(
        #[allow(non_camel_case_types, clippy::upper_case_acronyms)]
        #[derive(Clone, Copy, Debug, Default, PartialEq, Eq, Hash)]
        pub enum $name { #[default] $first, $($v),* }
        impl $name { pub const ALL: &'static [Self] = &[Self::$first, $(Self::$v),*]; }
        impl $crate::wire::Wire for $name {
            fn put(&self, w: &mut Vec<u8>) { (*self as i32 + 1).put(w) }
            fn get(r: &mut $crate::wire::Rd) -> Option<Self> {
                let i = usize::try_from(i32::get(r)?.checked_sub(1)?).ok()?;
                Self::ALL.get(i).copied()
            }
        }
    )* };
}

/// Enums with data (and error enums): explicit `i32` tag, then the variant's fields in order.
macro_rules! data_enum {
    ($( $name:ident { $( $tag:literal $v:ident { $($f:ident : $t:ty),* $(,)? } )* } )*) => { $(
        #[derive(Clone, Debug, PartialEq)]
        pub enum $name { $( $v { $($f: $t),* } ),* }
        impl $crate::wire::Wire for $name {
            fn put(&self, w: &mut Vec<u8>) {
                match self { $( Self::$v { $($f),* } => { ($tag as i32).put(w); $( $f.put(w); )* } )* }
            }
            fn get(r: &mut $crate::wire::Rd) -> Option<Self> {
                Some(match i32::get(r)? { $( $tag => Self::$v { $( $f: $crate::wire::Wire::get(r)? ),* }, )* _ => return None })
            }
        }
    )* };
}

pub(crate) use {data_enum, flat_enum, record};
