//! Groups, channels, slots and invites: the model kept under the data folder (`groups.bin`, the
//! crate's own wire format), the actions of the create/edit/join/feed/list screens, and what
//! appState and `participants_of_active_entity` show of it. A channel is a group where only the
//! owner posts. Slots are numbered from 1; the owner holds slot 1. What travels between devices
//! is in `sync.rs`.

use crate::bridge::{write_atomic, Core};
use crate::sync::{self, Msg};
use crate::types::*;
use crate::wire::{data_enum, from_slice, record, to_vec, Bytes};
use std::path::{Path, PathBuf};

pub const ALPHABET34: &[u8] = b"123456789ABCDEFGHIJKLMNPQRSTUVWXYZ";
pub const INVITE_TTL_SECS: u32 = 600;
pub const CHANNEL_SLOTS: u8 = 100;
const STORE_FILE: &str = "groups.bin";
const DEVICE_FILE: &str = "device.id";
const AVATAR_FILE: &str = "avatar.bin";
const MAGIC: &[u8] = b"SXG1";

record! {
    // One occupied slot. On the owner's side `block_*` are the restrictions the owner set; on a
    // member's side they are the member's own mutes of that peer.
    Member { slot: u8, device: String, nickname: Option<String>, avatar_rev: u64, avatar_blob: String,
        block_plain: bool, block_priority: bool, block_for_me: bool, block_for_all: bool, block_until: u64 }
    Invite { code: String, slot: u8, expires_at: u64 }
    Group { id: String, owner: bool, channel: bool, name: String, size: u8, seats: u8, lifetime: BridgeGroupLifetime,
        expires_at: Option<u64>, my_slot: u8, owner_device: String, members: Vec<Member>, invites: Vec<Invite>,
        // Restrictions the owner put on this device (member side; "only for me": towards the owner
        // alone), and a channel's mute.
        restrict_plain: bool, restrict_priority: bool, restrict_until: u64, restrict_for_me: bool, muted_until: u64 }
    // What an invite code stands for at the relay.
    Ticket { owner_device: String, group: String, slot: u8, channel: bool }
    PendingJoin { code: String, group: String, owner_device: String, nickname: String }
    Outgoing { device: String, msg: Bytes }
    Store { groups: Vec<Group>, pending: Option<PendingJoin>, outbox: Vec<Outgoing>, avatar_rev: u64,
        avatar_blob: String, avatar_uploaded: bool }
}

data_enum! {
    // The entity a removal confirmation is about.
    Removal { 1 Entity { list: BridgeEntityList, index: u32 } }
}

#[derive(Default)]
pub struct Groups {
    pub s: Store,
    pub device: String,
    pub dir: Option<PathBuf>,
    /// The active group's id; appState's activeList/activeIndex follow it.
    pub active: Option<String>,
    pub removal: Option<Removal>,
    /// Bumped on changes that appState alone does not show (participants, avatars).
    pub changed: u64,
    pub invite_ttl: u32,
    pub relay: Option<String>,
    pub avatar_cache: std::collections::HashMap<String, Vec<u8>>,
    pub wake_gen: u64,
    pub suspended: bool,
    /// The active group from before a channel's block made that channel active, while it is open.
    pub before_block: Option<Option<String>>,
}

pub fn now() -> u64 {
    std::time::SystemTime::now().duration_since(std::time::UNIX_EPOCH).map(|d| d.as_secs()).unwrap_or(0)
}

pub fn hex_id() -> String {
    crate::door::fresh_salt(b"id").iter().map(|b| format!("{b:02x}")).collect()
}

pub fn new_code() -> String {
    crate::door::fresh_salt(b"code").iter().take(8).map(|b| ALPHABET34[*b as usize % 34] as char).collect()
}

/// A typed or scanned code in its canonical form, if it has exactly eight alphabet characters.
pub fn normalize_code(raw: &str) -> Option<String> {
    let c: String = raw.to_uppercase().chars().filter(|c| c.is_ascii() && ALPHABET34.contains(&(*c as u8))).collect();
    (c.len() == 8).then_some(c)
}

fn lifetime_secs(l: BridgeGroupLifetime) -> Option<u64> {
    use BridgeGroupLifetime::*;
    Some(86_400 * match l { DAYS1 => 1, DAYS2 => 2, DAYS3 => 3, DAYS7 => 7, DAYS30 => 30, UNLIMITED => return None })
}

fn list_of(g: &Group) -> BridgeEntityList {
    match (g.channel, g.owner) {
        (true, _) => BridgeEntityList::CHANNELS,
        (false, true) => BridgeEntityList::GROUPS,
        (false, false) => BridgeEntityList::MEMBERSHIP,
    }
}

impl Group {
    pub fn member(&self, slot: u8) -> Option<&Member> {
        self.members.iter().find(|m| m.slot == slot)
    }
    pub fn member_mut(&mut self, slot: u8) -> Option<&mut Member> {
        self.members.iter_mut().find(|m| m.slot == slot)
    }
    pub fn free_slot(&self, prefer: u8) -> Option<u8> {
        let free = |s: u8| (1..=self.size).contains(&s) && self.member(s).is_none();
        if free(prefer) { Some(prefer) } else { (1..=self.size).find(|&s| free(s)) }
    }
    /// The devices other than this one.
    pub fn peers(&self) -> Vec<String> {
        self.members.iter().filter(|m| m.slot != self.my_slot).map(|m| m.device.clone()).collect()
    }
    /// Whether a restriction the owner put on this member covers its sending towards `peer` ("only
    /// for me": towards the owner alone).
    pub fn restricts(&self, peer: Option<&str>) -> bool {
        !self.owner && (!self.restrict_for_me || peer == Some(self.owner_device.as_str()))
    }
}

impl Groups {
    pub fn open(dir: Option<&Path>) -> Groups {
        let mut g = Groups { invite_ttl: INVITE_TTL_SECS, ..Default::default() };
        if let Some(d) = dir {
            g.dir = Some(d.to_path_buf());
            let id = std::fs::read_to_string(d.join(DEVICE_FILE)).unwrap_or_default();
            g.device = id.trim().to_string();
            if let Ok(b) = std::fs::read(d.join(STORE_FILE)) {
                g.s = b.strip_prefix(MAGIC).and_then(from_slice).unwrap_or_default();
            }
            g.relay = std::fs::read_to_string(d.join("relay.url")).ok().map(|s| s.trim().to_string()).filter(|s| !s.is_empty());
        }
        if g.device.len() < 16 || !g.device.bytes().all(|b| b.is_ascii_hexdigit()) {
            g.device = hex_id();
            if let Some(d) = &g.dir {
                let _ = write_atomic(&d.join(DEVICE_FILE), g.device.as_bytes());
            }
        }
        g
    }

    pub fn own_avatar_file(&self) -> Option<PathBuf> {
        self.dir.as_ref().map(|d| d.join(AVATAR_FILE))
    }

    pub fn save(&mut self) {
        self.changed += 1;
        if let Some(d) = &self.dir {
            let _ = write_atomic(&d.join(STORE_FILE), &[MAGIC, &to_vec(&self.s)[..]].concat());
        }
    }

    pub fn set_relay(&mut self, url: Option<String>) {
        self.relay = url;
        if let Some(d) = &self.dir {
            let _ = write_atomic(&d.join("relay.url"), self.relay.as_deref().unwrap_or("").as_bytes());
        }
    }

    pub fn in_list(&self, list: BridgeEntityList) -> Vec<usize> {
        (0..self.s.groups.len()).filter(|&i| list_of(&self.s.groups[i]) == list).collect()
    }

    pub fn at(&self, list: BridgeEntityList, index: u32) -> Option<usize> {
        self.in_list(list).get(index as usize).copied()
    }

    pub fn find(&self, id: &str) -> Option<usize> {
        self.s.groups.iter().position(|g| g.id == id)
    }

    pub fn active_group(&self) -> Option<&Group> {
        self.s.groups.iter().find(|g| Some(&g.id) == self.active.as_ref())
    }

    pub fn active_index(&self) -> Option<usize> {
        self.active.as_deref().and_then(|id| self.find(id))
    }
}

// ---- appState and participants --------------------------------------------------------------

/// Brings the lists, counts and the active entity of appState in line with the model.
pub fn refresh(c: &mut Core) {
    // A channel's block, once closed, gives the feed that was open back.
    let blocking = matches!(c.st.overlay, BridgeOverlay::PERSONAL_MUTE | BridgeOverlay::REMOVE_CHANNEL_CONFIRM | BridgeOverlay::LEAVE_CHANNEL_CONFIRM);
    if let Some(before) = c.g.before_block.take_if(|_| !blocking) {
        c.g.active = before;
    }
    if c.st.active_list.is_none() {
        c.g.active = None; // the shell went home
    }
    if c.g.active.is_some() && c.g.active_index().is_none() {
        c.g.active = None;
        if matches!(c.st.screen, BridgeScreen::GROUP_FEED_OWNER | BridgeScreen::GROUP_FEED_MEMBER
            | BridgeScreen::EDIT_GROUP | BridgeScreen::CHAT | BridgeScreen::CHANNEL_CHAT) {
            c.dispatch_shell(BridgeAction::MenuHome {});
        }
    }
    let names = |l| -> Vec<String> { c.g.in_list(l).iter().map(|&i| c.g.s.groups[i].name.clone()).collect() };
    let (gl, ml, cl) = (names(BridgeEntityList::GROUPS), names(BridgeEntityList::MEMBERSHIP), names(BridgeEntityList::CHANNELS));
    let st = &mut c.st;
    (st.groups_count, st.membership_count, st.channels_count) = (gl.len() as u32, ml.len() as u32, cl.len() as u32);
    for (v, n) in [(&mut st.groups_regular_unread, gl.len()), (&mut st.groups_priority_unread, gl.len()),
                   (&mut st.membership_regular_unread, ml.len()), (&mut st.membership_priority_unread, ml.len()),
                   (&mut st.channels_regular_unread, cl.len()), (&mut st.channels_priority_unread, cl.len())] {
        v.resize(n, false);
    }
    (st.groups_list, st.membership_list, st.channels_list) = (gl, ml, cl);
    match c.g.active_index() {
        Some(i) => {
            let g = &c.g.s.groups[i];
            let l = list_of(g);
            let idx = c.g.in_list(l).iter().position(|&j| j == i).map(|p| p as u32);
            (st.active_list, st.active_index, st.active_group_name) = (Some(l), idx, Some(g.name.clone()));
        }
        None => (st.active_list, st.active_index, st.active_group_name) = (None, None, None),
    }
    st.can_create_channel_here = st.screen == BridgeScreen::JOIN_CHANNEL && st.consent_given;
    // A restriction the owner put on this member pauses its sending until it runs out ("only for
    // me": in the chat with the owner).
    let t = now();
    let left = |on: bool, g: &Group| (on && g.restrict_until > t).then(|| g.restrict_until - t);
    let g = c.g.active_group().filter(|g| g.restricts(st.dialog_peer_slot.and_then(|s| g.member(s)).map(|m| m.device.as_str())));
    st.chat_block_remaining_secs = g.and_then(|g| left(g.restrict_plain, g));
    st.priority_block_remaining_secs = g.and_then(|g| left(g.restrict_priority, g));
    st.join_in_progress = st.join_in_progress && c.g.s.pending.is_some();
    crate::dialogs::refresh(c);
}

pub fn participants(c: &Core) -> Vec<ParticipantView> {
    let Some(g) = c.g.active_group() else { return vec![] };
    let view = |slot: u8, m: Option<&Member>| ParticipantView {
        slot_index: slot,
        display_name: m.and_then(|m| m.nickname.clone()),
        is_occupied: m.is_some(),
        is_self: slot == g.my_slot,
        note_available: slot == g.my_slot,
        ..Default::default()
    };
    // A member's feed draws every row as a person; the owner's shows the free slots to invite into
    // (a channel only its next one).
    let mut v: Vec<_> = if g.owner && !g.channel {
        (1..=g.size).map(|s| view(s, g.member(s))).collect()
    } else {
        g.members.iter().map(|m| view(m.slot, Some(m))).collect()
    };
    v.sort_by_key(|p| p.slot_index);
    if g.owner && g.channel {
        v.extend(g.free_slot(0).map(|s| view(s, None)));
    }
    v
}

pub fn avatar_revisions(c: &Core) -> Vec<BridgeAvatarRevision> {
    let Some(g) = c.g.active_group() else { return vec![] };
    g.members.iter().filter_map(|m| {
        let rev = if m.slot == g.my_slot { c.own_avatar.as_ref().map(|_| c.g.s.avatar_rev.max(1)) } else { (m.avatar_rev > 0).then_some(m.avatar_rev) };
        rev.map(|revision| BridgeAvatarRevision { slot_index: m.slot, revision })
    }).collect()
}

// ---- actions ----------------------------------------------------------------------------------

fn err(c: &mut Core, e: BridgeError) {
    c.st.last_error = Some(e);
}

pub fn activate(c: &mut Core, i: usize) {
    let g = &c.g.s.groups[i];
    let screen = match list_of(g) {
        BridgeEntityList::GROUPS => BridgeScreen::GROUP_FEED_OWNER,
        BridgeEntityList::MEMBERSHIP => BridgeScreen::GROUP_FEED_MEMBER,
        BridgeEntityList::CHANNELS => BridgeScreen::CHANNEL_CHAT,
    };
    c.g.active = Some(g.id.clone());
    c.dispatch_shell(BridgeAction::MenuHome {});
    c.g.active = Some(c.g.s.groups[i].id.clone());
    c.st.active_list = Some(list_of(&c.g.s.groups[i]));
    c.st.screen = screen;
    c.g.changed += 1;
}

/// A new group or channel owned by this device, holding slot 1.
fn create(c: &mut Core, name: String, size: u8, lifetime: BridgeGroupLifetime, channel: bool) -> usize {
    let me = Member { slot: 1, device: c.g.device.clone(), ..Default::default() };
    c.g.s.groups.push(Group {
        id: hex_id(), owner: true, channel, name, size, seats: c.st.create_group_seats, lifetime,
        expires_at: lifetime_secs(lifetime).map(|s| now() + s), my_slot: 1, owner_device: c.g.device.clone(),
        members: vec![me], ..Default::default()
    });
    c.g.save();
    c.g.s.groups.len() - 1
}

/// Makes a code for the first free slot of the active owned group, registers it at the relay and
/// shows it.
fn invite(c: &mut Core) {
    let Some(i) = c.g.active_index().filter(|&i| c.g.s.groups[i].owner) else { return };
    let g = &c.g.s.groups[i];
    let Some(slot) = g.free_slot(0) else { return };
    let ticket = to_vec(&Ticket { owner_device: c.g.device.clone(), group: g.id.clone(), slot, channel: g.channel });
    let Some(url) = c.g.relay.clone() else { return no_network(c) };
    for _ in 0..5 {
        let code = new_code();
        match crate::relay::invite_put(&url, &code, c.g.invite_ttl, &ticket) {
            Err(()) => return no_network(c),
            Ok(false) => continue,
            Ok(true) => {
                let g = &mut c.g.s.groups[i];
                g.invites.retain(|v| v.expires_at > now());
                g.invites.push(Invite { code: code.clone(), slot, expires_at: now() + c.g.invite_ttl as u64 });
                c.st.invite_is_channel = g.channel;
                c.st.invite_code = Some(code);
                c.g.save();
                c.set_connection(true);
                return c.open_overlay(BridgeOverlay::INVITE_CODE);
            }
        }
    }
    err(c, BridgeError::INTERNAL)
}

fn no_network(c: &mut Core) {
    c.set_connection(false);
    err(c, BridgeError::NETWORK_UNAVAILABLE);
    c.open_overlay(BridgeOverlay::NO_NETWORK);
}

/// Where an invite code stands: (group index, invite) for an owned group's live or expired code.
fn invite_of(c: &Core, code: &str) -> Option<(usize, Invite)> {
    let code = normalize_code(code)?;
    c.g.s.groups.iter().enumerate().find_map(|(i, g)| g.invites.iter().find(|v| v.code == code).map(|v| (i, v.clone())))
}

pub fn invite_remaining(c: &Core, code: &str) -> Option<u32> {
    invite_of(c, code).map(|(_, v)| v.expires_at.saturating_sub(now()).min(u32::MAX as u64) as u32)
}

fn join(c: &mut Core, code: &str, nickname: &str) {
    c.st.last_error = None;
    let Some(code) = normalize_code(code) else { return err(c, BridgeError::INVALID_INVITE_CODE) };
    if !crate::bridge::nickname_is_valid(nickname) {
        return err(c, BridgeError::INVALID_NICKNAME);
    }
    let Some(url) = c.g.relay.clone() else { return err(c, BridgeError::NETWORK_UNAVAILABLE) };
    let r = match crate::relay::invite_get(&url, &code, true) {
        Err(()) => {
            c.set_connection(false);
            return err(c, BridgeError::NETWORK_UNAVAILABLE);
        }
        Ok(r) => r,
    };
    c.set_connection(true);
    if r.status != 200 {
        return err(c, if r.status == 400 { BridgeError::INVALID_INVITE_CODE } else { BridgeError::INVITE_NOT_FOUND });
    }
    let Some(t) = from_slice::<Ticket>(&r.body).filter(|t| t.owner_device != c.g.device) else {
        return err(c, BridgeError::INVALID_INVITE_CODE);
    };
    if let Some(i) = c.g.find(&t.group) {
        return activate(c, i);
    }
    let nickname = nickname.trim().to_string();
    c.g.s.pending = Some(PendingJoin { code: code.clone(), group: t.group.clone(), owner_device: t.owner_device.clone(), nickname: nickname.clone() });
    sync::send(c, &t.owner_device, Msg::JoinRequest { group: t.group, code, nickname });
    c.g.save();
    c.st.join_in_progress = true;
    sync::flush(c);
}

/// Removes the entity of a confirmed removal; false while the peers could not be told (the
/// first time only: a second confirmation removes it and leaves the notices queued).
fn remove_entity(c: &mut Core, i: usize) -> bool {
    let g = c.g.s.groups[i].clone();
    if g.owner {
        for d in g.peers() {
            sync::send(c, &d, Msg::Removed { group: g.id.clone() });
        }
    } else {
        sync::send(c, &g.owner_device, Msg::Left { group: g.id.clone() });
    }
    if !sync::flush(c) && !c.st.termination_delivery_failed {
        c.st.termination_delivery_failed = true;
        c.g.save();
        return false;
    }
    c.g.s.groups.remove(i);
    c.g.save();
    true
}

fn close_all(c: &mut Core) {
    c.st.overlay = BridgeOverlay::NONE;
    c.st.previous_overlay = None;
    c.st.owner_restriction_slot = None;
    c.st.termination_delivery_failed = false;
    c.g.removal = None;
}

/// Pushes this device's nickname and avatar in group `i` to the peers.
pub fn publish_profile(c: &mut Core, i: usize) {
    let g = &c.g.s.groups[i];
    if g.owner {
        sync::broadcast_roster(c, i);
    } else if let Some(me) = g.member(g.my_slot) {
        let msg = Msg::Profile { group: g.id.clone(), nickname: me.nickname.clone(), avatar_rev: me.avatar_rev, avatar_blob: me.avatar_blob.clone() };
        let to = g.owner_device.clone();
        sync::send(c, &to, msg);
    }
}

fn set_avatar(c: &mut Core, image: Vec<u8>) {
    if image.is_empty() {
        return;
    }
    if let Some(f) = c.g.own_avatar_file() {
        let _ = write_atomic(&f, &image);
    }
    c.own_avatar = Some(image);
    let (rev, blob) = (c.g.s.avatar_rev + 1, hex_id());
    (c.g.s.avatar_rev, c.g.s.avatar_blob, c.g.s.avatar_uploaded) = (rev, blob.clone(), false);
    for i in 0..c.g.s.groups.len() {
        let g = &mut c.g.s.groups[i];
        let slot = g.my_slot;
        if let Some(me) = g.member_mut(slot) {
            (me.avatar_rev, me.avatar_blob) = (rev, blob.clone());
        }
    }
    c.g.save();
    sync::upload_avatar(c);
    for i in 0..c.g.s.groups.len() {
        publish_profile(c, i);
    }
    sync::flush(c);
}

/// The group actions; returns the action back when it is the shell's.
pub fn dispatch(c: &mut Core, a: BridgeAction) -> Option<BridgeAction> {
    use BridgeAction as A;
    use BridgeOverlay as O;
    use BridgeScreen as S;
    match a {
        A::SubmitCreateGroup {} if c.st.screen == S::CREATE_GROUP => {
            let st = &c.st;
            let n = c.g.in_list(BridgeEntityList::GROUPS).len() + 1;
            let name = Some(st.create_group_name.trim().to_string()).filter(|s| !s.is_empty()).unwrap_or_else(|| format!("Group {n}"));
            let size = st.create_group_size.clamp(2, st.create_group_size_max.max(2)).saturating_add(st.create_group_seats);
            let i = create(c, name, size, st.create_group_lifetime, false);
            activate(c, i);
        }
        A::OpenGroupSettings {} if c.st.screen == S::GROUP_FEED_OWNER => {
            let Some(g) = c.g.active_group().cloned() else { return None };
            c.dispatch_shell(A::OpenGroupSettings {});
            let st = &mut c.st;
            (st.create_group_name, st.create_group_size, st.create_group_lifetime, st.create_group_expires_at, st.create_group_seats) =
                (g.name, g.size.min(st.create_group_size_max), g.lifetime, g.expires_at, g.seats);
        }
        A::SaveGroupSettings {} if c.st.screen == S::EDIT_GROUP => {
            let Some(i) = c.g.active_index() else { return None };
            let st = &c.st;
            let g = &mut c.g.s.groups[i];
            let top = g.members.iter().map(|m| m.slot).max().unwrap_or(1);
            g.size = st.create_group_size.clamp(2, st.create_group_size_max.max(2)).saturating_add(g.seats).max(top);
            if !st.create_group_name.trim().is_empty() {
                g.name = st.create_group_name.trim().to_string();
            }
            if st.create_group_lifetime != g.lifetime {
                g.lifetime = st.create_group_lifetime;
                g.expires_at = lifetime_secs(g.lifetime).map(|s| now() + s);
            }
            c.g.save();
            sync::broadcast_roster(c, i);
            sync::flush(c);
            c.dispatch_shell(A::NavigateBack {});
        }
        A::CheckSeatsPassword { code } => {
            c.st.last_error = None;
            let r = c.g.relay.clone().ok_or(()).and_then(|u| crate::relay::seats_check(&u, code.trim()));
            c.set_connection(r.is_ok());
            match r {
                Err(()) => err(c, BridgeError::NETWORK_UNAVAILABLE),
                Ok(Some(reason)) if reason == "izraskhodovan" => err(c, BridgeError::SEATS_PASSWORD_USED),
                Ok(Some(reason)) if reason == "slishkom_mnogo" => err(c, BridgeError::SEATS_CAPACITY_TOO_LARGE),
                Ok(Some(_)) => err(c, BridgeError::SEATS_PASSWORD_INVALID),
                Ok(None) => err(c, BridgeError::SEATS_PASSWORD_INVALID), // no seats are ever sold here
            }
        }
        A::GenerateGroupInvite {} => invite(c),
        A::SubmitCreateChannel {} if c.st.consent_given => {
            let i = create(c, String::new(), CHANNEL_SLOTS, BridgeGroupLifetime::UNLIMITED, true);
            c.g.active = Some(c.g.s.groups[i].id.clone());
            c.st.active_list = Some(BridgeEntityList::CHANNELS);
            invite(c);
            // Without its code from the relay the channel is not kept.
            if c.st.overlay != O::INVITE_CODE {
                c.g.s.groups.remove(i);
                c.g.save();
            }
        }
        A::SetPendingChannelDetails { invite_code, channel_name, initiator_nickname } => {
            let Some((i, _)) = invite_of(c, &invite_code) else { return None };
            let nick = initiator_nickname.trim();
            c.st.last_error = (!nick.is_empty() && !crate::bridge::nickname_is_valid(nick)).then_some(BridgeError::INVALID_NICKNAME);
            let g = &mut c.g.s.groups[i];
            g.name = channel_name.trim().chars().take(64).collect();
            if c.st.last_error.is_none() && !nick.is_empty() {
                let slot = g.my_slot;
                if let Some(me) = g.member_mut(slot) {
                    me.nickname = Some(nick.to_string());
                }
            }
            c.g.save();
            sync::broadcast_roster(c, i);
            sync::flush(c);
        }
        A::SaveInvite {} => {
            if let Some((i, _)) = c.st.invite_code.clone().and_then(|code| invite_of(c, &code)) {
                if c.g.s.groups[i].channel && c.st.screen != S::CHANNEL_CHAT {
                    activate(c, i);
                }
            }
        }
        A::SubmitJoinByCode { code } => join(c, &code, "—"),
        A::SubmitJoinByCodeNamed { code, nickname } => join(c, &code, &nickname),
        A::PollPendingInvites {} => {
            sync::tick(c);
        }
        A::SelectEntityByIndex { list, index } => {
            if let Some(i) = c.g.at(list, index) {
                activate(c, i);
            }
        }
        A::RequestEntityRemoval { list, index } => {
            let Some(i) = c.g.at(list, index) else { return None };
            let g = &c.g.s.groups[i];
            let o = match (g.channel, g.owner) {
                (false, true) => O::REMOVE_GROUP_CONFIRM,
                (false, false) => O::LEAVE_GROUP_CONFIRM,
                (true, true) => O::REMOVE_CHANNEL_CONFIRM,
                (true, false) => O::LEAVE_CHANNEL_CONFIRM,
            };
            c.g.removal = Some(Removal::Entity { list, index });
            c.st.termination_delivery_failed = false;
            c.open_overlay(o);
        }
        A::RequestLeaveGroup { index } => {
            return dispatch(c, A::RequestEntityRemoval { list: BridgeEntityList::MEMBERSHIP, index });
        }
        A::ConfirmEntityRemoval {} | A::ConfirmLeaveGroup {} => {
            let Some(Removal::Entity { list, index }) = c.g.removal.clone() else { return None };
            let Some(i) = c.g.at(list, index) else { return Some(A::CloseOverlay {}) };
            if remove_entity(c, i) {
                let back = c.st.previous_overlay;
                close_all(c);
                refresh(c);
                if let Some(o) = back.filter(|o| matches!(o, O::GROUPS_LIST | O::MEMBERSHIP_LIST | O::CHANNELS_LIST)) {
                    c.st.overlay = o;
                }
            }
        }
        A::LongTapParticipant { slot_index } => {
            let Some(g) = c.g.active_group() else { return None };
            let Some(m) = g.member(slot_index).filter(|_| slot_index != g.my_slot).cloned() else { return None };
            let owner = g.owner;
            let st = &mut c.st;
            (st.restriction_block_plain, st.restriction_block_priority, st.restriction_block_for_me, st.restriction_block_for_all) =
                (m.block_plain, m.block_priority, m.block_for_me, m.block_for_all);
            c.open_overlay(if owner { O::OWNER_RESTRICTION } else { O::PERSONAL_MUTE });
            c.st.owner_restriction_slot = Some(slot_index);
        }
        A::OpenChannelBlock { index } => {
            let Some(i) = c.g.at(BridgeEntityList::CHANNELS, index) else { return None };
            let before = c.g.active.replace(c.g.s.groups[i].id.clone());
            c.g.before_block.get_or_insert(before);
            c.st.active_list = Some(BridgeEntityList::CHANNELS);
            let muted = c.g.s.groups[i].muted_until > now();
            (c.st.restriction_block_plain, c.st.restriction_block_priority) = (muted, false);
            c.open_overlay(O::PERSONAL_MUTE);
            c.st.owner_restriction_slot = None;
        }
        A::SetParticipantBlock { block_plain, block_priority, block_for_me, block_for_all, block_secs } => {
            let Some(i) = c.g.active_index() else { return None };
            let until = match block_secs { Some(s) if block_plain || block_priority => now().saturating_add(s), _ => 0 };
            let Some(slot) = c.st.owner_restriction_slot else {
                c.g.s.groups[i].muted_until = if block_plain { until.max(1) } else { 0 };
                c.st.restriction_block_plain = block_plain;
                c.g.save();
                return None;
            };
            let g = &mut c.g.s.groups[i];
            let Some(m) = g.member_mut(slot) else { return None };
            (m.block_plain, m.block_priority, m.block_for_me, m.block_for_all, m.block_until) =
                (block_plain, block_priority, block_for_me, block_for_all, until);
            let (device, id, owner) = (m.device.clone(), g.id.clone(), g.owner);
            let st = &mut c.st;
            (st.restriction_block_plain, st.restriction_block_priority, st.restriction_block_for_me, st.restriction_block_for_all) =
                (block_plain, block_priority, block_for_me, block_for_all);
            c.g.save();
            if owner {
                let on = block_for_all || block_for_me;
                sync::send(c, &device, Msg::Restrict { group: id, block_plain: block_plain && on, block_priority: block_priority && on, until, for_me: !block_for_all });
                sync::flush(c);
            }
        }
        A::RequestRemoveParticipant { slot_index } => {
            if c.g.active_group().is_some_and(|g| g.owner && g.member(slot_index).is_some() && slot_index != g.my_slot) {
                c.st.termination_delivery_failed = false;
                c.open_overlay(O::REMOVE_PARTICIPANT_CONFIRM);
                c.st.owner_restriction_slot = Some(slot_index);
            }
        }
        A::ConfirmRemoveParticipant {} => {
            let (Some(i), Some(slot)) = (c.g.active_index(), c.st.owner_restriction_slot) else { return None };
            let g = &c.g.s.groups[i];
            let Some(m) = g.member(slot).filter(|_| g.owner).cloned() else { return None };
            sync::send(c, &m.device, Msg::Removed { group: g.id.clone() });
            if !sync::flush(c) && !c.st.termination_delivery_failed {
                c.st.termination_delivery_failed = true;
                return None;
            }
            c.g.s.groups[i].members.retain(|x| x.slot != slot);
            c.g.save();
            sync::broadcast_roster(c, i);
            sync::flush(c);
            close_all(c);
        }
        A::LongTapSelfSlot { zone, .. } if c.g.active_group().is_some() => {
            c.open_overlay(if zone == SelfSlotZone::AVATAR { O::SELF_AVATAR_EDIT } else { O::SELF_PROFILE_EDIT });
        }
        A::SetOwnNickname { list, index, nickname } => {
            let Some(i) = c.g.at(list, index) else { return None };
            let nick = nickname.map(|n| n.trim().to_string()).filter(|n| !n.is_empty());
            if nick.as_deref().is_some_and(|n| !crate::bridge::nickname_is_valid(n)) {
                err(c, BridgeError::INVALID_NICKNAME);
                return None;
            }
            let g = &mut c.g.s.groups[i];
            let slot = g.my_slot;
            if let Some(me) = g.member_mut(slot) {
                me.nickname = nick;
            }
            c.g.save();
            publish_profile(c, i);
            sync::flush(c);
            c.st.last_error = None;
            if c.st.overlay == O::SELF_PROFILE_EDIT {
                c.close_overlay();
            }
        }
        A::SetOwnAvatar { image } => set_avatar(c, image.0),
        A::CloseOverlay {} | A::NavigateBack {} if c.st.overlay == O::INVITE_CODE => {
            c.close_overlay();
            // A new channel closed before it got its name is not kept.
            let invited = c.st.invite_code.take().and_then(|code| invite_of(c, &code)).map(|(i, _)| i);
            if let Some(i) = invited.filter(|&i| c.g.s.groups[i].channel && c.g.s.groups[i].name.is_empty()) {
                c.g.s.groups.remove(i);
                c.g.save();
            }
        }
        a => return Some(a),
    }
    None
}

#[cfg(test)]
#[path = "../tests/groups.rs"]
pub mod tests;
