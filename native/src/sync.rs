//! What travels between devices through the relay, and the connection: every message is an
//! `Envelope` (the crate's wire format) posted to the receiver's mailbox; an outbox keeps what
//! could not be posted yet. The owner is authoritative for a group: members send it their join
//! requests and profiles, it answers with the roster. The wake-alarm port schedules the next
//! poll while the app is in the background.

use crate::abi::{vtable, Foreign, Port, RustBuffer, RustCallStatus, VTableHead};
use crate::bridge::{Bridge, Core};
use crate::groups::{self, now, Group, Member, Outgoing};
use crate::relay;
use crate::types::*;
use crate::wire::{data_enum, from_slice, record, to_vec, Bytes};

record! {
    View { id: String, channel: bool, name: String, size: u8, lifetime: BridgeGroupLifetime, expires_at: Option<u64>,
        your_slot: u8, members: Vec<Member> }
    Envelope { from: String, msg: Msg }
}

data_enum! {
    Msg {
        1 JoinRequest { group: String, code: String, nickname: String }
        2 JoinAccepted { view: View }
        3 JoinRefused { group: String, code: String, full: bool }
        4 Roster { view: View }
        5 Profile { group: String, nickname: Option<String>, avatar_rev: u64, avatar_blob: String }
        6 Removed { group: String }
        7 Left { group: String }
        8 Restrict { group: String, block_plain: bool, block_priority: bool, until: u64, for_me: bool }
        // Dialog traffic (dialogs.rs).
        9 Dialog { group: String, body: Bytes }
    }
}

impl Default for Msg {
    fn default() -> Self {
        Msg::Left { group: String::new() }
    }
}

/// How often a backgrounded app wakes to poll.
const WAKE_EVERY_MS: u64 = 60_000;

pub fn send(c: &mut Core, device: &str, msg: Msg) {
    let env = Envelope { from: c.g.device.clone(), msg };
    c.g.s.outbox.push(Outgoing { device: device.to_string(), msg: Bytes(to_vec(&env)) });
    c.g.save();
}

/// Posts the outbox; true when it is empty afterwards.
pub fn flush(c: &mut Core) -> bool {
    let Some(url) = c.g.relay.clone() else { return c.g.s.outbox.is_empty() };
    let before = c.g.s.outbox.len();
    while let Some(o) = c.g.s.outbox.first() {
        match relay::post(&url, &o.device, &o.msg.0) {
            Err(()) => break,
            Ok(_) => drop(c.g.s.outbox.remove(0)), // a refused post (bad address, full box) is dropped
        }
    }
    let done = c.g.s.outbox.is_empty();
    if c.g.s.outbox.len() != before {
        c.g.save();
    }
    if before > 0 {
        c.set_connection(done);
    }
    done
}

fn view(g: &Group, slot: u8) -> View {
    let members = g.members.iter().map(|m| Member { slot: m.slot, device: m.device.clone(), nickname: m.nickname.clone(),
        avatar_rev: m.avatar_rev, avatar_blob: m.avatar_blob.clone(), ..Default::default() }).collect();
    View { id: g.id.clone(), channel: g.channel, name: g.name.clone(), size: g.size, lifetime: g.lifetime,
        expires_at: g.expires_at, your_slot: slot, members }
}

/// The owner sends every member (but `except`) the roster of group `i`.
pub fn broadcast_roster_except(c: &mut Core, i: usize, except: &str) {
    let g = &c.g.s.groups[i];
    if !g.owner {
        return;
    }
    let out: Vec<(String, View)> = g.members.iter().filter(|m| m.slot != g.my_slot && m.device != except)
        .map(|m| (m.device.clone(), view(g, m.slot))).collect();
    for (d, v) in out {
        send(c, &d, Msg::Roster { view: v });
    }
}

pub fn broadcast_roster(c: &mut Core, i: usize) {
    broadcast_roster_except(c, i, "");
}

/// Polls the mailbox, applies what arrived, retries the outbox and drops expired groups.
pub fn tick(c: &mut Core) {
    // The relay is reached once the consent is given, as the message service starts.
    if !c.st.consent_given {
        return;
    }
    let Some(url) = c.g.relay.clone() else { return c.set_connection(false) };
    flush(c);
    let Ok(arrived) = relay::fetch(&url, &c.g.device.clone(), 0) else { return c.set_connection(false) };
    c.set_connection(true);
    for (_, bytes) in &arrived {
        if let Some(env) = from_slice::<Envelope>(bytes) {
            apply(c, env);
        }
    }
    if let Some((last, _)) = arrived.last() {
        let _ = relay::ack(&url, &c.g.device.clone(), *last);
    }
    upload_avatar(c);
    let t = now();
    let n = c.g.s.groups.len();
    c.g.s.groups.retain(|g| g.expires_at.is_none_or(|e| e > t));
    if c.g.s.groups.len() != n {
        c.g.save();
    }
    flush(c);
    groups::refresh(c);
}

fn apply(c: &mut Core, env: Envelope) {
    let from = env.from;
    let owned = |c: &Core, id: &str| c.g.find(id).filter(|&i| c.g.s.groups[i].owner);
    let joined = |c: &Core, id: &str| c.g.find(id).filter(|&i| !c.g.s.groups[i].owner && c.g.s.groups[i].owner_device == from);
    match env.msg {
        Msg::JoinRequest { group, code, nickname } => {
            let Some(i) = owned(c, &group) else { return };
            let g = &mut c.g.s.groups[i];
            if let Some(m) = g.members.iter().find(|m| m.device == from) {
                let v = view(g, m.slot);
                return send(c, &from, Msg::JoinAccepted { view: v });
            }
            let Some(inv) = g.invites.iter().position(|v| v.code == code) else {
                return send(c, &from, Msg::JoinRefused { group, code, full: false });
            };
            let inv = g.invites.remove(inv);
            let Some(slot) = g.free_slot(inv.slot) else {
                c.g.save();
                return send(c, &from, Msg::JoinRefused { group, code, full: true });
            };
            let nickname = Some(nickname.trim().to_string()).filter(|n| crate::bridge::nickname_is_valid(n));
            g.members.push(Member { slot, device: from.clone(), nickname, ..Default::default() });
            let v = view(g, slot);
            if c.st.invite_code.as_deref() == Some(&code) {
                c.st.invite_code = None;
                if c.st.overlay == BridgeOverlay::INVITE_CODE {
                    c.close_overlay();
                }
            }
            send(c, &from, Msg::JoinAccepted { view: v });
            broadcast_roster_except(c, i, &from);
        }
        Msg::JoinAccepted { view } => {
            if let Some(i) = joined(c, &view.id) {
                return update(c, i, view);
            }
            if !c.g.s.pending.as_ref().is_some_and(|p| p.group == view.id && p.owner_device == from) {
                return;
            }
            c.g.s.pending = None;
            c.g.s.groups.push(Group { id: view.id.clone(), owner_device: from, ..Default::default() });
            let i = c.g.s.groups.len() - 1;
            update(c, i, view);
            if c.own_avatar.is_some() {
                let (rev, blob) = (c.g.s.avatar_rev, c.g.s.avatar_blob.clone());
                let g = &mut c.g.s.groups[i];
                let slot = g.my_slot;
                if let Some(me) = g.member_mut(slot) {
                    (me.avatar_rev, me.avatar_blob) = (rev, blob);
                }
                groups::publish_profile(c, i);
            }
            if c.st.join_in_progress && matches!(c.st.screen, BridgeScreen::JOIN_GROUP | BridgeScreen::JOIN_CHANNEL) {
                groups::activate(c, i);
            }
            c.st.join_in_progress = false;
        }
        Msg::JoinRefused { group, full, .. } => {
            if c.g.s.pending.as_ref().is_some_and(|p| p.group == group && p.owner_device == from) {
                c.g.s.pending = None;
                c.g.save();
                c.st.join_in_progress = false;
                c.st.last_error = Some(if full { BridgeError::INVITE_NOT_CONFIRMED } else { BridgeError::INVITE_NOT_FOUND });
            }
        }
        Msg::Roster { view } => {
            if let Some(i) = joined(c, &view.id) {
                update(c, i, view);
            }
        }
        Msg::Profile { group, nickname, avatar_rev, avatar_blob } => {
            let Some(i) = owned(c, &group) else { return };
            let Some(m) = c.g.s.groups[i].members.iter_mut().find(|m| m.device == from) else { return };
            (m.nickname, m.avatar_rev, m.avatar_blob) = (nickname.filter(|n| crate::bridge::nickname_is_valid(n)), avatar_rev, avatar_blob);
            c.g.save();
            broadcast_roster_except(c, i, &from);
        }
        Msg::Removed { group } => {
            if let Some(i) = joined(c, &group) {
                c.g.s.groups.remove(i);
                c.g.save();
            }
        }
        Msg::Left { group } => {
            let Some(i) = owned(c, &group) else { return };
            c.g.s.groups[i].members.retain(|m| m.device != from || m.slot == 1);
            c.g.save();
            broadcast_roster(c, i);
        }
        Msg::Restrict { group, block_plain, block_priority, until, for_me } => {
            if let Some(i) = joined(c, &group) {
                let g = &mut c.g.s.groups[i];
                (g.restrict_plain, g.restrict_priority, g.restrict_until, g.restrict_for_me) = (block_plain, block_priority, until, for_me);
                c.g.save();
            }
        }
        Msg::Dialog { group, body } => crate::dialogs::apply(c, &from, &group, &body.0),
    }
}

/// A member takes the owner's view of group `i`, keeping its own mutes of the peers.
fn update(c: &mut Core, i: usize, v: View) {
    let me = c.g.device.clone();
    let g = &mut c.g.s.groups[i];
    if !v.members.iter().any(|m| m.slot == v.your_slot && m.device == me) {
        c.g.s.groups.remove(i);
        return c.g.save();
    }
    let old = std::mem::take(&mut g.members);
    g.members = v.members.into_iter().map(|mut m| {
        if let Some(o) = old.iter().find(|o| o.device == m.device) {
            (m.block_plain, m.block_priority, m.block_for_me, m.block_for_all, m.block_until) =
                (o.block_plain, o.block_priority, o.block_for_me, o.block_for_all, o.block_until);
        }
        m
    }).collect();
    (g.channel, g.name, g.size, g.lifetime, g.expires_at, g.my_slot) = (v.channel, v.name, v.size, v.lifetime, v.expires_at, v.your_slot);
    c.g.save();
}

pub fn upload_avatar(c: &mut Core) {
    let (Some(url), Some(img)) = (c.g.relay.clone(), c.own_avatar.as_ref()) else { return };
    if !c.g.s.avatar_uploaded && relay::blob_put(&url, &c.g.s.avatar_blob, img) == Ok(true) {
        c.g.s.avatar_uploaded = true;
        c.g.save();
    }
}

/// The avatar of `slot` in the active group: this device's own, or a peer's from the cache, the
/// data folder or the relay.
pub fn avatar_bytes(c: &mut Core, slot: u8) -> Option<Vec<u8>> {
    let g = c.g.active_group()?;
    if slot == g.my_slot {
        return c.own_avatar.clone();
    }
    let blob = g.member(slot).map(|m| m.avatar_blob.clone()).filter(|b| !b.is_empty() && b.bytes().all(|x| x.is_ascii_hexdigit()))?;
    if let Some(b) = c.g.avatar_cache.get(&blob) {
        return Some(b.clone());
    }
    let file = c.g.dir.as_ref().map(|d| d.join("avatars").join(&blob));
    let bytes = match file.as_ref().and_then(|f| std::fs::read(f).ok()) {
        Some(b) => b,
        None => {
            let b = relay::blob_get(c.g.relay.as_deref()?, &blob).ok()??;
            if let Some(f) = &file {
                let _ = std::fs::create_dir_all(f.parent()?).and_then(|_| std::fs::write(f, &b));
            }
            b
        }
    };
    c.g.avatar_cache.insert(blob, bytes.clone());
    Some(bytes)
}

// ---- the connection in the background ----------------------------------------------------

#[repr(C)]
struct WakeVt {
    head: VTableHead,
    schedule: Option<extern "C" fn(u64, u64, u64, *mut u8, *mut RustCallStatus)>,
    processing: Option<extern "C" fn(u64, u64, i8, *mut u8, *mut RustCallStatus)>,
}

/// Milliseconds of CLOCK_BOOTTIME, the clock of Android's `SystemClock.elapsedRealtime`.
fn boot_millis() -> u64 {
    #[repr(C)]
    struct Ts {
        s: std::os::raw::c_long,
        ns: std::os::raw::c_long,
    }
    extern "C" {
        fn clock_gettime(id: i32, ts: *mut Ts) -> i32;
    }
    let mut ts = Ts { s: 0, ns: 0 };
    // SAFETY: a plain libc call writing into `ts`; 7 is CLOCK_BOOTTIME on Linux and Android.
    if unsafe { clock_gettime(7, &mut ts) } != 0 {
        return 0;
    }
    ts.s as u64 * 1000 + ts.ns as u64 / 1_000_000
}

/// Calls the Kotlin wake-alarm port outside the core lock, on a clone of its handle.
fn with_port(b: &Bridge, f: impl FnOnce(&WakeVt, u64, *mut RustCallStatus)) {
    let vt = vtable(Port::WakeAlarm) as *const WakeVt;
    // SAFETY: Kotlin keeps the registered vtable alive for good (ffi.md §1.9).
    let Some(vt) = (unsafe { vt.as_ref() }) else { return };
    let Some(clone) = vt.head.clone else { return };
    let Some(h) = b.lock().wake_port.as_ref().map(|p| clone(p.handle)) else { return };
    let port = Foreign::new(Port::WakeAlarm, h);
    let mut st = RustCallStatus { code: 0, error_buf: RustBuffer::null() };
    f(vt, h, &mut st);
    drop(port);
}

fn arm(b: &Bridge) {
    let generation = b.with(|c| {
        c.g.wake_gen += 1;
        c.g.wake_gen
    });
    with_port(b, |vt, h, st| {
        let mut out = 0u8;
        if let Some(s) = vt.schedule {
            s(h, generation, boot_millis() + WAKE_EVERY_MS, &mut out, st);
        }
    });
}

fn processing(b: &Bridge, generation: u64, active: bool) {
    with_port(b, |vt, h, st| {
        let mut out = 0u8;
        if let Some(p) = vt.processing {
            p(h, generation, active as i8, &mut out, st);
        }
    });
}

/// One poll; true when something visible changed.
pub fn connection_tick(b: &Bridge) -> bool {
    let r = b.lock().rev;
    b.with(tick);
    b.lock().rev != r
}

pub fn suspend(b: &Bridge) {
    b.with(|c| c.g.suspended = true);
    arm(b);
}

pub fn resume(b: &Bridge) {
    b.with(|c| {
        c.g.suspended = false;
        c.g.wake_gen += 1; // an alarm already set finds a stale generation
    });
    connection_tick(b);
}

/// The alarm of `generation` fired: poll, and set the next one while still in the background.
pub fn deadline_reached(b: &Bridge, generation: u64) -> bool {
    let (current, suspended) = { let c = b.lock(); (c.g.wake_gen, c.g.suspended) };
    if generation != current {
        return false;
    }
    processing(b, generation, true);
    connection_tick(b);
    processing(b, generation, false);
    if suspended {
        arm(b);
    }
    true
}
