//! Dialogs: one-to-one chats between two members of a group, and a channel's feed (the owner
//! posts, the followers read). Each dialog is kept under the data folder (`dialogs/<key>.bin`,
//! the crate's own wire format); what travels between devices is a `DMsg` inside `Msg::Dialog`
//! through the relay mailboxes (sync.rs). The open dialog is the active group's dialog with
//! `appState.dialogPeerSlot`; its messages are the stored entries merged with the call lines
//! (call.rs), oldest first, and every index an action names is a position in that list.
//! Attachments travel as parcels (parcels.rs); priority composing is in priority.rs.

use crate::bridge::{write_atomic, Core};
use crate::groups::now;
use crate::sync::{self, Msg};
use crate::types::*;
use crate::wire::{data_enum, from_slice, record, to_vec, Bytes};
use std::collections::{HashMap, HashSet};
use std::path::PathBuf;

/// The longest text, in UTF-8 bytes ("chat.size_exceeded"; ChatScreen's `onDraftChanged`).
pub const MAX_TEXT_BYTES: usize = 24_000;
/// The most files one send carries ("chat.attachment_limit").
pub const MAX_FILES: usize = 10;
/// The longest vanish timer: a week.
const MAX_VANISH_SECS: u32 = 7 * 86_400;
const DIR: &str = "dialogs";
const META_FILE: &str = "meta.bin";
const MAGIC: &[u8] = b"SXM1";

record! {
    // One attachment of a message. `source` is the file a sent attachment is still copied from
    // (PREPARING); `wait` marks a download waiting for the sender to upload again; `ask` the
    // devices to tell once a new upload is committed.
    Att { id: Bytes, name: String, mime: String, size: u64, kind: u8, view_only: bool, state: BridgeTransferState,
        parts: u64, done: u64, source: String, wait: bool, ask: Vec<String> }
    // One message, a vanish notice (`notice`) included. `slot` is the sender's slot; `awaiting`
    // the recipients' slots of a sent priority message that have not acknowledged it; `batch`
    // ties the copies of one priority send together; `posted` tells that the message went to
    // the outbox.
    Entry { id: Bytes, from_self: bool, slot: u8, text: String, sent_at: u64, delivery: BridgeDeliveryState,
        read: bool, priority: bool, acked: bool, acked_at: u64, awaiting: Vec<u8>, expires_at: u64,
        notice: Option<u32>, batch: u64, posted: bool, atts: Vec<Att> }
    Dialog { group: String, lo: String, hi: String, channel: bool, vanish: u32, draft: Option<String>,
        entries: Vec<Entry>, revision: u64, confirmed: u64, hidden_calls: Vec<u64> }
    // What outlives a restart besides the dialogs: the arrival counters, the revision counter,
    // the priority compose and the dialogs that ended and are not confirmed yet.
    Meta { arrived_regular: u64, arrived_priority: u64, revision: u64, prio_draft: Option<String>,
        prio_files: Vec<BridgeOutgoingAttachment>, gone: Vec<BridgeDialogChange> }
    AttDesc { id: Bytes, name: String, mime: String, size: u64, kind: u8, view_only: bool, parts: u64 }
}

data_enum! {
    // The dialog traffic between two devices (inside `Msg::Dialog`).
    DMsg {
        1 Text { id: Bytes, sent_at: u64, text: String, priority: bool, vanish: u32, atts: Vec<AttDesc> }
        2 Delivered { ids: Vec<Bytes> }
        3 Read { ids: Vec<Bytes> }
        4 Ack { id: Bytes, at: u64 }
        5 Edit { id: Bytes, text: Option<String>, att: Option<u32>, name: Option<String> }
        6 Delete { ids: Vec<Bytes> }
        7 Vanish { id: Bytes, secs: u32, at: u64 }
        8 AttAgain { id: Bytes }
        9 AttReady { msg: Bytes, att: AttDesc }
        10 AttGone { id: Bytes }
    }
}

#[derive(Default)]
pub struct Dialogs {
    loaded: bool,
    /// By dialog key (64 hex digits).
    pub map: HashMap<String, Dialog>,
    pub meta: Meta,
    /// The chosen priority recipients per group id.
    pub selected: HashMap<String, Vec<u8>>,
    live: Vec<String>,
    /// Set while `wake_receiver` runs its steps outside the lock.
    pub busy: bool,
}

pub fn hex(b: &[u8]) -> String {
    b.iter().map(|x| format!("{x:02x}")).collect()
}

pub fn new_id() -> Bytes {
    Bytes(crate::door::fresh_salt(b"msg").to_vec())
}

fn txn_of(id: &[u8]) -> u64 {
    id.get(..8).and_then(|b| b.try_into().ok()).map(u64::from_be_bytes).unwrap_or(0)
}

/// The key of the dialog between devices `a` and `b` in `group` (a channel: the owner twice).
pub fn dialog_key(group: &str, a: &str, b: &str) -> String {
    let (lo, hi) = if a <= b { (a, b) } else { (b, a) };
    hex(&crate::door::sha256(&[b"solsalix-dialog\0", group.as_bytes(), b"\0", lo.as_bytes(), b"\0", hi.as_bytes()]))
}

pub fn compose_key(key: &str) -> String {
    format!("compose-v1-{key}")
}

impl Dialog {
    pub fn address(&self) -> BridgeDialogAddress {
        BridgeDialogAddress { group_id: self.group.clone(), peer_lo: self.lo.clone(), peer_hi: self.hi.clone() }
    }
    /// The other device of a one-to-one dialog.
    pub fn peer_of<'a>(&'a self, me: &str) -> &'a str {
        if self.lo == me { &self.hi } else { &self.lo }
    }
    pub fn entry(&self, id: &[u8]) -> Option<usize> {
        self.entries.iter().position(|e| e.id.0 == id)
    }
}

fn dir(c: &Core) -> Option<PathBuf> {
    c.g.dir.as_ref().map(|d| d.join(DIR))
}

/// Loads the dialogs once, from the data folder the groups live in.
pub fn ensure(c: &mut Core) {
    if c.dlg.loaded {
        return;
    }
    c.dlg.loaded = true;
    let Some(d) = dir(c) else { return };
    let _ = std::fs::create_dir_all(&d);
    if let Some(m) = std::fs::read(d.join(META_FILE)).ok().and_then(|b| b.strip_prefix(MAGIC).and_then(from_slice)) {
        c.dlg.meta = m;
    }
    for f in std::fs::read_dir(&d).into_iter().flatten().flatten() {
        let name = f.file_name().to_string_lossy().into_owned();
        let Some(key) = name.strip_suffix(".bin").filter(|k| k.len() == 64) else { continue };
        if let Some(dl) = std::fs::read(f.path()).ok().and_then(|b| b.strip_prefix(MAGIC).and_then(from_slice::<Dialog>)) {
            c.dlg.map.insert(key.to_string(), dl);
        }
    }
}

pub fn save_meta(c: &Core) {
    if let Some(d) = dir(c) {
        let _ = write_atomic(&d.join(META_FILE), &[MAGIC, &to_vec(&c.dlg.meta)[..]].concat());
    }
}

pub fn save(c: &Core, key: &str) {
    let (Some(d), Some(dl)) = (dir(c), c.dlg.map.get(key)) else { return };
    let _ = write_atomic(&d.join(format!("{key}.bin")), &[MAGIC, &to_vec(dl)[..]].concat());
}

/// A visible change of dialog `key`: a fresh revision, the waiters woken, and (with `persist`)
/// the dialog written.
pub fn touch(c: &mut Core, key: &str, persist: bool) {
    // From 2 on: 1 stands for a dialog that never changed.
    c.dlg.meta.revision = c.dlg.meta.revision.max(1) + 1;
    let r = c.dlg.meta.revision;
    if let Some(d) = c.dlg.map.get_mut(key) {
        d.revision = r;
    }
    c.g.changed += 1;
    if persist {
        save(c, key);
        save_meta(c);
    }
}

/// The dialog of group `gi` with the member at `slot` (a channel's feed for any slot), made when
/// missing. None when there is no such member.
pub fn dialog_of(c: &mut Core, gi: usize, slot: u8) -> Option<String> {
    let g = c.g.s.groups.get(gi)?;
    let (a, b) = if g.channel {
        (g.owner_device.clone(), g.owner_device.clone())
    } else {
        let m = g.member(slot).filter(|_| slot != g.my_slot)?;
        (c.g.device.clone(), m.device.clone())
    };
    let key = dialog_key(&g.id, &a, &b);
    if !c.dlg.map.contains_key(&key) {
        let (lo, hi) = if a <= b { (a, b) } else { (b, a) };
        let d = Dialog { group: g.id.clone(), lo, hi, channel: g.channel, ..Default::default() };
        c.dlg.map.insert(key.clone(), d);
    }
    Some(key)
}

/// The open dialog: the active group's dialog with `dialogPeerSlot` on a chat screen.
pub fn open_key(c: &mut Core) -> Option<String> {
    if !matches!(c.st.screen, BridgeScreen::CHAT | BridgeScreen::CHANNEL_CHAT) {
        return None;
    }
    let slot = c.st.dialog_peer_slot?;
    let gi = c.g.active_index()?;
    dialog_of(c, gi, slot)
}

/// The devices a message of dialog `key` goes to: the peer, or a channel's followers (from the
/// owner) or its owner (from a follower).
pub fn targets(c: &Core, key: &str) -> Vec<String> {
    let Some(d) = c.dlg.map.get(key) else { return vec![] };
    let Some(g) = c.g.find(&d.group).map(|i| &c.g.s.groups[i]) else { return vec![] };
    let me = &c.g.device;
    if d.channel {
        return if g.owner { g.peers() } else { vec![g.owner_device.clone()] };
    }
    let peer = d.peer_of(me);
    g.members.iter().filter(|m| m.device == peer).map(|m| m.device.clone()).collect()
}

pub fn post(c: &mut Core, key: &str, to: &[String], m: &DMsg) {
    let Some(group) = c.dlg.map.get(key).map(|d| d.group.clone()) else { return };
    let body = Bytes(to_vec(m));
    for dev in to {
        sync::send(c, dev, Msg::Dialog { group: group.clone(), body: body.clone() });
    }
}

fn slot_of(c: &Core, group: &str, device: &str) -> u8 {
    c.g.find(group).and_then(|i| c.g.s.groups[i].members.iter().find(|m| m.device == device)).map(|m| m.slot).unwrap_or(0)
}

fn my_slot(c: &Core, group: &str) -> u8 {
    c.g.find(group).map(|i| c.g.s.groups[i].my_slot).unwrap_or(0)
}

pub fn desc(a: &Att) -> AttDesc {
    AttDesc { id: a.id.clone(), name: a.name.clone(), mime: a.mime.clone(), size: a.size, kind: a.kind, view_only: a.view_only, parts: a.parts }
}

/// Posts a sent message once its attachments are all settled: the committed ones go with it,
/// a cancelled or failed one stays behind. A message left with nothing is not posted.
pub fn post_entry(c: &mut Core, key: &str, ei: usize) {
    let Some(e) = c.dlg.map.get(key).and_then(|d| d.entries.get(ei)) else { return };
    use BridgeTransferState as T;
    if e.posted || e.atts.iter().any(|a| matches!(a.state, T::PREPARING | T::UPLOADING)) {
        return;
    }
    let atts: Vec<AttDesc> = e.atts.iter().filter(|a| a.state == T::COMMITTED).map(desc).collect();
    let vanish = if e.expires_at > 0 { (e.expires_at - e.sent_at) as u32 } else { 0 };
    let nothing = e.text.is_empty() && atts.is_empty();
    let m = DMsg::Text { id: e.id.clone(), sent_at: e.sent_at, text: e.text.clone(), priority: e.priority, vanish, atts };
    let to = targets(c, key);
    let e = &mut c.dlg.map.get_mut(key).unwrap().entries[ei];
    if nothing || to.is_empty() {
        e.delivery = BridgeDeliveryState::FAILED;
        return;
    }
    e.posted = true;
    for a in &mut e.atts {
        a.ask.clear();
    }
    post(c, key, &to, &m);
}

/// Adds a sent message to dialog `key` and posts it (at once, or after its uploads).
pub fn add_sent(c: &mut Core, key: &str, text: String, priority: bool, atts: Vec<Att>, batch: u64) -> Option<usize> {
    let to = targets(c, key);
    let d = c.dlg.map.get(key)?;
    let me = my_slot(c, &d.group);
    let awaiting = if priority { to.iter().map(|t| slot_of(c, &d.group, t)).collect() } else { vec![] };
    let t = now();
    let e = Entry { id: new_id(), from_self: true, slot: me, text, sent_at: t, read: false, priority, awaiting, batch,
        expires_at: if d.vanish > 0 { t + d.vanish as u64 } else { 0 }, atts, ..Default::default() };
    let d = c.dlg.map.get_mut(key)?;
    d.entries.push(e);
    let ei = d.entries.len() - 1;
    post_entry(c, key, ei);
    touch(c, key, true);
    Some(ei)
}

// ---- receiving -----------------------------------------------------------------------------------

fn att_of(d: &AttDesc) -> Att {
    Att { id: d.id.clone(), name: d.name.clone(), mime: d.mime.clone(), size: d.size, kind: d.kind, view_only: d.view_only,
        state: BridgeTransferState::ANNOUNCED, parts: d.parts, ..Default::default() }
}

/// What arrived from `from` about `group`.
pub fn apply(c: &mut Core, from: &str, group: &str, body: &[u8]) {
    ensure(c);
    let Some(m) = from_slice::<DMsg>(body) else { return };
    let Some(gi) = c.g.find(group) else { return };
    let g = &c.g.s.groups[gi];
    let Some(sender) = g.members.iter().find(|m| m.device == from && m.device != c.g.device).cloned() else { return };
    // A follower hears only the owner; the owner hears only receipts from the followers.
    let follower_to_owner = g.channel && g.owner;
    if g.channel && !g.owner && from != g.owner_device {
        return;
    }
    if follower_to_owner && !matches!(m, DMsg::Delivered { .. } | DMsg::Read { .. } | DMsg::Ack { .. } | DMsg::AttAgain { .. }) {
        return;
    }
    let Some(key) = dialog_of(c, gi, sender.slot) else { return };
    let d = c.dlg.map.get_mut(&key).unwrap();
    let mut persist = true;
    match m {
        DMsg::Text { id, sent_at, text, priority, vanish, atts } => {
            if d.entry(&id.0).is_none() {
                let e = Entry { id: id.clone(), slot: sender.slot, text: text.chars().take(MAX_TEXT_BYTES).collect(), sent_at,
                    delivery: BridgeDeliveryState::RECEIVED, priority, expires_at: if vanish > 0 { sent_at + vanish.min(MAX_VANISH_SECS) as u64 } else { 0 },
                    atts: atts.iter().take(MAX_FILES).map(att_of).collect(), posted: true, ..Default::default() };
                d.entries.push(e);
                // A muted peer or channel arrives silently.
                let t = now();
                let on = |b: bool| b && (sender.block_until == 0 || sender.block_until > t);
                let muted = if priority { on(sender.block_priority) } else { on(sender.block_plain) || c.g.s.groups[gi].muted_until > t };
                if !muted {
                    let n = if priority { &mut c.dlg.meta.arrived_priority } else { &mut c.dlg.meta.arrived_regular };
                    *n += 1;
                }
            }
            post(c, &key, &[from.to_string()], &DMsg::Delivered { ids: vec![id] });
        }
        DMsg::Delivered { ids } => {
            for e in d.entries.iter_mut().filter(|e| e.from_self && ids.contains(&e.id)) {
                e.delivery = BridgeDeliveryState::RECEIVED;
            }
        }
        DMsg::Read { ids } => {
            for e in d.entries.iter_mut().filter(|e| e.from_self && ids.contains(&e.id)) {
                (e.delivery, e.read) = (BridgeDeliveryState::RECEIVED, true);
            }
        }
        DMsg::Ack { id, at } => {
            if let Some(e) = d.entries.iter_mut().find(|e| e.from_self && e.priority && e.id == id) {
                if !e.acked {
                    (e.acked, e.acked_at) = (true, at);
                }
                e.awaiting.retain(|&s| s != sender.slot);
                (e.delivery, e.read) = (BridgeDeliveryState::RECEIVED, true);
            }
        }
        DMsg::Edit { id, text, att, name } => {
            let Some(e) = d.entries.iter_mut().find(|e| !e.from_self && e.id == id) else { return };
            if let Some(t) = text.filter(|t| !t.trim().is_empty() && t.len() <= MAX_TEXT_BYTES) {
                e.text = t;
            }
            if let (Some(i), Some(n)) = (att, name.filter(|n| !n.trim().is_empty())) {
                if let Some(a) = e.atts.get_mut(i as usize) {
                    a.name = n.trim().to_string();
                }
            }
        }
        DMsg::Delete { ids } => {
            let gone: Vec<Bytes> = d.entries.iter().filter(|e| ids.contains(&e.id)).flat_map(|e| e.atts.iter().map(|a| a.id.clone())).collect();
            d.entries.retain(|e| !ids.contains(&e.id));
            crate::parcels::forget(c, &gone);
            c.st.chat_selection.clear();
            c.st.chat_expanded.clear();
        }
        DMsg::Vanish { id, secs, at } => {
            d.vanish = secs.min(MAX_VANISH_SECS);
            if d.entry(&id.0).is_none() {
                d.entries.push(Entry { id, slot: sender.slot, sent_at: at, delivery: BridgeDeliveryState::RECEIVED, read: true,
                    notice: Some(d.vanish), posted: true, ..Default::default() });
            }
        }
        DMsg::AttAgain { id } => {
            let local = crate::parcels::file_of(c, &id.0).is_some_and(|f| f.is_file());
            let d = c.dlg.map.get_mut(&key).unwrap();
            let found = d.entries.iter_mut().filter(|e| e.from_self).flat_map(|e| e.atts.iter_mut()).find(|a| a.id == id);
            match found {
                Some(a) if local => {
                    if !a.ask.iter().any(|x| x == from) {
                        a.ask.push(from.to_string());
                    }
                    if !matches!(a.state, BridgeTransferState::UPLOADING | BridgeTransferState::PREPARING) {
                        (a.state, a.done) = (BridgeTransferState::UPLOADING, 0);
                    }
                }
                _ => post(c, &key, &[from.to_string()], &DMsg::AttGone { id }),
            }
        }
        DMsg::AttReady { msg, att } => {
            let Some(e) = d.entries.iter_mut().find(|e| !e.from_self && e.id == msg) else { return };
            match e.atts.iter().position(|a| a.id == att.id) {
                Some(i) => {
                    let a = &mut e.atts[i];
                    (a.state, a.done, a.parts, a.size, a.wait) = (BridgeTransferState::ANNOUNCED, 0, att.parts, att.size, false);
                }
                None if e.atts.len() < MAX_FILES => e.atts.push(att_of(&att)),
                None => {}
            }
        }
        DMsg::AttGone { id } => {
            let found = d.entries.iter_mut().filter(|e| !e.from_self).flat_map(|e| e.atts.iter_mut()).find(|a| a.id == id);
            if let Some(a) = found {
                (a.state, a.wait) = (BridgeTransferState::UNAVAILABLE, false);
            } else {
                persist = false;
            }
        }
    }
    touch(c, &key, persist);
}

// ---- the open dialog's messages ----------------------------------------------------------------

pub enum Item {
    E(usize),
    C(u64),
}

fn call_key(m: &BridgeDialogMessage) -> u64 {
    m.call.as_ref().map(|l| l.started_at_unix.wrapping_mul(2) + l.outgoing as u64).unwrap_or(0)
}

pub fn message(e: &Entry) -> BridgeDialogMessage {
    BridgeDialogMessage {
        from_self: e.from_self, text: e.text.clone(), sent_at_unix: e.sent_at, is_read: e.read, delivery: e.delivery,
        is_priority: e.priority, acknowledged: e.acked, acknowledged_at_unix: e.acked_at,
        editable: e.from_self && e.notice.is_none() && (!e.text.is_empty() || !e.atts.is_empty()),
        call: None, vanish_notice_secs: e.notice, client_txn_id: txn_of(&e.id.0),
        attachments: e.atts.iter().map(|a| BridgeAttachment {
            attachment_id: a.id.clone(), kind: a.kind, size: a.size, mime: a.mime.clone(), filename: a.name.clone(),
            blurhash: None, transfer: a.state, parts_total: a.parts, parts_done: a.done, view_only: a.view_only,
        }).collect(),
    }
}

/// The messages of dialog `key`, oldest first: the live entries and the call lines not hidden.
pub fn items(c: &mut Core, key: &str) -> Vec<(Item, BridgeDialogMessage)> {
    let Some(d) = c.dlg.map.get(key) else { return vec![] };
    let t = now();
    let mut v: Vec<(u64, Item, BridgeDialogMessage)> = d.entries.iter().enumerate()
        .filter(|(_, e)| e.expires_at == 0 || e.expires_at > t)
        .map(|(i, e)| (e.sent_at, Item::E(i), message(e))).collect();
    if !d.channel {
        let (group, peer, hidden) = (d.group.clone(), d.peer_of(&c.g.device).to_string(), d.hidden_calls.clone());
        for m in crate::call::dialog_messages(c, &group, &peer) {
            let k = call_key(&m);
            if !hidden.contains(&k) {
                v.push((m.sent_at_unix, Item::C(k), m));
            }
        }
    }
    v.sort_by_key(|x| x.0);
    v.into_iter().map(|(_, i, m)| (i, m)).collect()
}

/// The revision the app sees of dialog `key`: its own, raised by the call lines written into it.
fn rev_of(c: &mut Core, key: &str) -> u64 {
    let Some(d) = c.dlg.map.get(key) else { return 0 };
    let (r, channel, group, peer) = (d.revision.max(1), d.channel, d.group.clone(), d.peer_of(&c.g.device).to_string());
    let calls = if channel { 0 } else { crate::call::dialog_messages(c, &group, &peer).len() as u64 };
    r + (calls << 40)
}

pub fn revision(c: &mut Core) -> u64 {
    ensure(c);
    open_key(c).map(|k| rev_of(c, &k)).unwrap_or(0)
}

pub fn snapshot(c: &mut Core) -> Option<BridgeDialogSnapshot> {
    ensure(c);
    let key = open_key(c)?;
    let messages = items(c, &key).into_iter().map(|(_, m)| m).collect();
    let revision = rev_of(c, &key);
    Some(BridgeDialogSnapshot { address: c.dlg.map.get(&key)?.address(), messages, revision })
}

/// The newest `limit` messages (all for 0) and the index of the first of them.
pub fn window(c: &mut Core, limit: u32) -> BridgeDialogWindow {
    ensure(c);
    let Some(key) = open_key(c) else { return BridgeDialogWindow::default() };
    let all: Vec<BridgeDialogMessage> = items(c, &key).into_iter().map(|(_, m)| m).collect();
    let first = if limit == 0 { 0 } else { all.len().saturating_sub(limit as usize) };
    let revision = rev_of(c, &key);
    BridgeDialogWindow { first_index: first as u32, revision, messages: all[first..].to_vec() }
}

pub fn pending_changes(c: &mut Core) -> Vec<BridgeDialogChange> {
    ensure(c);
    let mut v: Vec<BridgeDialogChange> = c.dlg.map.values().filter(|d| d.revision > d.confirmed)
        .map(|d| BridgeDialogChange { address: d.address(), revision: d.revision, terminal: false }).collect();
    v.extend(c.dlg.meta.gone.iter().cloned());
    v.sort_by_key(|x| x.revision);
    v
}

/// Confirms that the app has taken revision `revision` of a dialog; true when it was pending.
pub fn confirm(c: &mut Core, a: &BridgeDialogAddress, revision: u64) -> bool {
    ensure(c);
    let key = dialog_key(&a.group_id, &a.peer_lo, &a.peer_hi);
    if let Some(d) = c.dlg.map.get_mut(&key) {
        if revision > d.revision || revision <= d.confirmed {
            return false;
        }
        d.confirmed = revision;
        save(c, &key);
        return true;
    }
    let n = c.dlg.meta.gone.len();
    c.dlg.meta.gone.retain(|g| !(g.address == *a && g.revision <= revision));
    let done = c.dlg.meta.gone.len() != n;
    if done {
        save_meta(c);
    }
    done
}

// ---- actions ----------------------------------------------------------------------------------

fn text_ok(t: &str) -> bool {
    !t.trim().is_empty() && t.len() <= MAX_TEXT_BYTES
}

/// Opens the dialog with `slot` of the active group on the current screen.
fn open(c: &mut Core, slot: u8) {
    let Some(gi) = c.g.active_index() else { return };
    let Some(key) = dialog_of(c, gi, slot) else { return };
    let g = &c.g.s.groups[gi];
    let name = if g.channel { Some(g.name.clone()) } else { g.member(slot).and_then(|m| m.nickname.clone()) };
    let d = &c.dlg.map[&key];
    let st = &mut c.st;
    st.dialog_peer_slot = Some(slot);
    st.dialog_peer_name = name;
    st.dialog_draft = d.draft.clone();
    st.dialog_compose_key = Some(compose_key(&key));
    st.dialog_vanish_secs = d.vanish;
    st.chat_expanded.clear();
    st.chat_selection.clear();
    st.chat_selection_confirming = false;
}

/// The dialog an action names by peer slot: the active group's, a channel's feed for any slot.
fn dialog_for_peer(c: &mut Core, slot: u8) -> Option<String> {
    let gi = c.g.active_index()?;
    dialog_of(c, gi, slot)
}

/// Sends `text` into dialog `key`; false when it is refused (empty, too long, paused, not
/// allowed here).
pub fn send_text(c: &mut Core, key: &str, text: String, priority: bool) -> bool {
    if !text_ok(&text) || !may_send(c, key, priority) {
        return false;
    }
    add_sent(c, key, text, priority, vec![], 0);
    sync::flush(c);
    true
}

/// A follower does not post in a channel; a restriction the owner set pauses sending (to the owner
/// alone when it is "only for me").
pub fn may_send(c: &Core, key: &str, priority: bool) -> bool {
    let Some(d) = c.dlg.map.get(key) else { return false };
    let Some(g) = c.g.find(&d.group).map(|i| &c.g.s.groups[i]) else { return false };
    if d.channel && !g.owner {
        return false;
    }
    let t = now();
    let paused = g.restricts(Some(d.peer_of(&c.g.device))) && g.restrict_until > t && if priority { g.restrict_priority } else { g.restrict_plain };
    !paused
}

fn selected_entries(c: &mut Core, key: &str) -> (Vec<usize>, Vec<u64>) {
    let sel: HashSet<u32> = c.st.chat_selection.iter().copied().collect();
    let (mut es, mut calls) = (vec![], vec![]);
    for (i, (it, _)) in items(c, key).into_iter().enumerate() {
        if sel.contains(&(i as u32)) {
            match it {
                Item::E(e) => es.push(e),
                Item::C(k) => calls.push(k),
            }
        }
    }
    (es, calls)
}

/// Removes entries `es` (and hides call lines `calls`) of dialog `key` here; `both` asks the
/// peer to remove them too.
fn delete(c: &mut Core, key: &str, es: Vec<usize>, calls: Vec<u64>, both: bool) {
    let Some(d) = c.dlg.map.get_mut(key) else { return };
    let ids: Vec<Bytes> = es.iter().filter_map(|&i| d.entries.get(i)).map(|e| e.id.clone()).collect();
    let gone: Vec<Bytes> = es.iter().filter_map(|&i| d.entries.get(i)).flat_map(|e| e.atts.iter().map(|a| a.id.clone())).collect();
    d.entries.retain(|e| !ids.contains(&e.id));
    d.hidden_calls.extend(calls);
    let owner_side = !d.channel || c.g.find(&d.group).is_some_and(|i| c.g.s.groups[i].owner);
    crate::parcels::forget(c, &gone);
    if both && owner_side && !ids.is_empty() {
        let to = targets(c, key);
        post(c, key, &to, &DMsg::Delete { ids });
        sync::flush(c);
    }
    let st = &mut c.st;
    st.chat_selection.clear();
    st.chat_expanded.clear();
    st.chat_selection_confirming = false;
    touch(c, key, true);
}

fn mark_read(c: &mut Core, key: &str, upto: Option<u64>) {
    let Some(d) = c.dlg.map.get_mut(key) else { return };
    let mut ids = vec![];
    for e in d.entries.iter_mut().filter(|e| !e.from_self && !e.read && upto.is_none_or(|u| e.sent_at <= u)) {
        e.read = true;
        ids.push(e.id.clone());
    }
    if ids.is_empty() {
        return;
    }
    let to = targets(c, key);
    let peer_only: Vec<String> = if c.dlg.map[key].channel { to.into_iter().take(1).collect() } else { to };
    post(c, key, &peer_only, &DMsg::Read { ids });
    sync::flush(c);
    touch(c, key, true);
}

pub fn acknowledge(c: &mut Core, index: u32) {
    let Some(key) = open_key(c) else { return };
    let Some((Item::E(ei), _)) = items(c, &key).into_iter().nth(index as usize) else { return };
    let d = c.dlg.map.get_mut(&key).unwrap();
    let e = &mut d.entries[ei];
    if e.from_self || !e.priority || e.acked {
        return;
    }
    let at = now();
    (e.acked, e.acked_at, e.read) = (true, at, true);
    let (id, from) = (e.id.clone(), e.slot);
    let to: Vec<String> = c.g.find(&d.group).and_then(|i| c.g.s.groups[i].member(from)).map(|m| m.device.clone()).into_iter().collect();
    post(c, &key, &to, &DMsg::Ack { id, at });
    sync::flush(c);
    touch(c, &key, true);
}

fn edit(c: &mut Core, index: u32, text: Option<String>, att: Option<u32>, name: Option<String>, txn: Option<u64>) {
    let Some(key) = open_key(c) else { return };
    let Some((Item::E(ei), m)) = items(c, &key).into_iter().nth(index as usize) else { return };
    if !m.editable || txn.is_some_and(|t| t != m.client_txn_id) {
        return;
    }
    let text = text.filter(|t| text_ok(t));
    let name = name.map(|n| n.trim().to_string()).filter(|n| !n.is_empty() && att.is_some());
    if text.is_none() && name.is_none() {
        return;
    }
    let e = &mut c.dlg.map.get_mut(&key).unwrap().entries[ei];
    if let Some(t) = &text {
        e.text = t.clone();
    }
    if let (Some(i), Some(n)) = (att, &name) {
        match e.atts.get_mut(i as usize) {
            Some(a) => a.name = n.clone(),
            None => return,
        }
    }
    let (id, posted) = (e.id.clone(), e.posted);
    if posted {
        let to = targets(c, &key);
        post(c, &key, &to, &DMsg::Edit { id, text, att, name });
        sync::flush(c);
    }
    touch(c, &key, true);
}

fn set_vanish(c: &mut Core, secs: u32) {
    let Some(key) = open_key(c) else { return };
    let secs = secs.min(MAX_VANISH_SECS);
    if c.dlg.map[&key].vanish == secs || !may_send(c, &key, false) {
        return;
    }
    let (id, at) = (new_id(), now());
    let me = my_slot(c, &c.dlg.map[&key].group);
    let d = c.dlg.map.get_mut(&key).unwrap();
    d.vanish = secs;
    d.entries.push(Entry { id: id.clone(), from_self: true, slot: me, sent_at: at, delivery: BridgeDeliveryState::SENT, read: true,
        notice: Some(secs), posted: true, ..Default::default() });
    c.st.dialog_vanish_secs = secs;
    let to = targets(c, &key);
    post(c, &key, &to, &DMsg::Vanish { id, secs, at });
    sync::flush(c);
    touch(c, &key, true);
}

fn toggle(v: &mut Vec<u32>, i: u32) {
    match v.iter().position(|&x| x == i) {
        Some(p) => drop(v.remove(p)),
        None => {
            v.push(i);
            v.sort_unstable();
        }
    }
}

/// The dialog actions; returns the action back when it is not one of them.
pub fn dispatch(c: &mut Core, a: BridgeAction) -> Option<BridgeAction> {
    use BridgeAction as A;
    ensure(c);
    let a = crate::priority::dispatch(c, a)?;
    let a = crate::parcels::dispatch(c, a)?;
    match a {
        A::TapParticipant { slot_index } => {
            let Some(g) = c.g.active_group() else { return None };
            if g.channel || slot_index == g.my_slot || g.member(slot_index).is_none() {
                return None;
            }
            open(c, slot_index);
            let st = &mut c.st;
            (st.screen, st.overlay, st.previous_overlay, st.menu_open, st.last_error) = (BridgeScreen::CHAT, BridgeOverlay::NONE, None, false, None);
        }
        A::SendMessage { peer_slot_index, text } => {
            if let Some(key) = dialog_for_peer(c, peer_slot_index) {
                send_text(c, &key, text, false);
            }
        }
        A::SendChannelPriority { text } => {
            if let Some(key) = open_key(c) {
                send_text(c, &key, text, true);
            }
        }
        A::EditOwnMessage { message_index, text, attachment_index, name, message_txn } => {
            edit(c, message_index, text, attachment_index, name, message_txn)
        }
        A::MarkDialogSeen { peer_slot_index, upto_sent_at } => {
            if let Some(key) = dialog_for_peer(c, peer_slot_index) {
                mark_read(c, &key, Some(upto_sent_at));
            }
        }
        A::MarkDialogRead { peer_slot_index } => {
            if let Some(key) = dialog_for_peer(c, peer_slot_index) {
                mark_read(c, &key, None);
            }
        }
        A::SetDialogDraft { text } => {
            let Some(key) = open_key(c).filter(|_| text.len() <= MAX_TEXT_BYTES) else { return None };
            let draft = Some(text).filter(|t| !t.is_empty());
            c.st.dialog_draft = draft.clone();
            if let Some(d) = c.dlg.map.get_mut(&key) {
                if d.draft != draft {
                    d.draft = draft;
                    save(c, &key);
                }
            }
        }
        A::SetDialogVanish { secs } => set_vanish(c, secs),
        A::ToggleChatMessageExpanded { index } => {
            if open_key(c).is_some() {
                toggle(&mut c.st.chat_expanded, index);
            }
        }
        A::ToggleChatMessageSelected { index } => {
            let Some(key) = open_key(c) else { return None };
            if (index as usize) < items(c, &key).len() {
                toggle(&mut c.st.chat_selection, index);
                c.st.chat_selection_confirming &= !c.st.chat_selection.is_empty();
            }
        }
        A::CancelChatSelection {} => {
            c.st.chat_selection.clear();
            c.st.chat_selection_confirming = false;
        }
        A::RequestDeleteChatSelection {} => c.st.chat_selection_confirming = !c.st.chat_selection.is_empty(),
        A::ConfirmDeleteChatSelection {} | A::ConfirmDeleteChatSelectionForBoth {} => {
            let both = matches!(a, A::ConfirmDeleteChatSelectionForBoth {});
            let Some(key) = open_key(c) else { return None };
            let (es, calls) = selected_entries(c, &key);
            delete(c, &key, es, calls, both);
        }
        A::ConfirmDeleteAllChatMessages {} => {
            let Some(key) = open_key(c) else { return None };
            let (mut es, mut calls) = (vec![], vec![]);
            for (it, _) in items(c, &key) {
                match it {
                    Item::E(e) => es.push(e),
                    Item::C(k) => calls.push(k),
                }
            }
            delete(c, &key, es, calls, false);
        }
        A::AcknowledgePriority { message_index } => acknowledge(c, message_index),
        a => return Some(a),
    }
    None
}

// ---- appState and the model's upkeep ----------------------------------------------------------

/// The keys of every dialog that can exist now: each peer of each group, each channel's feed.
fn live_keys(c: &Core) -> Vec<String> {
    let me = &c.g.device;
    let mut v = vec![];
    for g in &c.g.s.groups {
        if g.channel {
            v.push(dialog_key(&g.id, &g.owner_device, &g.owner_device));
        } else {
            v.extend(g.members.iter().filter(|m| m.slot != g.my_slot).map(|m| dialog_key(&g.id, me, &m.device)));
        }
    }
    v.sort();
    v.dedup();
    v
}

pub fn compose_keys(c: &mut Core) -> Vec<String> {
    ensure(c);
    live_keys(c).iter().map(|k| compose_key(k)).collect()
}

/// The outbox's dialog traffic: the ids of queued messages and re-announced attachments.
fn queued(c: &Core) -> HashSet<Vec<u8>> {
    let mut q = HashSet::new();
    for o in &c.g.s.outbox {
        let Some(sync::Envelope { msg: Msg::Dialog { body, .. }, .. }) = from_slice::<sync::Envelope>(&o.msg.0) else { continue };
        match from_slice::<DMsg>(&body.0) {
            Some(DMsg::Text { id, .. }) => drop(q.insert(id.0)),
            Some(DMsg::AttReady { att, .. }) => drop(q.insert(att.id.0)),
            _ => {}
        }
    }
    q
}

/// Ends the dialogs whose group or peer is gone, drops vanished messages and brings delivery
/// states in line with the outbox.
fn upkeep(c: &mut Core) {
    let live: HashSet<String> = live_keys(c).into_iter().collect();
    let dead: Vec<String> = c.dlg.map.keys().filter(|k| !live.contains(*k)).cloned().collect();
    for k in dead {
        let d = c.dlg.map.remove(&k).unwrap();
        let ids: Vec<Bytes> = d.entries.iter().flat_map(|e| e.atts.iter().map(|a| a.id.clone())).collect();
        crate::parcels::forget(c, &ids);
        if let Some(dir) = dir(c) {
            let _ = std::fs::remove_file(dir.join(format!("{k}.bin")));
        }
        if d.revision > 0 {
            c.dlg.meta.revision += 1;
            c.dlg.meta.gone.push(BridgeDialogChange { address: d.address(), revision: c.dlg.meta.revision, terminal: true });
        }
        c.g.changed += 1;
        save_meta(c);
    }
    let t = now();
    let expired: Vec<String> = c.dlg.map.iter()
        .filter(|(_, d)| d.entries.iter().any(|e| e.expires_at > 0 && e.expires_at <= t)).map(|(k, _)| k.clone()).collect();
    for k in expired {
        let d = c.dlg.map.get_mut(&k).unwrap();
        let ids: Vec<Bytes> = d.entries.iter().filter(|e| e.expires_at > 0 && e.expires_at <= t).flat_map(|e| e.atts.iter().map(|a| a.id.clone())).collect();
        d.entries.retain(|e| e.expires_at == 0 || e.expires_at > t);
        crate::parcels::forget(c, &ids);
        if open_key(c).as_deref() == Some(k.as_str()) {
            c.st.chat_selection.clear();
            c.st.chat_expanded.clear();
            c.st.chat_selection_confirming = false;
        }
        touch(c, &k, true);
    }
    // Delivery: what is still in the outbox waits (queued while offline); what left it is sent.
    use BridgeDeliveryState as D;
    let unsent = |e: &Entry| e.from_self && e.notice.is_none() && matches!(e.delivery, D::SENDING | D::PENDING);
    if !c.dlg.map.values().any(|d| d.entries.iter().any(|e| unsent(e) || e.atts.iter().any(|a| a.state == BridgeTransferState::COMMITTED))) {
        return;
    }
    let q = queued(c);
    let waiting = if c.st.connection == BridgeConnection::OFFLINE { D::PENDING } else { D::SENDING };
    let mut changed = vec![];
    for (k, d) in c.dlg.map.iter_mut() {
        let mut ch = false;
        for e in d.entries.iter_mut().filter(|e| e.from_self && e.notice.is_none()) {
            let inq = q.contains(&e.id.0);
            if matches!(e.delivery, D::SENDING | D::PENDING) {
                let next = if e.posted && !inq { D::SENT } else { waiting };
                ch |= next != e.delivery;
                e.delivery = next;
            }
            for a in e.atts.iter_mut().filter(|a| a.state == BridgeTransferState::COMMITTED && e.posted && a.ask.is_empty()) {
                if !inq && !q.contains(&a.id.0) {
                    a.state = BridgeTransferState::DESCRIPTOR_ACCEPTED_BY_RELAY;
                    ch = true;
                }
            }
        }
        if ch {
            changed.push(k.clone());
        }
    }
    for k in changed {
        touch(c, &k, true);
    }
}

/// Brings appState in line with the dialogs: the open dialog (a channel opens its feed), the
/// unread marks, signals and totals, the arrival counters, the compose keys and the priority
/// fields. Called after every action and poll (groups::refresh).
pub fn refresh(c: &mut Core) {
    ensure(c);
    upkeep(c);
    // A channel's screen shows its feed.
    if c.st.screen == BridgeScreen::CHANNEL_CHAT && c.st.dialog_peer_slot.is_none() {
        if let Some(g) = c.g.active_group().filter(|g| g.channel) {
            let owner_slot = g.members.iter().find(|m| m.device == g.owner_device).map(|m| m.slot).unwrap_or(1);
            open(c, owner_slot);
        }
    }
    // A chat whose peer left goes back to the feed.
    if c.st.screen == BridgeScreen::CHAT && open_key(c).is_none() {
        c.st.overlay = BridgeOverlay::NONE;
        c.st.previous_overlay = None;
        c.st.menu_open = false;
        c.dispatch_shell(BridgeAction::NavigateBack {});
    }
    let open = open_key(c);
    c.st.dialog_vanish_secs = open.as_ref().and_then(|k| c.dlg.map.get(k)).map(|d| d.vanish).unwrap_or(0);
    if let (Some(g), Some(slot)) = (c.g.active_group().filter(|g| !g.channel && open.is_some()), c.st.dialog_peer_slot) {
        c.st.dialog_peer_name = g.member(slot).and_then(|m| m.nickname.clone());
    }
    // Unread marks per entity, by list.
    let mut per_group: HashMap<&str, (bool, bool, u32, u32)> = HashMap::new();
    for d in c.dlg.map.values() {
        let r = per_group.entry(d.group.as_str()).or_default();
        for e in d.entries.iter().filter(|e| !e.from_self && e.notice.is_none()) {
            if e.priority && !e.acked {
                r.1 = true;
                r.3 += 1;
            } else if !e.read {
                r.0 = true;
                r.2 += 1;
            }
        }
    }
    let mut lists: [(Vec<bool>, Vec<bool>); 3] = Default::default();
    let (mut total_r, mut total_p) = (0u32, 0u32);
    for (li, l) in [BridgeEntityList::GROUPS, BridgeEntityList::MEMBERSHIP, BridgeEntityList::CHANNELS].into_iter().enumerate() {
        for i in c.g.in_list(l) {
            let (r, p, nr, np) = per_group.get(c.g.s.groups[i].id.as_str()).copied().unwrap_or_default();
            lists[li].0.push(r);
            lists[li].1.push(p);
            total_r += nr;
            total_p += np;
        }
    }
    let any = |v: &Vec<bool>| v.iter().any(|x| *x);
    let st = &mut c.st;
    let [(gr, gp), (mr, mp), (cr, cp)] = lists;
    (st.notify_groups_regular, st.notify_groups_priority) = (any(&gr), any(&gp));
    (st.notify_membership_regular, st.notify_membership_priority) = (any(&mr), any(&mp));
    (st.notify_channels_regular, st.notify_channels_priority) = (any(&cr), any(&cp));
    st.notify_global_regular = st.notify_groups_regular || st.notify_membership_regular || st.notify_channels_regular;
    st.notify_global_priority = st.notify_groups_priority || st.notify_membership_priority || st.notify_channels_priority;
    (st.groups_regular_unread, st.groups_priority_unread) = (gr, gp);
    (st.membership_regular_unread, st.membership_priority_unread) = (mr, mp);
    (st.channels_regular_unread, st.channels_priority_unread) = (cr, cp);
    (st.unread_regular_total, st.unread_priority_total) = (total_r, total_p);
    (st.arrived_regular, st.arrived_priority) = (c.dlg.meta.arrived_regular, c.dlg.meta.arrived_priority);
    // Compose keys: a new revision whenever the set of live dialogs changes.
    let live = live_keys(c);
    if live != c.dlg.live || c.st.compose_keys_revision == 0 {
        c.dlg.live = live;
        c.st.compose_keys_revision += 1;
    }
    // Queued sends while offline.
    let pending = |p: bool| c.dlg.map.values().any(|d| d.entries.iter().any(|e| e.from_self && e.priority == p && e.delivery == BridgeDeliveryState::PENDING));
    c.st.offline_notice = if pending(true) {
        Some(BridgeOfflineNotice::PRIORITY_QUEUED)
    } else if pending(false) {
        Some(BridgeOfflineNotice::MESSAGE_QUEUED)
    } else {
        None
    };
    crate::priority::refresh(c);
}

/// The participants of the active entity with their unread and priority counts.
pub fn participants(c: &mut Core) -> Vec<ParticipantView> {
    ensure(c);
    let mut v = crate::groups::participants(c);
    let Some(gi) = c.g.active_index() else { return v };
    for p in v.iter_mut().filter(|p| p.is_occupied && !p.is_self) {
        let Some(d) = dialog_of(c, gi, p.slot_index).and_then(|k| c.dlg.map.get(&k)) else { continue };
        if d.channel {
            continue;
        }
        let incoming = d.entries.iter().filter(|e| !e.from_self && e.notice.is_none());
        let (mut unread, mut prio) = (0u32, false);
        for e in incoming {
            if e.priority && !e.acked {
                prio = true;
                unread += 1;
            } else if !e.read {
                unread += 1;
            }
        }
        let sent = d.entries.iter().filter(|e| e.from_self && e.priority);
        let (acked, unacked) = sent.fold((0u32, 0u32), |(a, u), e| if e.acked { (a + 1, u) } else { (a, u + 1) });
        p.unread_count = unread;
        p.priority_unacked = unacked;
        p.priority_acked = acked;
        p.indicator = if prio { SlotIndicator::PRIORITY } else if unread > 0 { SlotIndicator::REGULAR } else { SlotIndicator::NONE };
        p.priority_indicator = match (unacked, acked) {
            (0, 0) => PriorityIndicator::NONE,
            (0, _) => PriorityIndicator::ACKED,
            _ => PriorityIndicator::UNACKED,
        };
    }
    v
}

#[cfg(test)]
#[path = "../tests/dialogs.rs"]
pub mod tests;
