use super::*;

#[test]
fn sha256_vectors() {
    let hex = |b: [u8; 32]| b.iter().map(|x| format!("{x:02x}")).collect::<String>();
    assert_eq!(hex(sha256(&[b"abc"])), "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
    assert_eq!(hex(hmac(b"key", &[b"The quick brown fox jumps over the lazy dog"])),
               "f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8");
}

#[test]
fn door_lockout_grows() {
    let dir = std::env::temp_dir().join(format!("sx-door-{}", std::process::id()));
    let _ = std::fs::remove_dir_all(&dir);
    std::fs::create_dir_all(&dir).unwrap();
    let d = Door::new(dir.to_string_lossy().into(), "inst".into(), vec![7; 32]).unwrap();
    assert!(!d.status().unwrap().configured);
    assert!(matches!(d.create("12345", "12346"), Err(Fail::Safe(_))));
    d.create("12345", "12345").unwrap();
    d.lock();
    assert!(!d.is_open() && d.unlock("12345").unwrap() && d.is_open());
    for _ in 0..FREE_TRIES {
        assert!(!d.unlock("00000").unwrap());
    }
    let w = d.status().unwrap().wait_ms;
    assert!(w > 0 && w <= FIRST_WAIT_MS);
    assert!(!d.unlock("12345").unwrap(), "no unlock during the lock-out");
    assert!(wait_for(FREE_TRIES + 1) == 2 * FIRST_WAIT_MS && wait_for(99) == MAX_WAIT_MS);
    // another handle on the same files sees the same state
    let d2 = Door::new(dir.to_string_lossy().into(), "inst".into(), vec![7; 32]).unwrap();
    assert!(d2.status().unwrap().configured && d2.status().unwrap().wait_ms > 0);
    let _ = std::fs::remove_dir_all(&dir);
}
use crate::abi::Fail;
