//! Priority messages: the recipients chosen in the feed (`TogglePriorityRecipient`,
//! `TapPriorityAll`), the compose panel (draft and up to ten files staged by the app under
//! `files/priority_compose`), sending one priority message into the dialog with each recipient,
//! and the monitor rows of the priority list. Acknowledging is in dialogs.rs.

use crate::bridge::Core;
use crate::dialogs::{self, MAX_FILES, MAX_TEXT_BYTES};
use crate::types::*;
use crate::wire::Bytes;

/// The peers of the active group that can be chosen.
fn peers(c: &Core) -> Vec<u8> {
    c.g.active_group().map(|g| g.members.iter().filter(|m| m.slot != g.my_slot).map(|m| m.slot).collect()).unwrap_or_default()
}

fn chosen(c: &Core) -> Vec<u8> {
    let Some(g) = c.g.active_group() else { return vec![] };
    let p = peers(c);
    let mut v: Vec<u8> = c.dlg.selected.get(&g.id).map(|s| s.iter().copied().filter(|x| p.contains(x)).collect()).unwrap_or_default();
    v.sort_unstable();
    v
}

fn set_chosen(c: &mut Core, v: Vec<u8>) {
    if let Some(id) = c.g.active.clone() {
        c.dlg.selected.insert(id, v);
    }
}

fn clear_compose(c: &mut Core) {
    c.dlg.meta.prio_draft = None;
    c.dlg.meta.prio_files.clear();
    dialogs::save_meta(c);
}

/// Sends the priority text and files into the dialog with each chosen recipient (or, with none
/// chosen, the open dialog); true when something went.
fn send(c: &mut Core, text: String, files: &[BridgeOutgoingAttachment]) -> bool {
    if c.st.priority_block_remaining_secs.is_some() || text.len() > MAX_TEXT_BYTES || files.len() > MAX_FILES {
        return false;
    }
    let text = text.trim().to_string();
    if text.is_empty() && files.is_empty() {
        return false;
    }
    let Some(gi) = c.g.active_index() else { return false };
    let mut keys: Vec<String> = chosen(c).into_iter().filter_map(|s| dialogs::dialog_of(c, gi, s)).collect();
    if keys.is_empty() {
        keys.extend(dialogs::open_key(c));
    }
    keys.retain(|k| dialogs::may_send(c, k, true));
    if keys.is_empty() {
        return false;
    }
    // Every copy gets its own attachments; all are checked before anything is sent.
    let mut per: Vec<Vec<dialogs::Att>> = vec![];
    for _ in &keys {
        if files.is_empty() {
            per.push(vec![]);
        } else {
            match crate::parcels::atts_of(c, files) {
                Some(a) => per.push(a),
                None => return false,
            }
        }
    }
    let batch = u64::from_be_bytes(dialogs::new_id().0[..8].try_into().unwrap_or([0; 8])) | 1;
    for (k, atts) in keys.iter().zip(per) {
        dialogs::add_sent(c, k, text.clone(), true, atts, batch);
    }
    c.st.last_error = None;
    crate::sync::flush(c);
    true
}

pub fn dispatch(c: &mut Core, a: BridgeAction) -> Option<BridgeAction> {
    use BridgeAction as A;
    use BridgeOverlay as O;
    match a {
        A::SetPriorityDraft { text } => {
            if text.len() <= MAX_TEXT_BYTES {
                c.dlg.meta.prio_draft = Some(text).filter(|t| !t.is_empty());
                dialogs::save_meta(c);
            }
        }
        A::AddPriorityFiles { files } => {
            if !files.is_empty() && c.dlg.meta.prio_files.len() + files.len() <= MAX_FILES {
                c.dlg.meta.prio_files.extend(files);
                dialogs::save_meta(c);
            }
        }
        A::RemovePriorityFile { index } => {
            if (index as usize) < c.dlg.meta.prio_files.len() {
                c.dlg.meta.prio_files.remove(index as usize);
                dialogs::save_meta(c);
            }
        }
        A::RenamePriorityFile { index, name } => {
            let name = name.trim().to_string();
            if let Some(f) = c.dlg.meta.prio_files.get_mut(index as usize).filter(|_| !name.is_empty()) {
                f.display_name = Some(name);
                dialogs::save_meta(c);
            }
        }
        A::TogglePriorityRecipient { slot_index } => {
            if peers(c).contains(&slot_index) {
                let mut v = chosen(c);
                match v.iter().position(|&s| s == slot_index) {
                    Some(p) => drop(v.remove(p)),
                    None => v.push(slot_index),
                }
                set_chosen(c, v);
            }
        }
        A::TapPriorityAll {} => {
            let (p, v) = (peers(c), chosen(c));
            set_chosen(c, if !p.is_empty() && v.len() == p.len() { vec![] } else { p });
        }
        A::TapPriorityCount {} if c.g.active_group().is_some() => {
            c.open_overlay(if chosen(c).is_empty() { O::PRIORITY_LIST } else { O::PRIORITY_SEND });
        }
        A::CancelPriorityCompose {} => {
            clear_compose(c);
            if c.st.overlay == O::PRIORITY_SEND {
                c.close_overlay();
            }
        }
        A::SendPriority {} => {
            let text = c.dlg.meta.prio_draft.clone().unwrap_or_default();
            let files = c.dlg.meta.prio_files.clone();
            if send(c, text, &files) {
                clear_compose(c);
                set_chosen(c, vec![]);
                if c.st.overlay == O::PRIORITY_SEND {
                    c.close_overlay();
                }
            }
        }
        A::SendPriorityFiles { files } => {
            send(c, String::new(), &files);
        }
        A::SendPriorityFile { path, display_name } => {
            send(c, String::new(), &[BridgeOutgoingAttachment { path, display_name, view_only: false }]);
        }
        a => return Some(a),
    }
    None
}

/// The priority fields of appState for the active group.
pub fn refresh(c: &mut Core) {
    let (p, v) = (peers(c), chosen(c));
    let rows = monitor_rows(c);
    let st = &mut c.st;
    st.priority_count = v.len().min(u8::MAX as usize) as u8;
    st.priority_all_active = !p.is_empty() && v.len() == p.len();
    st.priority_selected_slots = Bytes(v);
    st.priority_draft = c.dlg.meta.prio_draft.clone();
    st.priority_files = c.dlg.meta.prio_files.iter().map(|f| {
        f.display_name.clone().filter(|n| !n.trim().is_empty()).unwrap_or_else(|| {
            std::path::Path::new(&f.path).file_name().map(|n| n.to_string_lossy().into_owned()).unwrap_or_default()
        })
    }).collect();
    st.priority_monitor_rows = rows;
}

pub fn compose_paths(c: &mut Core) -> Vec<String> {
    dialogs::ensure(c);
    c.dlg.meta.prio_files.iter().map(|f| f.path.clone()).collect()
}

/// The priority messages of the active group waiting for acknowledgement: one row per send of
/// this device (its recipients still to acknowledge) and one per message it has to acknowledge.
fn monitor_rows(c: &Core) -> Vec<BridgePriorityMonitorRow> {
    let Some(g) = c.g.active_group() else { return vec![] };
    let mut sent: Vec<(u64, u64, Vec<u32>)> = vec![];
    let mut got: Vec<(u64, BridgePriorityMonitorRow)> = vec![];
    for d in c.dlg.map.values().filter(|d| d.group == g.id) {
        for e in d.entries.iter().filter(|e| e.priority && e.notice.is_none()) {
            if e.from_self && !e.awaiting.is_empty() {
                let slots = e.awaiting.iter().map(|&s| s as u32);
                match sent.iter_mut().find(|r| r.0 == e.batch && e.batch != 0) {
                    Some(r) => r.2.extend(slots),
                    None => sent.push((e.batch, e.sent_at, slots.collect())),
                }
            } else if !e.from_self && !e.acked {
                got.push((e.sent_at, BridgePriorityMonitorRow { sender_slot: e.slot as u32, recipient_slots: vec![g.my_slot as u32] }));
            }
        }
    }
    let mut rows: Vec<(u64, BridgePriorityMonitorRow)> = sent.into_iter().map(|(_, t, mut s)| {
        s.sort_unstable();
        s.dedup();
        (t, BridgePriorityMonitorRow { sender_slot: g.my_slot as u32, recipient_slots: s })
    }).collect();
    rows.extend(got);
    rows.sort_by_key(|r| r.0);
    rows.into_iter().map(|r| r.1).collect()
}
