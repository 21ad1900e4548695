use super::*;

#[test]
fn structure_of_an_invite_code() {
    let q = Qr::encode(b"ABCD2345").unwrap();
    assert_eq!(q.size, 21);
    let at = |x: usize, y: usize| q.dark[y * 21 + x];
    // Finder rings at the three corners, light separators, timing row, dark module.
    for (cx, cy) in [(3, 3), (17, 3), (3, 17)] {
        assert!(at(cx, cy) && at(cx - 3, cy) && !at(cx - 2, cy) && at(cx - 1, cy - 1));
    }
    assert!(!at(7, 0) && !at(13, 0) && !at(0, 7));
    assert!((8..13).all(|x| at(x, 6) == (x % 2 == 0)));
    assert!(at(8, 13));
    // Both copies of the format information agree and decode to level M with a valid BCH code.
    let f1: u32 = (0..15).map(|i| {
        let (x, y) = [(8, 0), (8, 1), (8, 2), (8, 3), (8, 4), (8, 5), (8, 7), (8, 8), (7, 8), (5, 8), (4, 8), (3, 8), (2, 8), (1, 8), (0, 8)][i];
        (at(x, y) as u32) << i
    }).sum();
    let f2: u32 = (0..15).map(|i| (if i < 8 { at(20 - i, 8) } else { at(8, 6 + i) } as u32) << i).sum();
    assert_eq!(f1, f2);
    let raw = f1 ^ 0x5412;
    assert_eq!(raw >> 13, LEVEL_M);
    let mut rem = raw >> 10;
    for _ in 0..10 {
        rem = (rem << 1) ^ ((rem >> 9) * 0x537);
    }
    assert_eq!(rem & 0x3FF, raw & 0x3FF);
    // RS over GF(256): the remainder of a message followed by its own remainder is zero.
    let msg = [0x40u8, 0x84, 0x14, 0x24, 0x34];
    let mut cw = msg.to_vec();
    cw.extend(rs_remainder(&msg, 10));
    assert!(rs_remainder(&cw, 10).iter().all(|&b| b == 0));
    assert_eq!(Qr::encode(&[b'x'; 200]).map(|q| q.size), Some(57));
    assert!(Qr::encode(&[b'x'; 300]).is_none());
}
