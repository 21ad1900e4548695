use super::*;

#[test]
fn urls_and_responses() {
    assert_eq!(split("http://127.0.0.1:8787/"), Some(("127.0.0.1:8787".into(), "".into())));
    assert_eq!(split("http://relay.local/base/"), Some(("relay.local:80".into(), "/base".into())));
    assert_eq!(split("https://x"), None);
    let r = parse(b"HTTP/1.1 403 Forbidden\r\nContent-Length: 23\r\nX-Expires-In: 5\r\n\r\n{\"prichina\": \"neveren\"}").unwrap();
    assert_eq!((r.status, reason(&r.body).as_str()), (403, "neveren"));
    assert!(request("http://127.0.0.1:1", "GET", "/", b"").is_err());
}
