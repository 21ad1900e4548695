use super::*;
use crate::dialogs::tests::{msgs, pair, tick};
use crate::groups::tests::act;
use BridgeAction as A;

fn settle(b: &Bridge) {
    while b.with(has_work) {
        wake(b);
    }
}

#[test]
fn attachment_crossing_and_priority_ack() {
    let (r, o, m, dirs) = pair("att");
    let src = dirs[0].join("pic.bin");
    let body: Vec<u8> = (0..600_000u32).map(|i| (i % 251) as u8).collect();
    std::fs::write(&src, &body).unwrap();
    let f = |vo| BridgeOutgoingAttachment { path: src.to_string_lossy().into(), display_name: Some(" Photo.JPG ".into()), view_only: vo };
    // Eleven files, or one that cannot be read, send nothing.
    act(&o, A::SendFiles { peer_slot_index: 2, files: vec![f(false); 11], priority: false });
    let bad = BridgeOutgoingAttachment { path: "/nonexistent".into(), ..f(false) };
    let st = act(&o, A::SendFiles { peer_slot_index: 2, files: vec![f(false), bad], priority: false });
    assert_eq!((st.last_error, msgs(&o).len()), (Some(BridgeError::ATTACHMENT_UNREADABLE), 0));
    act(&o, A::SendFiles { peer_slot_index: 2, files: vec![f(false), f(true)], priority: false });
    assert_eq!(o.with(source_paths), vec![src.to_string_lossy().to_string()]);
    settle(&o);
    let sent = &msgs(&o)[0];
    assert!(o.with(source_paths).is_empty() && sent.delivery == BridgeDeliveryState::SENT);
    assert!(sent.attachments.iter().all(|a| a.transfer == BridgeTransferState::DESCRIPTOR_ACCEPTED_BY_RELAY && a.mime == "image/jpeg"));
    tick(&m);
    assert_eq!(msgs(&m)[0].attachments[0].transfer, BridgeTransferState::ANNOUNCED);
    settle(&m);
    let got = msgs(&m)[0].attachments.clone();
    assert_eq!((got[0].transfer, got[0].parts_done, got[0].parts_total, got[0].filename.as_str()), (BridgeTransferState::READY, 3, 3, "Photo.JPG"));
    // The reader over the received file; the view-only one cannot be saved.
    let key = m.lock().st.dialog_compose_key.clone().unwrap();
    let h = m.with(|c| open_reader(c, &key, 1, &got[0].attachment_id.0)).unwrap();
    let rd = crate::abi::take::<Reader>(h).unwrap();
    assert_eq!((rd.size, rd.view_only, rd.read_at(Some(299_990), 20).unwrap()), (600_000, false, body[299_990..300_010].to_vec()));
    assert!(m.with(|c| open_reader(c, &key, 2, &got[0].attachment_id.0)).is_err());
    let vo = crate::abi::take::<Reader>(m.with(|c| open_reader(c, &key, 1, &got[1].attachment_id.0)).unwrap()).unwrap();
    assert!(vo.view_only);
    let out = dirs[1].join("saved.jpg");
    let save = |i: usize| A::SaveAttachment { peer_slot_index: 1, attachment_id: got[i].attachment_id.clone(), target_path: out.to_string_lossy().into() };
    assert_eq!(act(&m, save(1)).last_error, Some(BridgeError::ATTACHMENT_UNREADABLE));
    assert_eq!(act(&m, save(0)).last_error, None);
    assert_eq!(std::fs::read(&out).unwrap(), body);
    // Gone from the relay: asked again, the sender uploads it once more.
    m.with(|c| c.dlg.map.values_mut().flat_map(|d| d.entries.iter_mut()).for_each(|e| e.atts[1].state = BridgeTransferState::UNAVAILABLE));
    act(&m, A::RequestAttachmentAgain { peer_slot_index: 1, attachment_id: got[1].attachment_id.clone() });
    assert!(!m.with(has_work));
    tick(&o);
    settle(&o);
    tick(&m);
    settle(&m);
    assert_eq!(msgs(&m)[0].attachments[1].transfer, BridgeTransferState::READY);
    // A priority message to the chosen recipient, acknowledged: "read at" on the sender's side.
    act(&o, A::TogglePriorityRecipient { slot_index: 2 });
    act(&o, A::SetPriorityDraft { text: "urgent".into() });
    assert_eq!(act(&o, A::TapPriorityCount {}).overlay, BridgeOverlay::PRIORITY_SEND);
    let st = act(&o, A::SendPriority {});
    assert_eq!((st.overlay, st.priority_draft.clone(), st.priority_count), (BridgeOverlay::NONE, None, 0));
    let row = BridgePriorityMonitorRow { sender_slot: 1, recipient_slots: vec![2] };
    assert_eq!(st.priority_monitor_rows, vec![row.clone()]);
    tick(&m);
    let st = m.lock().st.clone();
    assert!(st.notify_membership_priority && st.arrived_priority == 1);
    assert_eq!(st.priority_monitor_rows, vec![row]);
    assert!(msgs(&m)[1].is_priority && !msgs(&m)[1].acknowledged);
    let st = act(&m, A::AcknowledgePriority { message_index: 1 });
    assert!(!st.notify_global_priority && st.priority_monitor_rows.is_empty());
    tick(&o);
    let p = &msgs(&o)[1];
    assert!(p.acknowledged && p.acknowledged_at_unix > 0 && o.lock().st.priority_monitor_rows.is_empty());
    assert_eq!(o.with(|c| crate::dialogs::participants(c))[1].priority_acked, 1);
    drop(r);
    dirs.iter().for_each(|d| drop(std::fs::remove_dir_all(d)));
}
