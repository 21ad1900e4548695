use super::*;

#[test]
fn chacha_and_aead() {
    let key: [u8; 32] = std::array::from_fn(|i| i as u8);
    let nonce = [0, 0, 0, 9, 0, 0, 0, 0x4a, 0, 0, 0, 0];
    let block = chacha_block(&key, 1, &nonce);
    assert_eq!(hex(&block[..16]), "10f1e7e4d13b5915500fdd1fa32071c4");
    let a = Aead::new(b"k", b"l");
    let s = a.seal(b"aad", b"hello");
    assert_eq!(a.open(b"aad", &s).as_deref(), Some(&b"hello"[..]));
    assert!(a.open(b"other", &s).is_none());
    let mut bad = s.clone();
    bad[13] ^= 1;
    assert!(a.open(b"aad", &bad).is_none());
    assert_eq!(sniff(b"\x89PNG\r\n\x1a\nrest", "x"), "image/png");
    assert_eq!(sniff(b"plain words", "notes"), "text/plain");
    assert_eq!(binding_aad(&[1; 16], 1).len(), 66);
}
