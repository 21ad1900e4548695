//! Attachments as parcels: a sent file is copied into the data folder (`parcels/<id>`), uploaded
//! to the relay in chunks (blobs `<id>-<n>`) and announced with its message; the receiver
//! downloads the chunks into `parcels/<id>.part` and renames it when complete. The steps run in
//! `wake_receiver`, outside the core lock, a bounded batch per call; `has_parcel_work` tells the
//! app to call it again. `open_attachment_reader` gives a `ParcelReader` over a file that is here.

use crate::abi::{new_handle, safe_err, Res};
use crate::bridge::{Bridge, Core};
use crate::dialogs::{self, hex, Att, DMsg, MAX_FILES};
use crate::types::*;
use crate::wire::Bytes;
use std::io::{Read, Seek, SeekFrom, Write};
use std::path::PathBuf;
use std::sync::Mutex;
use std::time::{Duration, Instant};

pub const CHUNK: u64 = 256 << 10;
const DIR: &str = "parcels";
/// How long one `wake_receiver` call keeps stepping.
const BUDGET: Duration = Duration::from_millis(400);
const MAX_READ: u32 = 4 << 20;
const IDLE: Duration = Duration::from_millis(250);

pub fn parts_of(size: u64) -> u64 {
    size.div_ceil(CHUNK).max(1)
}

fn parcels(c: &Core) -> Option<PathBuf> {
    c.g.dir.as_ref().map(|d| d.join(DIR))
}

/// Where attachment `id` is kept once it is here (sent: copied; received: complete).
pub fn file_of(c: &Core, id: &[u8]) -> Option<PathBuf> {
    parcels(c).map(|d| d.join(hex(id)))
}

fn part_of(c: &Core, id: &[u8]) -> Option<PathBuf> {
    parcels(c).map(|d| d.join(format!("{}.part", hex(id))))
}

/// Deletes the files of attachments that are gone with their messages.
pub fn forget(c: &Core, ids: &[Bytes]) {
    for id in ids {
        for f in [file_of(c, &id.0), part_of(c, &id.0)].into_iter().flatten() {
            let _ = std::fs::remove_file(f);
        }
    }
}

pub fn mime_of(name: &str) -> String {
    let ext = name.rsplit_once('.').map(|(_, e)| e.to_ascii_lowercase()).unwrap_or_default();
    match ext.as_str() {
        "jpg" | "jpeg" => "image/jpeg", "png" => "image/png", "webp" => "image/webp", "gif" => "image/gif",
        "heic" => "image/heic", "pdf" => "application/pdf", "txt" => "text/plain", "mp4" => "video/mp4",
        "mp3" => "audio/mpeg", "m4a" => "audio/mp4", "ogg" => "audio/ogg", "zip" => "application/zip",
        "doc" => "application/msword", "docx" => "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        _ => "application/octet-stream",
    }
    .to_string()
}

/// 0 file, 1 image, 2 video, 3 audio.
fn kind_of(mime: &str) -> u8 {
    match mime.split('/').next() {
        Some("image") => 1,
        Some("video") => 2,
        Some("audio") => 3,
        _ => 0,
    }
}

/// A file to send: it must be a readable regular file.
pub fn new_att(f: &BridgeOutgoingAttachment) -> Option<Att> {
    let md = std::fs::metadata(&f.path).ok().filter(|m| m.is_file())?;
    std::fs::File::open(&f.path).ok()?;
    let base = std::path::Path::new(&f.path).file_name().map(|n| n.to_string_lossy().into_owned()).unwrap_or_default();
    let name = f.display_name.as_deref().map(str::trim).filter(|n| !n.is_empty()).map(str::to_string).unwrap_or(base);
    let mime = mime_of(&name);
    Some(Att { id: dialogs::new_id(), kind: kind_of(&mime), mime, name, size: md.len(), view_only: f.view_only,
        state: BridgeTransferState::PREPARING, parts: parts_of(md.len()), source: f.path.clone(), ..Default::default() })
}

/// The files of one send, or the error that refuses it: more than ten, none, or one unreadable.
pub fn atts_of(c: &mut Core, files: &[BridgeOutgoingAttachment]) -> Option<Vec<Att>> {
    if files.is_empty() || files.len() > MAX_FILES {
        return None;
    }
    if parcels(c).is_none() {
        c.st.last_error = Some(BridgeError::STORAGE_UNAVAILABLE);
        return None;
    }
    let atts: Option<Vec<Att>> = files.iter().map(new_att).collect();
    if atts.is_none() {
        c.st.last_error = Some(BridgeError::ATTACHMENT_UNREADABLE);
    }
    atts
}

/// Sends `files` into dialog `key` as one message.
pub fn send_files(c: &mut Core, key: &str, files: &[BridgeOutgoingAttachment], priority: bool) -> bool {
    if !dialogs::may_send(c, key, priority) {
        return false;
    }
    let Some(atts) = atts_of(c, files) else { return false };
    c.st.last_error = None;
    dialogs::add_sent(c, key, String::new(), priority, atts, 0).is_some()
}

/// The attachment `id` of the dialog with `peer` in the active group (or of any dialog).
fn find(c: &mut Core, peer: u8, id: &[u8]) -> Option<(String, usize, usize)> {
    let first = c.g.active_index().and_then(|gi| dialogs::dialog_of(c, gi, peer));
    let keys: Vec<String> = first.into_iter().chain(c.dlg.map.keys().cloned()).collect();
    keys.into_iter().find_map(|k| {
        let d = c.dlg.map.get(&k)?;
        d.entries.iter().enumerate().find_map(|(ei, e)| e.atts.iter().position(|a| a.id.0 == id).map(|ai| (k.clone(), ei, ai)))
    })
}

pub fn dispatch(c: &mut Core, a: BridgeAction) -> Option<BridgeAction> {
    use BridgeAction as A;
    use BridgeTransferState as T;
    match a {
        A::SendFiles { peer_slot_index, files, priority } => {
            let key = c.g.active_index().and_then(|gi| dialogs::dialog_of(c, gi, peer_slot_index))?;
            send_files(c, &key, &files, priority);
        }
        A::SendFile { peer_slot_index, path, display_name, priority } => {
            let files = vec![BridgeOutgoingAttachment { path, display_name, view_only: false }];
            return dispatch(c, A::SendFiles { peer_slot_index, files, priority });
        }
        A::SaveAttachment { peer_slot_index, attachment_id, target_path } => {
            let ok = find(c, peer_slot_index, &attachment_id.0).is_some_and(|(k, ei, ai)| {
                let e = &c.dlg.map[&k].entries[ei];
                let a = &e.atts[ai];
                let here = if e.from_self { a.source.is_empty() } else { a.state == T::READY };
                here && !(a.view_only && !e.from_self)
                    && file_of(c, &a.id.0).is_some_and(|f| std::fs::copy(f, &target_path).is_ok_and(|n| n == a.size))
            });
            c.st.last_error = (!ok).then_some(BridgeError::ATTACHMENT_UNREADABLE);
        }
        A::CancelAttachment { peer_slot_index, attachment_id } => {
            let (k, ei, ai) = find(c, peer_slot_index, &attachment_id.0)?;
            let e = &mut c.dlg.map.get_mut(&k).unwrap().entries[ei];
            let mine = e.from_self;
            let a = &mut e.atts[ai];
            let live = if mine { matches!(a.state, T::PREPARING | T::UPLOADING) } else { matches!(a.state, T::ANNOUNCED | T::DOWNLOADING) };
            if !live {
                return None;
            }
            (a.state, a.wait) = (T::CANCELLED, false);
            if !mine {
                if let Some(p) = part_of(c, &attachment_id.0) {
                    let _ = std::fs::remove_file(p);
                }
            } else {
                dialogs::post_entry(c, &k, ei);
                crate::sync::flush(c);
            }
            dialogs::touch(c, &k, true);
        }
        A::RequestAttachmentAgain { peer_slot_index, attachment_id } => {
            let (k, ei, ai) = find(c, peer_slot_index, &attachment_id.0)?;
            let local = file_of(c, &attachment_id.0).is_some_and(|f| f.is_file());
            let to = dialogs::targets(c, &k);
            let e = &mut c.dlg.map.get_mut(&k).unwrap().entries[ei];
            let (mine, posted) = (e.from_self, e.posted);
            let sender = e.slot;
            let a = &mut e.atts[ai];
            if !matches!(a.state, T::FAILED | T::CANCELLED | T::UNAVAILABLE) {
                return None;
            }
            if mine {
                if local {
                    (a.state, a.done) = (T::UPLOADING, 0);
                } else if !a.source.is_empty() && std::path::Path::new(&a.source).is_file() {
                    (a.state, a.done) = (T::PREPARING, 0);
                } else {
                    return None;
                }
                if posted {
                    a.ask = to;
                }
            } else if a.state == T::UNAVAILABLE {
                (a.state, a.done, a.wait) = (T::ANNOUNCED, 0, true);
                let group = c.dlg.map[&k].group.clone();
                let dev: Vec<String> = c.g.find(&group).and_then(|i| c.g.s.groups[i].member(sender)).map(|m| m.device.clone()).into_iter().collect();
                dialogs::post(c, &k, &dev, &DMsg::AttAgain { id: attachment_id });
                crate::sync::flush(c);
            } else {
                (a.state, a.done, a.wait) = (T::ANNOUNCED, 0, false);
            }
            dialogs::touch(c, &k, true);
        }
        a => return Some(a),
    }
    None
}

/// The files sent attachments are still being copied from.
pub fn source_paths(c: &mut Core) -> Vec<String> {
    dialogs::ensure(c);
    let mut v: Vec<String> = c.dlg.map.values().flat_map(|d| d.entries.iter()).flat_map(|e| e.atts.iter())
        .filter(|a| a.state == BridgeTransferState::PREPARING && !a.source.is_empty()).map(|a| a.source.clone()).collect();
    v.sort();
    v.dedup();
    v
}

// ---- the transfer steps --------------------------------------------------------------------------

enum Job {
    Copy { src: String, dst: PathBuf },
    Up { file: PathBuf, part: u64, url: String },
    Down { file: PathBuf, part: u64, url: String },
}

enum Outcome {
    Done(u64),
    Gone,
    Net,
    Bad,
}

/// A step to take: (dialog key, attachment id, the step).
fn next(c: &mut Core) -> Option<(String, Bytes, Job)> {
    use BridgeTransferState as T;
    let url = c.g.relay.clone();
    let mut best: Option<(u8, String, Bytes, Job)> = None;
    for (k, d) in &c.dlg.map {
        for e in &d.entries {
            for a in &e.atts {
                let (rank, job) = match (e.from_self, a.state) {
                    (true, T::PREPARING) => (0, Job::Copy { src: a.source.clone(), dst: file_of(c, &a.id.0)? }),
                    (true, T::UPLOADING) if url.is_some() => (1, Job::Up { file: file_of(c, &a.id.0)?, part: a.done, url: url.clone()? }),
                    (false, T::ANNOUNCED | T::DOWNLOADING) if !a.wait && url.is_some() => {
                        (2, Job::Down { file: part_of(c, &a.id.0)?, part: a.done, url: url.clone()? })
                    }
                    _ => continue,
                };
                if best.as_ref().is_none_or(|b| rank < b.0) {
                    best = Some((rank, k.clone(), a.id.clone(), job));
                }
            }
        }
    }
    best.map(|(_, k, id, j)| (k, id, j))
}

fn blob(id: &[u8], part: u64) -> String {
    format!("{}-{part}", hex(id))
}

/// Runs one step, without the core lock.
fn run(id: &[u8], job: &Job) -> Outcome {
    match job {
        Job::Copy { src, dst } => {
            let _ = std::fs::create_dir_all(dst.parent().unwrap_or(dst));
            let tmp = dst.with_extension("copy");
            match std::fs::copy(src, &tmp).and_then(|n| std::fs::rename(&tmp, dst).map(|_| n)) {
                Ok(n) => Outcome::Done(n),
                Err(_) => Outcome::Bad,
            }
        }
        Job::Up { file, part, url } => {
            let mut buf = Vec::new();
            let read = std::fs::File::open(file).and_then(|f| {
                let mut f = f;
                f.seek(SeekFrom::Start(part * CHUNK))?;
                f.take(CHUNK).read_to_end(&mut buf)
            });
            if read.is_err() {
                return Outcome::Bad;
            }
            match crate::relay::blob_put(url, &blob(id, *part), &buf) {
                Err(()) => Outcome::Net,
                Ok(true) => Outcome::Done(buf.len() as u64),
                Ok(false) => Outcome::Bad,
            }
        }
        Job::Down { file, part, url } => match crate::relay::blob_get(url, &blob(id, *part)) {
            Err(()) => Outcome::Net,
            Ok(None) => Outcome::Gone,
            Ok(Some(bytes)) => {
                let _ = std::fs::create_dir_all(file.parent().unwrap_or(file));
                let w = std::fs::OpenOptions::new().create(true).write(true).truncate(*part == 0).open(file).and_then(|mut f| {
                    f.seek(SeekFrom::Start(part * CHUNK))?;
                    f.write_all(&bytes)
                });
                if w.is_ok() { Outcome::Done(bytes.len() as u64) } else { Outcome::Bad }
            }
        },
    }
}

/// Takes the outcome of a step, if the attachment still waits for it.
fn finish(c: &mut Core, key: &str, id: &Bytes, job: &Job, out: Outcome) -> bool {
    use BridgeTransferState as T;
    let Some(d) = c.dlg.map.get_mut(key) else { return true };
    let Some((ei, ai)) = d.entries.iter().enumerate().find_map(|(ei, e)| e.atts.iter().position(|a| a.id == *id).map(|ai| (ei, ai))) else {
        return true;
    };
    let e = &mut d.entries[ei];
    let posted = e.posted;
    let a = &mut e.atts[ai];
    let mut announce = false;
    let persist;
    match (job, out) {
        (_, Outcome::Net) => {
            c.set_connection(false);
            return false;
        }
        (Job::Copy { .. }, Outcome::Done(n)) if a.state == T::PREPARING => {
            (a.size, a.parts, a.done, a.source, a.state) = (n, parts_of(n), 0, String::new(), T::UPLOADING);
            persist = true;
        }
        (Job::Up { part, .. }, Outcome::Done(_)) if a.state == T::UPLOADING && a.done == *part => {
            a.done += 1;
            if a.done >= a.parts {
                a.state = T::COMMITTED;
                announce = true;
            }
            persist = announce || a.done % 16 == 0;
        }
        (Job::Down { part, .. }, Outcome::Done(n)) if matches!(a.state, T::ANNOUNCED | T::DOWNLOADING) && a.done == *part => {
            a.done += 1;
            a.state = T::DOWNLOADING;
            let short = n < CHUNK && a.done < a.parts;
            if a.done >= a.parts || short {
                let part = part_of(c, &id.0);
                let fin = file_of(c, &id.0);
                let a = &mut c.dlg.map.get_mut(key).unwrap().entries[ei].atts[ai];
                let ok = !short && part.as_ref().and_then(|p| std::fs::metadata(p).ok()).is_some_and(|m| m.len() == a.size)
                    && part.zip(fin).is_some_and(|(p, f)| std::fs::rename(p, f).is_ok());
                a.state = if ok { T::READY } else { T::FAILED };
                persist = true;
            } else {
                persist = a.done % 16 == 0;
            }
        }
        (Job::Down { .. }, Outcome::Gone) if matches!(a.state, T::ANNOUNCED | T::DOWNLOADING) => {
            (a.state, a.done) = (T::UNAVAILABLE, 0);
            persist = true;
        }
        (Job::Copy { .. }, Outcome::Bad) if a.state == T::PREPARING => {
            (a.state, a.source) = (T::FAILED, String::new());
            announce = true;
            persist = true;
        }
        (Job::Up { .. }, Outcome::Bad) if a.state == T::UPLOADING => {
            a.state = T::FAILED;
            announce = true;
            persist = true;
        }
        (Job::Down { .. }, Outcome::Bad) if matches!(a.state, T::ANNOUNCED | T::DOWNLOADING) => {
            a.state = T::FAILED;
            persist = true;
        }
        _ => return true,
    }
    if announce {
        if !posted {
            dialogs::post_entry(c, key, ei);
        } else {
            let e = &mut c.dlg.map.get_mut(key).unwrap().entries[ei];
            let a = &mut e.atts[ai];
            let ask = std::mem::take(&mut a.ask);
            if a.state == T::COMMITTED && !ask.is_empty() {
                let m = DMsg::AttReady { msg: e.id.clone(), att: dialogs::desc(a) };
                dialogs::post(c, key, &ask, &m);
            }
        }
        crate::sync::flush(c);
    }
    dialogs::touch(c, key, persist);
    true
}

pub fn has_work(c: &mut Core) -> bool {
    dialogs::ensure(c);
    use BridgeTransferState as T;
    c.dlg.map.values().flat_map(|d| d.entries.iter()).any(|e| e.atts.iter().any(|a| match (e.from_self, a.state) {
        (true, T::PREPARING | T::UPLOADING) => true,
        (false, T::ANNOUNCED | T::DOWNLOADING) => !a.wait,
        _ => false,
    }))
}

/// One batch of transfer steps (`wake_receiver`). Only one batch runs at a time.
pub fn wake(b: &Bridge) {
    let start = b.with(|c| {
        dialogs::ensure(c);
        !std::mem::replace(&mut c.dlg.busy, true)
    });
    if !start {
        return;
    }
    let t0 = Instant::now();
    let mut stuck = false;
    while t0.elapsed() < BUDGET {
        let Some((key, id, job)) = b.with(next) else {
            stuck = true;
            break;
        };
        let out = run(&id.0, &job);
        if !b.with(|c| finish(c, &key, &id, &job, out)) {
            stuck = true;
            break;
        }
    }
    let more = b.with(|c| {
        c.dlg.busy = false;
        crate::groups::refresh(c);
        has_work(c)
    });
    // Work that cannot go on now (offline, no relay) does not make the caller spin.
    if stuck && more {
        std::thread::sleep(IDLE);
    }
}

// ---- the reader ------------------------------------------------------------------------------

/// A `ParcelReader`: the file of an attachment that is here.
pub struct Reader {
    f: Mutex<Option<(std::fs::File, u64)>>,
    size: u64,
    view_only: bool,
    group: String,
}

impl Reader {
    fn read_at(&self, offset: Option<u64>, max: u32) -> Res<Vec<u8>> {
        let mut g = self.f.lock().unwrap_or_else(|e| e.into_inner());
        let Some((f, pos)) = g.as_mut() else { return safe_err("released") };
        let at = offset.unwrap_or(*pos);
        let n = (max.min(MAX_READ) as u64).min(self.size.saturating_sub(at)) as usize;
        let mut buf = vec![0u8; n];
        use std::os::unix::fs::FileExt;
        let mut got = 0;
        while got < n {
            match f.read_at(&mut buf[got..], at + got as u64) {
                Ok(0) => break,
                Ok(k) => got += k,
                Err(e) if e.kind() == std::io::ErrorKind::Interrupted => {}
                Err(_) => return safe_err("read_failed"),
            }
        }
        buf.truncate(got);
        if offset.is_none() {
            *pos = at + got as u64;
        }
        Ok(buf)
    }
}

/// A reader over attachment `id` of the dialog named by `compose` (its peer at `slot`).
pub fn open_reader(c: &mut Core, compose: &str, slot: u8, id: &[u8]) -> Res<u64> {
    dialogs::ensure(c);
    let no = || safe_err("attachment_unavailable");
    let Some(d) = compose.strip_prefix("compose-v1-").and_then(|k| c.dlg.map.get(k)) else { return no() };
    let Some(g) = c.g.find(&d.group).map(|i| &c.g.s.groups[i]) else { return no() };
    if !d.channel && g.member(slot).is_none_or(|m| m.device != d.peer_of(&c.g.device)) {
        return no();
    }
    let Some((e, a)) = d.entries.iter().find_map(|e| e.atts.iter().find(|a| a.id.0 == id).map(|a| (e, a))) else { return no() };
    let here = if e.from_self { a.source.is_empty() && a.state != BridgeTransferState::FAILED } else { a.state == BridgeTransferState::READY };
    let Some(f) = file_of(c, id).filter(|_| here).and_then(|p| std::fs::File::open(p).ok()) else { return no() };
    let size = f.metadata().map(|m| m.len()).unwrap_or(0);
    let r = Reader { f: Mutex::new(Some((f, 0))), size, view_only: a.view_only && !e.from_self, group: d.group.clone() };
    Ok(new_handle(r))
}

pub mod parcelreader {
    use super::*;
    use crate::abi::*;
    object! { "parcelreader", Reader, ctors {} methods {
        fn group_id(o) -> RustBuffer { Ok(wstr(&o.group)) }
        fn read(o, maximum: u32) -> RustBuffer { Ok(enc(&Bytes(o.read_at(None, maximum)?))) }
        fn read_at(o, offset: u64, maximum: u32) -> RustBuffer { Ok(enc(&Bytes(o.read_at(Some(offset), maximum)?))) }
        fn release(o) { Ok(drop(o.f.lock().unwrap_or_else(|e| e.into_inner()).take())) }
        fn size(o) -> u64 { Ok(o.size) }
        fn view_only(o) -> i8 { Ok(o.view_only as i8) }
    } }
}

#[cfg(test)]
#[path = "../tests/parcels.rs"]
mod tests;
