use super::*;
use crate::bridge::Bridge;
use crate::groups::tests::{act, device, group_of, relay, Relay};
use BridgeAction as A;

/// An owner and a member of one group, each with the other's chat open.
pub fn pair(tag: &str) -> (Relay, Bridge, Bridge, Vec<PathBuf>) {
    let r = relay();
    let (o, d1) = device(&format!("{tag}-o"), &r.1);
    let (m, d2) = device(&format!("{tag}-m"), &r.1);
    group_of(&o, &[&m]);
    act(&o, A::CloseOverlay {});
    assert_eq!(act(&o, A::TapParticipant { slot_index: 2 }).screen, BridgeScreen::CHAT);
    act(&m, A::TapParticipant { slot_index: 1 });
    (r, o, m, vec![d1, d2])
}
pub fn tick(b: &Bridge) {
    crate::sync::connection_tick(b);
}
pub fn msgs(b: &Bridge) -> Vec<BridgeDialogMessage> {
    b.with(|c| window(c, 0)).messages
}
fn states(b: &Bridge) -> Vec<(BridgeDeliveryState, bool)> {
    msgs(b).iter().map(|m| (m.delivery, m.is_read)).collect()
}

#[test]
fn text_delivery_vanish_and_deletion() {
    let (r, o, m, dirs) = pair("chat");
    use BridgeDeliveryState as D;
    let r0 = o.with(revision);
    let st = act(&o, A::SendMessage { peer_slot_index: 2, text: "hello".into() });
    assert!(r0 > 0 && o.with(revision) > r0);
    assert!(st.offline_notice.is_none() && st.dialog_compose_key.as_deref().is_some_and(|k| k.len() == 75));
    assert_eq!(states(&o), vec![(D::SENT, false)]);
    tick(&m);
    let got = msgs(&m);
    assert_eq!((got[0].text.as_str(), got[0].from_self, got[0].is_read), ("hello", false, false));
    let st = m.lock().st.clone();
    assert!(st.notify_membership_regular && st.arrived_regular == 1 && st.unread_regular_total == 1);
    assert_eq!(m.with(|c| participants(c))[0].unread_count, 1);
    tick(&o);
    assert_eq!(states(&o), vec![(D::RECEIVED, false)]);
    act(&m, A::MarkDialogSeen { peer_slot_index: 1, upto_sent_at: got[0].sent_at_unix });
    assert!(!m.lock().st.notify_global_regular);
    tick(&o);
    assert_eq!(states(&o), vec![(D::RECEIVED, true)]);
    // The size limit: 24 000 bytes pass, one more is refused; blank text is not sent.
    act(&o, A::SendMessage { peer_slot_index: 2, text: "я".repeat(12_000) });
    act(&o, A::SendMessage { peer_slot_index: 2, text: "x".repeat(24_001) });
    act(&o, A::SendMessage { peer_slot_index: 2, text: "  ".into() });
    assert_eq!(msgs(&o).len(), 2);
    // Offline: queued with the notice, sent once the relay answers again.
    let url = o.with(|c| c.g.relay.replace("http://127.0.0.1:1".into()));
    let st = act(&o, A::SendMessage { peer_slot_index: 2, text: "later".into() });
    assert_eq!((st.offline_notice, msgs(&o)[2].delivery), (Some(BridgeOfflineNotice::MESSAGE_QUEUED), D::PENDING));
    o.with(|c| c.g.relay = url);
    tick(&o);
    assert_eq!(msgs(&o)[2].delivery, D::SENT);
    assert_eq!(o.lock().st.offline_notice, None);
    // Edit, then delete for both; a restart keeps the rest.
    let txn = msgs(&o)[2].client_txn_id;
    act(&o, A::EditOwnMessage { message_index: 2, text: Some("now".into()), attachment_index: None, name: None, message_txn: Some(txn) });
    tick(&m);
    assert_eq!(msgs(&m).iter().map(|x| x.text.len()).collect::<Vec<_>>(), vec![5, 24_000, 3]);
    act(&o, A::ToggleChatMessageSelected { index: 1 });
    let st = act(&o, A::RequestDeleteChatSelection {});
    assert!(st.chat_selection_confirming && st.chat_selection == vec![1]);
    act(&o, A::ConfirmDeleteChatSelectionForBoth {});
    tick(&m);
    assert_eq!(msgs(&m).iter().map(|x| x.text.as_str()).collect::<Vec<_>>(), vec!["hello", "now"]);
    drop(m);
    let m = Bridge::open_persistent(&dirs[1].to_string_lossy());
    act(&m, A::SelectEntityByIndex { list: BridgeEntityList::MEMBERSHIP, index: 0 });
    act(&m, A::TapParticipant { slot_index: 1 });
    assert_eq!(msgs(&m).len(), 2);
    // The vanish timer: a notice on both sides; later messages disappear for both (two seconds
    // in whole seconds last over one, and are over after 2.1).
    act(&o, A::SetDialogVanish { secs: 2 });
    act(&o, A::SendMessage { peer_slot_index: 2, text: "gone soon".into() });
    tick(&m);
    assert_eq!(m.lock().st.dialog_vanish_secs, 2);
    assert_eq!(msgs(&m)[2].vanish_notice_secs, Some(2));
    assert_eq!(msgs(&m).len(), 4);
    std::thread::sleep(std::time::Duration::from_millis(2100));
    tick(&m);
    tick(&o);
    assert_eq!((msgs(&m).len(), msgs(&o).len()), (3, 3));
    act(&m, A::ConfirmDeleteAllChatMessages {});
    assert!(msgs(&m).is_empty() && msgs(&o).len() == 3);
    drop(r);
    dirs.iter().for_each(|d| drop(std::fs::remove_dir_all(d)));
}

/// "Only for me" pauses a member's sending towards the owner alone; "for everyone" towards all.
#[test]
fn restriction_scope() {
    let r = relay();
    let (o, d1) = device("scope-o", &r.1);
    let (a, d2) = device("scope-a", &r.1);
    let (b, d3) = device("scope-b", &r.1);
    group_of(&o, &[&a, &b]);
    let may = |slot: u8| a.with(|c| dialog_of(c, 0, slot).is_some_and(|k| may_send(c, &k, false)));
    for (for_me, for_all, to_b) in [(true, false, true), (false, true, false)] {
        act(&o, A::LongTapParticipant { slot_index: 2 });
        act(&o, A::SetParticipantBlock { block_plain: true, block_priority: false, block_for_me: for_me, block_for_all: for_all, block_secs: Some(600) });
        tick(&a);
        assert_eq!((may(1), may(3)), (false, to_b));
    }
    drop(r);
    [d1, d2, d3].iter().for_each(|d| drop(std::fs::remove_dir_all(d)));
}

#[test]
fn channel_feed_owner_posts_followers_read() {
    let r = relay();
    let (o, d1) = device("chan-o", &r.1);
    let (f, d2) = device("chan-f", &r.1);
    act(&o, A::TapChannelPlusOne {});
    let code = act(&o, A::SubmitCreateChannel {}).invite_code.unwrap();
    act(&o, A::SetPendingChannelDetails { invite_code: code.clone(), channel_name: "News".into(), initiator_nickname: "Ed".into() });
    act(&o, A::SaveInvite {});
    act(&f, A::TapChannelPlusOne {});
    act(&f, A::SubmitJoinByCodeNamed { code, nickname: "Fay".into() });
    tick(&o);
    tick(&f);
    let st = act(&o, A::CloseOverlay {});
    assert_eq!((st.screen, st.dialog_peer_slot, st.dialog_peer_name.as_deref()), (BridgeScreen::CHANNEL_CHAT, Some(1), Some("News")));
    assert_eq!(f.lock().st.screen, BridgeScreen::CHANNEL_CHAT);
    act(&o, A::SendMessage { peer_slot_index: 1, text: "first post".into() });
    act(&o, A::SendChannelPriority { text: "read me".into() });
    // A follower reads but does not post.
    act(&f, A::SendMessage { peer_slot_index: 1, text: "reply".into() });
    tick(&f);
    let got = msgs(&f);
    assert_eq!(got.iter().map(|m| (m.text.as_str(), m.from_self, m.is_priority)).collect::<Vec<_>>(),
        vec![("first post", false, false), ("read me", false, true)]);
    assert!(f.lock().st.channels_priority_unread == vec![true]);
    act(&f, A::AcknowledgePriority { message_index: 1 });
    tick(&o);
    assert!(msgs(&o)[1].acknowledged && msgs(&o)[0].delivery == BridgeDeliveryState::RECEIVED);
    // The app confirms the changes it has taken.
    let ch = o.with(pending_changes);
    assert_eq!(ch.len(), 1);
    assert!(o.with(|c| confirm(c, &ch[0].address, ch[0].revision)) && o.with(pending_changes).is_empty());
    drop(r);
    [d1, d2].iter().for_each(|d| drop(std::fs::remove_dir_all(d)));
}
