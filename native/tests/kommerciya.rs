use super::*;
use std::io::{Read, Write};

#[test]
fn refused_logo_password_changes_nothing() {
    let srv = std::net::TcpListener::bind("127.0.0.1:0").unwrap();
    let url = format!("http://{}", srv.local_addr().unwrap());
    let t = std::thread::spawn(move || {
        let (mut s, _) = srv.accept().unwrap();
        let mut req = vec![0u8; 4096];
        let n = s.read(&mut req).unwrap();
        let body = "{\"prichina\": \"neveren\"}";
        write!(s, "HTTP/1.1 403 Forbidden\r\nContent-Length: {}\r\n\r\n{body}", body.len()).unwrap();
        // The rest of the request (its body comes in a write of its own) is read before the close,
        // which would else reset the connection under the answer.
        s.shutdown(std::net::Shutdown::Write).unwrap();
        let mut rest = Vec::new();
        let _ = s.read_to_end(&mut rest);
        String::from_utf8_lossy(&req[..n]).into_owned()
    });
    let b = crate::bridge::Bridge::new();
    b.with(|c| {
        c.g.relay = Some(url);
        let max = c.st.create_group_size_max;
        accept_logo_password(c, "l-abc", "inst", 5);
        assert_eq!((c.st.last_error, c.st.create_group_size_max), (Some(BridgeError::SEATS_PASSWORD_INVALID), max));
    });
    let req = t.join().unwrap();
    assert!(req.starts_with("POST /v1/capacity/logo ") && !req.contains("DPoP"), "unsigned without an authorizer");
    b.with(|c| {
        c.g.relay = None;
        accept_logo_password(c, "x", "y", 0);
        assert_eq!(c.st.last_error, Some(BridgeError::NETWORK_UNAVAILABLE));
    });
}
