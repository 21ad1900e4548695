//! Voice-call signalling (notes/call.md, ffi.md §7). Media is WebRTC on the Kotlin side; the core
//! carries the packets between two members of a group through the relay (each device has a call
//! mailbox beside its message mailbox), hands them to the Android call owner through the owner
//! event queue, and keeps what the owner asks it to: the attempt registry, delivery grants, TURN
//! credentials from the relay, the call lines of the dialogs and the diagnostics log.
//!
//! A call's scope is (group, peer slot, peer device); its storage reference restores it after a
//! restart as long as the group exists.

use crate::abi::{new_handle, take, Res};
use crate::bridge::{write_atomic, Bridge, Core};
use crate::relay;
use crate::types::*;
use crate::wire::{from_slice, record, to_vec, Bytes};
use std::collections::VecDeque;
use std::sync::Arc;
use std::time::{Duration, Instant};

const SCOPE_MAGIC: &[u8] = b"SXS1";
const PACKET_MAGIC: &[u8] = b"SXC1";
const GRANT_MAGIC: &[u8] = b"SXG1";
const LINES_FILE: &str = "calls.bin";
const LOG_FILE: &str = "calls.log";
const LOG_MAX: u64 = 256 << 10;
/// A grant lets the callee answer for this long; the owner caps the ringing at 60 s.
const GRANT_MILLIS: u64 = 90_000;
const MAX_EVENTS: usize = 256;
/// The longest single wait on the relay, so actions queued meanwhile go out soon.
const POLL_MS: u64 = 250;
const RETRY_MS: u64 = 120;

record! {
    ScopeRef { group: String, peer_slot: u8, peer_device: String }
    // What travels in a call mailbox, after PACKET_MAGIC.
    Envelope { from: String, group: String, packet: BridgeCallPacket }
    Grant { call_id: Bytes, issuer: String, expires_at_ms: u64 }
    Line { group: String, peer_device: String, call_id: Bytes, line: BridgeCallLine }
}

/// The Rust side of a `ScopedCallHostPort`.
pub struct Scope(pub ScopeRef);

impl Scope {
    pub fn reference(&self) -> Vec<u8> {
        [SCOPE_MAGIC, &to_vec(&self.0)[..]].concat()
    }
}

#[derive(Clone)]
enum Ev {
    Outgoing { scope: ScopeRef, peer_name: String, origin: Option<String> },
    Incoming { scope: ScopeRef, packet: BridgeCallPacket, peer_name: String, wins: bool },
    Destroyed { scope: ScopeRef },
    User { action: BridgeCallOwnerAction },
}

#[derive(Default)]
pub struct Calls {
    /// Events not yet acknowledged, with whether they went out since the owner attached.
    events: VecDeque<(u64, Ev, bool)>,
    seq: u64,
    /// The one registered attempt: (scope, call id).
    attempt: Option<(ScopeRef, Vec<u8>)>,
    lines: Option<Vec<Line>>,
}

fn now_ms() -> u64 {
    std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map(|d| d.as_millis() as u64).unwrap_or(0)
}

fn mailbox(device: &str) -> String {
    format!("{device}-call")
}

fn hex(b: &[u8]) -> String {
    b.iter().map(|x| format!("{x:02x}")).collect()
}

fn push(c: &mut Core, ev: Ev) {
    let q = &mut c.call;
    if q.events.len() >= MAX_EVENTS {
        q.events.pop_front();
    }
    q.seq += 1;
    q.events.push_back((q.seq, ev, false));
}

/// The peer of a scope, while the group exists and still holds that device in that slot.
fn peer<'a>(c: &'a Core, s: &ScopeRef) -> Option<&'a crate::groups::Member> {
    let g = c.g.s.groups.iter().find(|g| g.id == s.group)?;
    g.member(s.peer_slot).filter(|m| m.device == s.peer_device && m.slot != g.my_slot)
}

fn compatible(c: &Core, s: &ScopeRef) -> bool {
    c.g.relay.is_some() && peer(c, s).is_some()
}

// ---- actions ----------------------------------------------------------------------------------

/// TapVoiceCall asks the owner to confirm a call to the open dialog's peer; VoiceCall passes a
/// user action on. Every other action is handed back.
pub fn dispatch(c: &mut Core, a: BridgeAction) -> Option<BridgeAction> {
    match a {
        BridgeAction::TapVoiceCall {} => {
            let Some(g) = c.g.active_group() else { return None };
            let Some(m) = c.st.dialog_peer_slot.filter(|&s| s != g.my_slot).and_then(|s| g.member(s)) else { return None };
            let scope = ScopeRef { group: g.id.clone(), peer_slot: m.slot, peer_device: m.device.clone() };
            let peer_name = m.nickname.clone().or_else(|| c.st.dialog_peer_name.clone()).unwrap_or_default();
            push(c, Ev::Outgoing { scope, peer_name, origin: Some("chat".into()) });
        }
        BridgeAction::VoiceCall { action } => {
            push(c, Ev::User { action: BridgeCallOwnerAction::ALL[action as usize] });
        }
        a => return Some(a),
    }
    None
}

// ---- the owner event queue --------------------------------------------------------------------

/// A newly attached owner gets every event it has not acknowledged again.
pub fn attach(c: &mut Core) {
    c.call.events.iter_mut().for_each(|e| e.2 = false);
}

pub fn acknowledge(c: &mut Core, sequence: u64) -> bool {
    let before = c.call.events.len();
    c.call.events.retain(|e| e.0 != sequence);
    c.call.events.len() != before
}

fn take_next(c: &mut Core) -> Option<BridgeCallOwnerEvent> {
    if let Some((s, _)) = c.call.attempt.clone().filter(|(s, _)| peer(c, s).is_none()) {
        c.call.attempt = None;
        push(c, Ev::Destroyed { scope: s });
    }
    let (seq, ev, sent) = c.call.events.iter_mut().find(|e| !e.2)?;
    *sent = true;
    let h = |s: &ScopeRef| new_handle(Scope(s.clone()));
    let event = match ev.clone() {
        Ev::Outgoing { scope, peer_name, origin } => {
            BridgeCallOwnerEventKind::OutgoingRequested { scope: h(&scope), peer_name, origin_diagnostic_context: origin }
        }
        Ev::Incoming { scope, packet, peer_name, wins } => BridgeCallOwnerEventKind::IncomingSignal {
            scope: h(&scope), packet, peer_name, incoming_wins_simultaneous_call: wins,
        },
        Ev::Destroyed { scope } => BridgeCallOwnerEventKind::ScopeDestroyed { scope: h(&scope) },
        Ev::User { action } => BridgeCallOwnerEventKind::UserAction { v1: action },
    };
    Some(BridgeCallOwnerEvent { sequence: *seq, event })
}

/// A packet from the call mailbox: kept when it comes from a member of one of our groups and is
/// addressed to this device. Of two simultaneous calls the one from the larger device id wins.
fn accept(c: &mut Core, raw: &[u8]) {
    let Some(env) = raw.strip_prefix(PACKET_MAGIC).and_then(from_slice::<Envelope>) else { return };
    if env.packet.target_pid.0 != c.g.device.as_bytes() {
        return;
    }
    let Some(g) = c.g.s.groups.iter().find(|g| g.id == env.group) else { return };
    let Some(m) = g.members.iter().find(|m| m.device == env.from && m.slot != g.my_slot) else { return };
    let scope = ScopeRef { group: g.id.clone(), peer_slot: m.slot, peer_device: m.device.clone() };
    let (peer_name, wins) = (m.nickname.clone().unwrap_or_default(), c.g.device < env.from);
    push(c, Ev::Incoming { scope, packet: env.packet, peer_name, wins });
}

/// The messages of a call mailbox, waiting up to `wait_ms` for the first.
fn poll(url: &str, device: &str, wait_ms: u64) -> relay::Net<Vec<(u64, Vec<u8>)>> {
    let r = relay::request(url, "GET", &format!("/v1/mbox/{}?after=0&wait={wait_ms}", mailbox(device)), b"")?;
    if r.status != 200 {
        return Err(());
    }
    let (mut out, mut b) = (Vec::new(), &r.body[..]);
    while b.len() >= 12 {
        let seq = u64::from_be_bytes(b[..8].try_into().map_err(|_| ())?);
        let n = u32::from_be_bytes(b[8..12].try_into().map_err(|_| ())?) as usize;
        out.push((seq, b.get(12..12 + n).ok_or(())?.to_vec()));
        b = &b[12 + n..];
    }
    Ok(out)
}

/// The next owner event, polling the call mailbox (outside the core lock) until one comes or the
/// timeout passes.
pub fn next_event(b: &Bridge, timeout_ms: u64) -> Option<BridgeCallOwnerEvent> {
    let deadline = Instant::now() + Duration::from_millis(timeout_ms.min(600_000));
    loop {
        if let Some(e) = take_next(&mut b.lock()) {
            return Some(e);
        }
        let left = deadline.saturating_duration_since(Instant::now()).as_millis() as u64;
        if left == 0 {
            return None;
        }
        let wait = left.min(POLL_MS);
        // The call mailbox is polled once the consent is given.
        let (url, device) = { let c = b.lock(); (c.g.relay.clone().filter(|_| c.st.consent_given), c.g.device.clone()) };
        match url.as_deref().map(|u| poll(u, &device, wait)) {
            Some(Ok(got)) => {
                let Some(last) = got.last().map(|m| m.0) else { continue };
                {
                    let mut c = b.lock();
                    got.iter().for_each(|(_, m)| accept(&mut c, m));
                }
                let _ = relay::request(url.as_deref().unwrap_or(""), "DELETE", &format!("/v1/mbox/{}?upto={last}", mailbox(&device)), b"");
            }
            _ => std::thread::sleep(Duration::from_millis(wait)),
        }
    }
}

// ---- sending ----------------------------------------------------------------------------------

pub fn send(b: &Bridge, s: &ScopeRef, sig: BridgeCallSignal) -> CallSendOutcome {
    let (url, me) = {
        let c = b.lock();
        if !compatible(&c, s) {
            return CallSendOutcome::Rejected {};
        }
        (c.g.relay.clone().unwrap_or_default(), c.g.device.clone())
    };
    let packet = BridgeCallPacket {
        packet_type: sig.packet_type, call_id: sig.call_id, target_pid: Bytes(s.peer_device.as_bytes().to_vec()),
        direction_sequence: sig.direction_sequence, negotiation_revision: sig.negotiation_revision, body: sig.body,
    };
    let msg = [PACKET_MAGIC, &to_vec(&Envelope { from: me, group: s.group.clone(), packet })[..]].concat();
    match relay::request(&url, "POST", &format!("/v1/mbox/{}", mailbox(&s.peer_device)), &msg) {
        Ok(r) if r.status == 200 => CallSendOutcome::Accepted {},
        Ok(r) if r.status < 500 => CallSendOutcome::Rejected {},
        _ => CallSendOutcome::RetryLater { retry_after_millis: RETRY_MS },
    }
}

// ---- attempts, grants, TURN -------------------------------------------------------------------

fn register(c: &mut Core, s: &ScopeRef, id: &[u8]) -> bool {
    if c.call.attempt.as_ref().is_some_and(|(_, cur)| cur != id) || !compatible(c, s) {
        return false;
    }
    c.call.attempt = Some((s.clone(), id.to_vec()));
    true
}

fn clear(c: &mut Core, id: &[u8]) -> bool {
    let mine = c.call.attempt.as_ref().is_some_and(|(_, cur)| cur == id);
    if mine {
        c.call.attempt = None;
    }
    mine
}

fn issue(c: &Core, s: &ScopeRef, id: &[u8]) -> Option<BridgeCallDeliveryGrant> {
    if !compatible(c, s) || id.is_empty() {
        return None;
    }
    let g = Grant { call_id: Bytes(id.to_vec()), issuer: c.g.device.clone(), expires_at_ms: now_ms() + GRANT_MILLIS };
    Some(BridgeCallDeliveryGrant { opaque: Bytes([GRANT_MAGIC, &to_vec(&g)[..]].concat()), remaining_millis: GRANT_MILLIS })
}

/// A grant for this call issued by `issuer`; its time left (0 once expired).
fn check_grant(grant: &[u8], id: &[u8], issuer: &str) -> Option<u64> {
    let g = grant.strip_prefix(GRANT_MAGIC).and_then(from_slice::<Grant>)?;
    (g.call_id.0 == id && g.issuer == issuer).then(|| g.expires_at_ms.saturating_sub(now_ms()).min(GRANT_MILLIS))
}

fn validate(c: &Core, s: &ScopeRef, id: &[u8], grant: &[u8]) -> Option<BridgeCallDeliveryGrant> {
    if !compatible(c, s) {
        return None;
    }
    let left = check_grant(grant, id, &s.peer_device)?;
    Some(BridgeCallDeliveryGrant { opaque: Bytes(grant.to_vec()), remaining_millis: left })
}

/// TURN credentials for a call whose grant this device or the peer issued, from the relay's
/// `POST /v1/turn/<call id>` (lines `url=`, `username=`, `password=`, `expires=`).
fn turn(b: &Bridge, s: &ScopeRef, id: &[u8], grant: &[u8]) -> Option<BridgeTurnCredentials> {
    let url = {
        let c = b.lock();
        let me = c.g.device.clone();
        let ok = compatible(&c, s) && [me.as_str(), s.peer_device.as_str()].iter().any(|i| check_grant(grant, id, i).is_some_and(|l| l > 0));
        c.g.relay.clone().filter(|_| ok)?
    };
    let r = relay::request(&url, "POST", &format!("/v1/turn/{}", hex(id)), grant).ok().filter(|r| r.status == 200)?;
    let mut t = BridgeTurnCredentials::default();
    for l in String::from_utf8_lossy(&r.body).lines() {
        match l.split_once('=') {
            Some(("url", v)) => t.urls.push(v.trim().to_string()),
            Some(("username", v)) => t.username = v.trim().to_string(),
            Some(("password", v)) => t.password = v.trim().to_string(),
            Some(("expires", v)) => t.expires_at = v.trim().parse().unwrap_or(0),
            _ => {}
        }
    }
    (!t.urls.is_empty() && !t.username.is_empty()).then_some(t)
}

// ---- call lines and diagnostics ---------------------------------------------------------------

fn lines(c: &mut Core) -> &mut Vec<Line> {
    if c.call.lines.is_none() {
        let stored = c.dir.as_ref().and_then(|d| std::fs::read(d.join(LINES_FILE)).ok()).and_then(|b| from_slice(&b));
        c.call.lines = Some(stored.unwrap_or_default());
    }
    c.call.lines.get_or_insert_with(Vec::new)
}

/// Writes the line of a finished call into the dialog with the scope's peer, once per call.
fn record_line(c: &mut Core, s: &ScopeRef, id: &[u8], line: BridgeCallLine) -> bool {
    if lines(c).iter().any(|l| l.call_id.0 == id) {
        return false;
    }
    let l = Line { group: s.group.clone(), peer_device: s.peer_device.clone(), call_id: Bytes(id.to_vec()), line };
    lines(c).push(l);
    let all = to_vec(&c.call.lines.clone().unwrap_or_default());
    if let Some(d) = &c.dir {
        let _ = write_atomic(&d.join(LINES_FILE), &all);
    }
    c.g.changed += 1;
    // The dialog with the peer shows the line: a fresh revision for it.
    if let Some(key) = c.g.find(&s.group).and_then(|gi| crate::dialogs::dialog_of(c, gi, s.peer_slot)) {
        crate::dialogs::touch(c, &key, false);
    }
    true
}

/// The call lines of the dialog with `peer_device` in `group`, oldest first, as dialog messages.
pub fn dialog_messages(c: &mut Core, group: &str, peer_device: &str) -> Vec<BridgeDialogMessage> {
    let mut v: Vec<BridgeDialogMessage> = lines(c).iter().filter(|l| l.group == group && l.peer_device == peer_device)
        .map(|l| BridgeDialogMessage {
            from_self: l.line.outgoing, sent_at_unix: l.line.started_at_unix, is_read: true,
            delivery: BridgeDeliveryState::SENT, call: Some(l.line.clone()), ..Default::default()
        }).collect();
    v.sort_by_key(|m| m.sent_at_unix);
    v
}

fn log(c: &Core, text: String) {
    use std::io::Write;
    let Some(path) = c.dir.as_ref().map(|d| d.join(LOG_FILE)) else { return };
    if std::fs::metadata(&path).is_ok_and(|m| m.len() > LOG_MAX) {
        let _ = std::fs::rename(&path, path.with_extension("log.old"));
    }
    if let Ok(mut f) = std::fs::OpenOptions::new().create(true).append(true).open(&path) {
        let _ = writeln!(f, "{} {text}", crate::groups::now());
    }
}

// ---- the bridge methods (bridge.rs) ------------------------------------------------------------

fn scope(h: u64) -> Res<Arc<Scope>> {
    take::<Scope>(h)
}

pub fn restore(b: &Bridge, reference: &[u8]) -> Option<u64> {
    let s = reference.strip_prefix(SCOPE_MAGIC).and_then(from_slice::<ScopeRef>)?;
    b.lock().g.find(&s.group)?;
    Some(new_handle(Scope(s)))
}
pub fn is_compatible(b: &Bridge, h: u64) -> Res<bool> {
    let s = scope(h)?;
    Ok(compatible(&b.lock(), &s.0))
}
pub fn register_attempt(b: &Bridge, h: u64, id: &[u8]) -> Res<bool> {
    let s = scope(h)?;
    Ok(register(&mut b.lock(), &s.0, id))
}
pub fn clear_attempt(b: &Bridge, h: u64, id: &[u8]) -> Res<bool> {
    drop(scope(h)?);
    Ok(clear(&mut b.lock(), id))
}
pub fn issue_grant(b: &Bridge, h: u64, id: &[u8]) -> Res<Option<BridgeCallDeliveryGrant>> {
    let s = scope(h)?;
    Ok(issue(&b.lock(), &s.0, id))
}
pub fn validate_grant(b: &Bridge, h: u64, id: &[u8], grant: &[u8]) -> Res<Option<BridgeCallDeliveryGrant>> {
    let s = scope(h)?;
    Ok(validate(&b.lock(), &s.0, id, grant))
}
pub fn turn_credentials(b: &Bridge, h: u64, id: &[u8], grant: &[u8]) -> Res<Option<BridgeTurnCredentials>> {
    let s = scope(h)?;
    Ok(turn(b, &s.0, id, grant))
}
pub fn send_packet(b: &Bridge, h: u64, sig: BridgeCallSignal) -> Res<CallSendOutcome> {
    let s = scope(h)?;
    Ok(send(b, &s.0, sig))
}
pub fn call_line(b: &Bridge, h: u64, id: &[u8], line: BridgeCallLine) -> Res<bool> {
    let s = scope(h)?;
    Ok(b.with(|c| record_line(c, &s.0, id, line)))
}
pub fn observe(b: &Bridge, id: &[u8], event: BridgeCallObservation, reason: &str, initiated_locally: Option<bool>) {
    let who = match initiated_locally { Some(true) => "local", Some(false) => "remote", None => "-" };
    log(&b.lock(), format!("{} {event:?} {who} {reason}", hex(id)));
}
pub fn link_action(b: &Bridge, id: &[u8], origin: &str) {
    log(&b.lock(), format!("{} LINK {origin}", hex(id)));
}
pub fn publish_capabilities(b: &Bridge) -> bool {
    b.lock().g.relay.is_some()
}

#[cfg(test)]
#[path = "../tests/call.rs"]
mod tests;
