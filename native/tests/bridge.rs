use super::*;
use crate::wire::{from_slice, to_vec};

#[test]
fn shell_round_trip_and_persistence() {
    let dir = std::env::temp_dir().join(format!("sx-shell-{}", std::process::id()));
    let _ = std::fs::remove_dir_all(&dir);
    let b = Bridge::open_persistent(&dir.to_string_lossy());
    let r0 = b.lock().rev;
    for a in [BridgeAction::ToggleConsent {}, BridgeAction::ToggleScreenProtectionDisabled {},
              BridgeAction::TapCreateGroup {}, BridgeAction::SetGroupName { name: "g".into() }] {
        let a = from_slice(&to_vec(&a)).unwrap();
        b.with(|c| c.dispatch(a));
    }
    assert!(b.wait(r0, 1, |c| c.rev) > r0);
    let st = b.lock().st.clone();
    assert_eq!((st.screen, st.create_group_name.as_str()), (BridgeScreen::CREATE_GROUP, "g"));
    assert_eq!(from_slice::<BridgeAppState>(&to_vec(&st)), Some(st));
    b.with(|c| c.dispatch(BridgeAction::NavigateBack {}));
    assert_eq!(b.lock().st.screen, BridgeScreen::MAIN);
    let r = b.reentry_result(|_| Reentry::check(1, &[3], 1));
    assert_eq!(r.outcome, BridgeReentrySaveOutcome::SAVED);
    let again = Bridge::open_persistent(&dir.to_string_lossy());
    let c = again.lock();
    assert!(c.st.consent_given && c.st.settings_screen_protection_disabled && c.reentry.locked);
    assert_eq!(c.reentry.scenario.numbers, vec![3]);
    let _ = std::fs::remove_dir_all(&dir);
}
