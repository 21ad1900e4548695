use super::*;

#[test]
fn strips_jpeg_and_png_metadata() {
    // A JPEG with an Exif segment (GPS, time, orientation 6), a comment and a trailer.
    let mut tiff = vec![b'I', b'I', 42, 0, 8, 0, 0, 0, 3, 0];
    for (tag, val) in [(274u16, 6u16), (306, 0), (34853, 0)] {
        tiff.extend_from_slice(&tag.to_le_bytes());
        tiff.extend_from_slice(&[3, 0, 1, 0, 0, 0]);
        tiff.extend_from_slice(&val.to_le_bytes());
        tiff.extend_from_slice(&[0, 0]);
    }
    tiff.extend_from_slice(&[0, 0, 0, 0]);
    let mut app1 = b"Exif\0\0".to_vec();
    app1.extend_from_slice(&tiff);
    let mut j = vec![0xff, 0xd8, 0xff, 0xe1];
    j.extend_from_slice(&((app1.len() + 2) as u16).to_be_bytes());
    j.extend_from_slice(&app1);
    j.extend_from_slice(&[0xff, 0xfe, 0, 6, b'h', b'i', b'!', b'!']);
    j.extend_from_slice(&[0xff, 0xda, 0, 2, 1, 2, 3, 0xff, 0xd9, b'x']);
    let c = clean(&j, "image/jpeg").unwrap();
    assert!(["gps", "time", "comment", "trailer"].iter().all(|k| c.removed.contains(&k.to_string())));
    assert_eq!(c.kept, vec!["orientation".to_string()]);
    assert!(!c.bytes.0.windows(3).any(|w| w == b"hi!"));
    assert!(c.bytes.0.ends_with(&[1, 2, 3, 0xff, 0xd9]));
    assert_eq!(&c.bytes.0[..4], &[0xff, 0xd8, 0xff, 0xe1]);
    // A PNG with a text chunk: the chunk goes, the image chunks stay.
    let chunk = |t: &[u8], d: &[u8]| [&(d.len() as u32).to_be_bytes()[..], t, d, &[0; 4]].concat();
    let p = [&b"\x89PNG\r\n\x1a\n"[..], &chunk(b"IHDR", &[0; 13]), &chunk(b"tEXt", b"Author\0me"),
        &chunk(b"IDAT", &[7; 5]), &chunk(b"IEND", &[])].concat();
    let c = clean(&p, "image/png").unwrap();
    assert_eq!(c.removed, vec!["text".to_string()]);
    assert_eq!(c.bytes.0.len(), p.len() - 21);
    assert!(matches!(clean(b"nope", "image/png"), Err(Fail::Safe(_))));
    assert!(!is_cleanable("application/pdf"));
}
