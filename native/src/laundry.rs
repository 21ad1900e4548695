//! The metadata laundry (`safe_laundry_*`): strips what an image says about where, when and with
//! what it was made before it leaves the safe. JPEG keeps its JFIF/Adobe/ICC segments and the
//! orientation (rewritten as a one-tag Exif), and loses the other APPn segments, comments and
//! trailers; PNG keeps its critical and colour chunks and loses text, time, Exif and unknown
//! ancillary chunks; WebP loses its EXIF and XMP chunks. The pixels are copied, never decoded.

use crate::abi::*;
use crate::types::SafeLaundered;
use crate::wire::Bytes;

const MAX_BYTES: usize = 48 * 1024 * 1024;

#[derive(Default)]
struct Report {
    removed: Vec<String>,
    kept: Vec<String>,
    warnings: Vec<String>,
}

impl Report {
    fn add(list: &mut Vec<String>, s: &str) {
        if !list.iter().any(|x| x == s) {
            list.push(s.into());
        }
    }
    fn removed(&mut self, s: &str) {
        Self::add(&mut self.removed, s)
    }
    fn kept(&mut self, s: &str) {
        Self::add(&mut self.kept, s)
    }
    fn done(self, bytes: Vec<u8>) -> SafeLaundered {
        SafeLaundered { bytes: Bytes(bytes), removed: self.removed, kept: self.kept, unchecked: vec!["pixels".into()],
            warnings: self.warnings, reencoded: false }
    }
}

fn be16(b: &[u8], at: usize) -> usize {
    (b[at] as usize) << 8 | b[at + 1] as usize
}
fn be32(b: &[u8], at: usize) -> usize {
    u32::from_be_bytes([b[at], b[at + 1], b[at + 2], b[at + 3]]) as usize
}
fn le32(b: &[u8], at: usize) -> usize {
    u32::from_le_bytes([b[at], b[at + 1], b[at + 2], b[at + 3]]) as usize
}
fn starts(b: &[u8], at: usize, sig: &[u8]) -> bool {
    b.get(at..at + sig.len()) == Some(sig)
}

/// Reads a TIFF/Exif block: reports what it holds and returns the orientation (1 when absent).
fn exif(b: &[u8], r: &mut Report) -> u16 {
    if b.len() < 8 || !(starts(b, 0, b"II") || starts(b, 0, b"MM")) {
        return 1;
    }
    let little = b[0] == b'I';
    let w = |p: usize| if little { u16::from_le_bytes([b[p], b[p + 1]]) } else { u16::from_be_bytes([b[p], b[p + 1]]) };
    let l = |p: usize| if little { le32(b, p) } else { be32(b, p) };
    let mut dir = l(4);
    let mut orientation = 1;
    for n in 0..8 {
        if dir < 8 || dir + 2 > b.len() {
            break;
        }
        let count = w(dir) as usize;
        if dir + 2 + count * 12 + 4 > b.len() {
            break;
        }
        for e in 0..count {
            let at = dir + 2 + e * 12;
            match w(at) {
                271 | 272 | 305 | 315 | 33432 | 42035 | 42036 => r.removed("camera"),
                306 | 36867 | 36868 => r.removed("time"),
                34853 => r.removed("gps"),
                274 if n == 0 => orientation = w(at + 8),
                _ => {}
            }
        }
        dir = l(dir + 2 + count * 12);
        if dir != 0 {
            r.removed("thumbnail");
        }
    }
    r.removed("exif_other");
    orientation
}

fn orientation_segment(o: u16) -> Vec<u8> {
    let mut s = vec![0xff, 0xe1, 0, 34];
    s.extend_from_slice(b"Exif\0\0");
    s.extend_from_slice(&[b'I', b'I', 42, 0, 8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0]);
    s.extend_from_slice(&o.to_le_bytes());
    s.extend_from_slice(&[0, 0, 0, 0, 0, 0]);
    s
}

fn jpeg(b: &[u8]) -> Res<SafeLaundered> {
    if !starts(b, 0, &[0xff, 0xd8]) {
        return safe_err("malformed");
    }
    let mut r = Report::default();
    let mut out = vec![0xff, 0xd8];
    let mut at = 2;
    let mut orientation = 1;
    loop {
        if at + 1 >= b.len() || b[at] != 0xff {
            break;
        }
        let mut p = at + 1;
        while p < b.len() && b[p] == 0xff {
            p += 1;
        }
        let Some(&marker) = b.get(p) else { break };
        p += 1;
        if marker == 0x01 || (0xd0..=0xd7).contains(&marker) {
            out.extend_from_slice(&[0xff, marker]);
            at = p;
            continue;
        }
        if marker == 0xd9 {
            out.extend_from_slice(&[0xff, 0xd9]);
            at = p;
            break;
        }
        if p + 2 > b.len() {
            break;
        }
        let len = be16(b, p);
        if len < 2 || p + len > b.len() {
            break;
        }
        let body = &b[p + 2..p + len];
        let keep = match marker {
            0xe0 => starts(body, 0, b"JFIF") || starts(body, 0, b"JFXX"),
            0xe1 if starts(body, 0, b"Exif\0\0") => {
                orientation = exif(&body[6..], &mut r);
                false
            }
            0xe1 if starts(body, 0, b"http://ns.adobe.com/xap/") => {
                r.removed("xmp");
                false
            }
            0xe2 if starts(body, 0, b"ICC_PROFILE") => {
                r.kept("icc");
                true
            }
            0xed => {
                r.removed("iptc");
                false
            }
            0xee => starts(body, 0, b"Adobe"),
            0xfe => {
                r.removed("comment");
                false
            }
            0xe1..=0xef => {
                r.removed("unknown");
                false
            }
            _ => true,
        };
        if keep {
            out.extend_from_slice(&[0xff, marker]);
            out.extend_from_slice(&b[p..p + len]);
        }
        at = p + len;
        if marker == 0xda {
            // The entropy-coded scan runs to the next marker that is not stuffing or a restart.
            let mut n = at;
            while n + 1 < b.len() && !(b[n] == 0xff && b[n + 1] != 0 && !(0xd0..=0xd7).contains(&b[n + 1]) && b[n + 1] != 0xff) {
                n += 1;
            }
            let n = if n + 1 >= b.len() { b.len() } else { n };
            out.extend_from_slice(&b[at..n]);
            at = n;
        }
    }
    if at < b.len() {
        r.removed("trailer");
    }
    if (2..=8).contains(&orientation) {
        r.kept("orientation");
        out.splice(2..2, orientation_segment(orientation));
    }
    Ok(r.done(out))
}

const PNG_KEEP: &[&[u8; 4]] = &[b"IHDR", b"PLTE", b"IDAT", b"IEND", b"iCCP", b"sRGB", b"gAMA", b"cHRM", b"sBIT", b"tRNS",
    b"bKGD", b"pHYs", b"hIST", b"sPLT", b"acTL", b"fcTL", b"fdAT"];

fn png(b: &[u8]) -> Res<SafeLaundered> {
    if !starts(b, 0, b"\x89PNG\r\n\x1a\n") {
        return safe_err("malformed");
    }
    let mut r = Report::default();
    let mut out = b[..8].to_vec();
    let mut at = 8;
    while at + 12 <= b.len() {
        let len = be32(b, at);
        if at + 12 + len > b.len() {
            break;
        }
        let ty = &b[at + 4..at + 8];
        let data = &b[at + 8..at + 8 + len];
        let keep = match ty {
            b"tEXt" | b"zTXt" => { r.removed("text"); false }
            b"iTXt" => { r.removed(if starts(data, 0, b"XML:com.adobe.xmp") { "xmp" } else { "text" }); false }
            b"tIME" => { r.removed("time"); false }
            b"eXIf" => {
                if exif(data, &mut r) != 1 {
                    r.warnings.push("orientation_dropped".into());
                }
                false
            }
            b"iCCP" => { r.kept("icc"); true }
            t if PNG_KEEP.iter().any(|k| &k[..] == t) => true,
            t if t[0].is_ascii_uppercase() => { r.warnings.push("critical".into()); true }
            _ => { r.removed("unknown"); false }
        };
        if keep {
            out.extend_from_slice(&b[at..at + 12 + len]);
        }
        at += 12 + len;
        if ty == b"IEND" {
            break;
        }
    }
    if at < b.len() {
        r.removed("trailer");
    }
    Ok(r.done(out))
}

fn webp(b: &[u8]) -> Res<SafeLaundered> {
    if !(starts(b, 0, b"RIFF") && starts(b, 8, b"WEBP")) {
        return safe_err("malformed");
    }
    let mut r = Report::default();
    let mut body = Vec::new();
    let mut flags_at = None;
    let mut at = 12;
    while at + 8 <= b.len() {
        let len = le32(b, at + 4);
        let end = (at + 8 + len + (len & 1)).min(b.len());
        if at + 8 + len > b.len() {
            break;
        }
        match &b[at..at + 4] {
            b"EXIF" => {
                if exif(&b[at + 8..at + 8 + len], &mut r) != 1 {
                    r.warnings.push("orientation_dropped".into());
                }
            }
            b"XMP " => r.removed("xmp"),
            t => {
                if t == b"ICCP" {
                    r.kept("icc");
                }
                if t == b"VP8X" {
                    flags_at = Some(body.len() + 8);
                }
                body.extend_from_slice(&b[at..end]);
            }
        }
        at = end;
    }
    if at < b.len() {
        r.removed("trailer");
    }
    if let Some(f) = flags_at.filter(|f| *f < body.len()) {
        body[f] &= !0x0c; // the EXIF and XMP flags
    }
    let mut out = b"RIFF".to_vec();
    out.extend_from_slice(&((body.len() + 4) as u32).to_le_bytes());
    out.extend_from_slice(b"WEBP");
    out.extend_from_slice(&body);
    Ok(r.done(out))
}

pub fn is_cleanable(media_type: &str) -> bool {
    matches!(media_type, "image/jpeg" | "image/png" | "image/webp")
}

pub fn clean(src: &[u8], media_type: &str) -> Res<SafeLaundered> {
    if src.len() > MAX_BYTES {
        return safe_err("too_large");
    }
    match media_type {
        "image/jpeg" => jpeg(src),
        "image/png" => png(src),
        "image/webp" => webp(src),
        _ => safe_err("unsupported_media"),
    }
}

/// An encrypted Office document: a compound file holding an `EncryptionInfo` stream.
pub fn is_password_office(src: &[u8]) -> bool {
    let name: Vec<u8> = "EncryptionInfo".encode_utf16().flat_map(|c| c.to_le_bytes()).collect();
    starts(src, 0, &[0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1]) && src.windows(name.len()).any(|w| w == name)
}

pub mod funcs {
    use super::*;
    funcs! {
        fn safe_laundry_clean(source: RustBuffer, media_type: RustBuffer) -> RustBuffer {
            let src: Bytes = dec(source)?;
            Ok(enc(&clean(&src.0, &rstr(media_type))?))
        }
        fn safe_laundry_is_cleanable(media_type: RustBuffer) -> i8 { Ok(is_cleanable(&rstr(media_type)) as i8) }
        fn safe_laundry_is_password_office(source: RustBuffer) -> i8 { let s: Bytes = dec(source)?; Ok(is_password_office(&s.0) as i8) }
    }
}

#[cfg(test)]
#[path = "../tests/laundry.rs"]
mod tests;
