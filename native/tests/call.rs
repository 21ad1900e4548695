use super::*;
use crate::groups::tests::{act, device, group_of, relay};

fn cl(h: u64) -> u64 {
    crate::abi::clone_handle::<Scope>(h).unwrap()
}
fn ev(b: &Bridge) -> BridgeCallOwnerEvent {
    next_event(b, 5000).expect("an owner event")
}
fn scope_of(e: &BridgeCallOwnerEventKind) -> u64 {
    match e {
        BridgeCallOwnerEventKind::OutgoingRequested { scope, .. } | BridgeCallOwnerEventKind::IncomingSignal { scope, .. }
        | BridgeCallOwnerEventKind::ScopeDestroyed { scope } => *scope,
        _ => panic!("no scope"),
    }
}
fn sig(t: BridgeCallPacketType, id: &[u8], seq: u64, body: Vec<u8>) -> BridgeCallSignal {
    BridgeCallSignal { packet_type: t, call_id: Bytes(id.to_vec()), direction_sequence: seq, negotiation_revision: 0, body: Bytes(body) }
}

/// Two devices of one group: a tap, the offer with its grant, TURN, the answer, the call line,
/// and the scope's end when the group goes.
#[test]
fn call_between_two_devices() {
    let r = relay();
    let (a, d1) = device("call-a", &r.1);
    let (bb, d2) = device("call-b", &r.1);
    group_of(&a, &[&bb]);
    // No peer open: nothing happens. Then the chat with slot 2.
    act(&a, BridgeAction::TapVoiceCall {});
    assert!(next_event(&a, 50).is_none());
    act(&a, BridgeAction::TapParticipant { slot_index: 2 });
    act(&a, BridgeAction::TapVoiceCall {});
    let e = ev(&a);
    let BridgeCallOwnerEventKind::OutgoingRequested { ref peer_name, .. } = e.event else { panic!() };
    assert_eq!(peer_name, "Ann");
    let sa = scope_of(&e.event);
    assert!(acknowledge(&mut a.lock(), e.sequence));
    let reference = take::<Scope>(cl(sa)).unwrap().reference();
    let sa2 = restore(&a, &reference).unwrap();
    let id = [7u8; 16];
    assert!(is_compatible(&a, cl(sa)).unwrap());
    assert!(register_attempt(&a, cl(sa), &id).unwrap());
    assert!(!register_attempt(&a, cl(sa), &[8u8; 16]).unwrap());
    let g = issue_grant(&a, cl(sa), &id).unwrap().unwrap();
    let t = turn_credentials(&a, cl(sa), &id, &g.opaque.0).unwrap().unwrap();
    assert!(t.urls.iter().all(|u| u.starts_with("turn")) && !t.password.is_empty());
    let offer = crate::objects::offer_body(g.opaque.0.clone(), "v=0".into(), 0);
    let out = send_packet(&a, cl(sa), sig(BridgeCallPacketType::OFFER, &id, 1, offer)).unwrap();
    assert_eq!(out, CallSendOutcome::Accepted {});
    // The callee gets the offer from "Bob"'s device in slot 1, and can check the grant.
    let e = ev(&bb);
    let BridgeCallOwnerEventKind::IncomingSignal { ref packet, incoming_wins_simultaneous_call, .. } = e.event else { panic!() };
    let wins_a = a.lock().g.device < bb.lock().g.device;
    assert_eq!(incoming_wins_simultaneous_call, !wins_a);
    let body = crate::objects::read_offer(&packet.body.0, 0).unwrap();
    let sb = scope_of(&e.event);
    let v = validate_grant(&bb, cl(sb), &id, &body.grant.0).unwrap().unwrap();
    assert!(v.remaining_millis > 80_000);
    assert!(validate_grant(&bb, cl(sb), &[1; 16], &body.grant.0).unwrap().is_none());
    assert!(turn_credentials(&bb, cl(sb), &id, &body.grant.0).unwrap().is_some());
    // An answer goes back; the owner's VoiceCall actions reach the queue.
    send_packet(&bb, sb, sig(BridgeCallPacketType::ANSWER, &id, 2, b"x".to_vec())).unwrap();
    assert!(matches!(ev(&a).event, BridgeCallOwnerEventKind::IncomingSignal { packet: BridgeCallPacket { packet_type: BridgeCallPacketType::ANSWER, .. }, .. }));
    act(&a, BridgeAction::VoiceCall { action: BridgeVoiceCallAction::END_CURRENT });
    assert!(matches!(ev(&a).event, BridgeCallOwnerEventKind::UserAction { v1: BridgeCallOwnerAction::END_CURRENT }));
    // One line per call; it is a message of the dialog with Ann.
    let line = BridgeCallLine { outgoing: true, outcome: BridgeCallOutcome::TALKED, started_at_unix: 5, talk_from_unix: 6, talk_to_unix: 9 };
    assert!(call_line(&a, cl(sa), &id, line.clone()).unwrap());
    assert!(!call_line(&a, cl(sa), &id, line.clone()).unwrap());
    let ann = bb.lock().g.device.clone();
    let gid = a.lock().g.s.groups[0].id.clone();
    assert_eq!(a.with(|c| dialog_messages(c, &gid, &ann))[0].call, Some(line));
    // Unacknowledged events come again to a new owner; removing the group ends the scope.
    attach(&mut a.lock());
    assert!(matches!(ev(&a).event, BridgeCallOwnerEventKind::IncomingSignal { .. }));
    a.with(|c| c.g.s.groups.clear());
    assert!(matches!(next_event(&a, 5000).map(|e| e.event), Some(BridgeCallOwnerEventKind::UserAction { .. })));
    assert!(matches!(ev(&a).event, BridgeCallOwnerEventKind::ScopeDestroyed { .. }));
    assert!(restore(&a, &reference).is_none());
    assert_eq!(send(&a, &take::<Scope>(sa2).unwrap().0, sig(BridgeCallPacketType::HANGUP, &id, 3, vec![])), CallSendOutcome::Rejected {});
    for d in [d1, d2] {
        let _ = std::fs::remove_dir_all(d);
    }
}
