use super::*;

fn locked() -> Reentry {
    Reentry::new(Reentry::check(2, &[5, 7], 1).unwrap())
}

#[test]
fn exact_sequence_unlocks() {
    let mut r = locked();
    assert!(r.locked);
    for t in [None, None, Some(5)] {
        assert!(r.tap(t));
    }
    assert!(r.tap(Some(7)));
    assert!(!r.tap(None));
    assert!(!r.locked);
}

#[test]
fn wrong_taps_reset() {
    let mut r = locked();
    // too many start clicks, a plain click among the fields, a wrong order
    for seq in [&[None, None, None, Some(5), Some(7), None][..], &[None, None, Some(5), None, Some(7), None],
                &[None, None, Some(7), Some(5), None]] {
        for &t in seq {
            assert!(r.tap(t));
        }
    }
    // a wrong field tap discards everything; the full scenario then unlocks
    for t in [Some(99), None, None, Some(5), Some(7)] {
        assert!(r.tap(t));
    }
    assert!(!r.tap(None));
    assert!(!Scenario::valid(0, &[5], 1) && !Scenario::valid(1, &[101], 1) && !Scenario::valid(1, &[], 1));
}
