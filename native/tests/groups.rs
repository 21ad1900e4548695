use super::*;
use crate::bridge::Bridge;
use std::io::BufRead;

pub struct Relay(std::process::Child, pub String);
impl Drop for Relay {
    fn drop(&mut self) {
        let _ = self.0.kill();
        let _ = self.0.wait();
    }
}
pub fn relay() -> Relay {
    let script = concat!(env!("CARGO_MANIFEST_DIR"), "/../stubs/relay/relay.py");
    let mut ch = std::process::Command::new("python3").args([script, "--port", "0"])
        .stdout(std::process::Stdio::piped()).spawn().expect("python3");
    let mut line = String::new();
    std::io::BufReader::new(ch.stdout.take().unwrap()).read_line(&mut line).unwrap();
    let url = line.trim().rsplit(' ').next().unwrap().to_string();
    Relay(ch, url)
}
pub fn device(name: &str, url: &str) -> (Bridge, PathBuf) {
    let dir = std::env::temp_dir().join(format!("sx-{name}-{}", std::process::id()));
    let _ = std::fs::remove_dir_all(&dir);
    let b = Bridge::open_persistent(&dir.to_string_lossy());
    b.with(|c| {
        c.g.set_relay(Some(url.into()));
        c.dispatch(BridgeAction::ToggleConsent {});
    });
    (b, dir)
}
pub fn act(b: &Bridge, a: BridgeAction) -> BridgeAppState {
    b.with(|c| c.dispatch(a));
    b.lock().st.clone()
}
fn tick(b: &Bridge) -> bool {
    sync::connection_tick(b)
}
/// A group made on `owner` with a slot for each member, each member joined ("Ann") by its own invite.
pub fn group_of(owner: &Bridge, members: &[&Bridge]) {
    act(owner, BridgeAction::TapCreateGroup {});
    act(owner, BridgeAction::SetGroupSize { size: members.len() as u8 + 1 });
    act(owner, BridgeAction::SubmitCreateGroup {});
    for m in members {
        let code = act(owner, BridgeAction::GenerateGroupInvite {}).invite_code.unwrap();
        act(m, BridgeAction::TapJoinGroup {});
        act(m, BridgeAction::SubmitJoinByCodeNamed { code, nickname: "Ann".into() });
        tick(owner);
        tick(m);
    }
}

#[test]
fn two_devices_create_invite_join() {
    let r = relay();
    let (owner, d1) = device("owner", &r.1);
    let (member, d2) = device("member", &r.1);
    act(&owner, BridgeAction::TapCreateGroup {});
    act(&owner, BridgeAction::SetGroupName { name: "Family".into() });
    act(&owner, BridgeAction::SetGroupSize { size: 2 });
    let st = act(&owner, BridgeAction::SubmitCreateGroup {});
    assert_eq!((st.screen, st.groups_list.clone(), st.active_index), (BridgeScreen::GROUP_FEED_OWNER, vec!["Family".into()], Some(0)));
    let st = act(&owner, BridgeAction::CheckSeatsPassword { code: "x".into() });
    assert_eq!(st.last_error, Some(BridgeError::SEATS_PASSWORD_INVALID));
    let st = act(&owner, BridgeAction::GenerateGroupInvite {});
    let code = st.invite_code.clone().unwrap();
    assert_eq!(st.overlay, BridgeOverlay::INVITE_CODE);
    assert!(owner.with(|c| invite_remaining(c, &code)).is_some_and(|s| s > 590));
    // A wrong code, then the right one.
    act(&member, BridgeAction::TapJoinGroup {});
    let st = act(&member, BridgeAction::SubmitJoinByCodeNamed { code: "ZZZZ9999".into(), nickname: "Ann".into() });
    assert_eq!(st.last_error, Some(BridgeError::INVITE_NOT_FOUND));
    assert_eq!(act(&member, BridgeAction::SubmitJoinByCode { code: "12".into() }).last_error, Some(BridgeError::INVALID_INVITE_CODE));
    let st = act(&member, BridgeAction::SubmitJoinByCodeNamed { code: code.to_lowercase(), nickname: "Ann".into() });
    assert!(st.join_in_progress && st.last_error.is_none());
    assert!(tick(&owner));
    assert!(tick(&member));
    let st = member.lock().st.clone();
    assert_eq!((st.screen, st.membership_list.clone()), (BridgeScreen::GROUP_FEED_MEMBER, vec!["Family".into()]));
    let names = |b: &Bridge| b.with(|c| participants(c)).iter().map(|p| (p.slot_index, p.display_name.clone(), p.is_self)).collect::<Vec<_>>();
    assert_eq!(names(&owner), vec![(1, None, true), (2, Some("Ann".into()), false)]);
    assert_eq!(names(&member), vec![(1, None, false), (2, Some("Ann".into()), true)]);
    // The owner's nickname and avatar reach the member; a restart resumes both sides.
    act(&owner, BridgeAction::SetOwnNickname { list: BridgeEntityList::GROUPS, index: 0, nickname: Some("Bob".into()) });
    act(&owner, BridgeAction::SetOwnAvatar { image: Bytes(vec![7; 50]) });
    tick(&member);
    assert_eq!(names(&member)[0].1.as_deref(), Some("Bob"));
    let revs = member.with(|c| avatar_revisions(c));
    assert_eq!(revs.iter().map(|r| r.slot_index).collect::<Vec<_>>(), vec![1]);
    assert_eq!(member.with(|c| sync::avatar_bytes(c, 1)), Some(vec![7; 50]));
    drop(member);
    let member = Bridge::open_persistent(&d2.to_string_lossy());
    act(&member, BridgeAction::SelectEntityByIndex { list: BridgeEntityList::MEMBERSHIP, index: 0 });
    assert_eq!(names(&member)[1].1.as_deref(), Some("Ann"));
    // The group is full now: a second code (for no free slot) is not made; leaving frees the slot.
    assert_eq!(act(&owner, BridgeAction::GenerateGroupInvite {}).invite_code, None);
    act(&member, BridgeAction::RequestLeaveGroup { index: 0 });
    let st = act(&member, BridgeAction::ConfirmLeaveGroup {});
    assert_eq!((st.membership_count, st.screen), (0, BridgeScreen::MAIN));
    tick(&owner);
    assert!(!owner.with(|c| participants(c))[1].is_occupied);
    for d in [d1, d2] {
        let _ = std::fs::remove_dir_all(d);
    }
}

/// The relay is reached only once the consent is given.
#[test]
fn relay_after_consent() {
    let r = relay();
    let (b, d) = device("consent", &r.1);
    act(&b, BridgeAction::ToggleConsent {});
    tick(&b);
    assert_eq!(b.lock().st.connection, BridgeConnection::OFFLINE);
    act(&b, BridgeAction::ToggleConsent {});
    tick(&b);
    assert_eq!(b.lock().st.connection, BridgeConnection::ONLINE);
    let _ = std::fs::remove_dir_all(d);
}

#[test]
fn expired_code_and_full_group() {
    let r = relay();
    let (owner, d1) = device("o2", &r.1);
    let (a, d2) = device("a2", &r.1);
    let (b, d3) = device("b2", &r.1);
    act(&owner, BridgeAction::TapCreateGroup {});
    act(&owner, BridgeAction::SubmitCreateGroup {});
    owner.with(|c| c.g.invite_ttl = 1);
    let old = act(&owner, BridgeAction::GenerateGroupInvite {}).invite_code.unwrap();
    std::thread::sleep(std::time::Duration::from_millis(2100));
    act(&a, BridgeAction::TapJoinGroup {});
    assert_eq!(owner.with(|c| invite_remaining(c, &old)), Some(0));
    let st = act(&a, BridgeAction::SubmitJoinByCodeNamed { code: old, nickname: "A".into() });
    assert_eq!(st.last_error, Some(BridgeError::INVITE_NOT_FOUND));
    // Two live codes for the one free slot: the first joiner wins, the second is refused.
    owner.with(|c| c.g.invite_ttl = 600);
    let c1 = act(&owner, BridgeAction::GenerateGroupInvite {}).invite_code.unwrap();
    let c2 = act(&owner, BridgeAction::GenerateGroupInvite {}).invite_code.unwrap();
    act(&a, BridgeAction::SubmitJoinByCodeNamed { code: c1, nickname: "A".into() });
    act(&b, BridgeAction::TapJoinGroup {});
    act(&b, BridgeAction::SubmitJoinByCodeNamed { code: c2, nickname: "B".into() });
    tick(&owner);
    tick(&a);
    tick(&b);
    assert_eq!(a.lock().st.screen, BridgeScreen::GROUP_FEED_MEMBER);
    let st = b.lock().st.clone();
    assert_eq!((st.last_error, st.join_in_progress, st.membership_count), (Some(BridgeError::INVITE_NOT_CONFIRMED), false, 0));
    // Channel +1: the owner makes a channel and its code, names it; b joins as a follower.
    act(&owner, BridgeAction::MenuHome {});
    assert!(act(&owner, BridgeAction::TapChannelPlusOne {}).can_create_channel_here);
    // A channel left unnamed, or without a code from the relay, is not kept.
    act(&owner, BridgeAction::SubmitCreateChannel {});
    assert_eq!(act(&owner, BridgeAction::CloseOverlay {}).channels_count, 0);
    owner.with(|c| c.g.set_relay(Some("http://127.0.0.1:9".into())));
    assert_eq!(act(&owner, BridgeAction::SubmitCreateChannel {}).channels_count, 0);
    owner.with(|c| c.g.set_relay(Some(r.1.clone())));
    act(&owner, BridgeAction::CloseOverlay {});
    let code = act(&owner, BridgeAction::SubmitCreateChannel {}).invite_code.unwrap();
    act(&owner, BridgeAction::SetPendingChannelDetails { invite_code: code.clone(), channel_name: "News".into(), initiator_nickname: "Ed".into() });
    assert_eq!(act(&owner, BridgeAction::SaveInvite {}).screen, BridgeScreen::CHANNEL_CHAT);
    act(&b, BridgeAction::TapChannelPlusOne {});
    act(&b, BridgeAction::SubmitJoinByCodeNamed { code, nickname: "B".into() });
    tick(&owner);
    tick(&b);
    let st = b.lock().st.clone();
    assert_eq!((st.screen, st.channels_list.clone(), st.active_list), (BridgeScreen::CHANNEL_CHAT, vec!["News".into()], Some(BridgeEntityList::CHANNELS)));
    assert_eq!(b.with(|c| participants(c)).len(), 2);
    // The channel's block, opened over the group's feed and cancelled, leaves that feed open.
    act(&owner, BridgeAction::SelectEntityByIndex { list: BridgeEntityList::GROUPS, index: 0 });
    act(&owner, BridgeAction::OpenChannelBlock { index: 0 });
    let st = act(&owner, BridgeAction::CloseOverlay {});
    assert_eq!((st.screen, st.active_list, st.active_group_name), (BridgeScreen::GROUP_FEED_OWNER, Some(BridgeEntityList::GROUPS), Some("Group 1".into())));
    for d in [d1, d2, d3] {
        let _ = std::fs::remove_dir_all(d);
    }
}
