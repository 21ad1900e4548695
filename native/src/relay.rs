//! The relay client: HTTP/1.1 over std's TcpStream (plain http:// only, one request per
//! connection, short timeouts), and the relay API of stubs/relay/relay.py: mailboxes, invites,
//! blobs and the refusing seats check. `Err(())` always means the relay could not be reached.

use std::io::{Read, Write};
use std::net::{TcpStream, ToSocketAddrs};
use std::time::Duration;

const CONNECT: Duration = Duration::from_millis(2500);
const IO: Duration = Duration::from_secs(8);
const MAX_RESPONSE: u64 = 32 << 20;

pub struct Resp {
    pub status: u16,
    pub body: Vec<u8>,
}

pub type Net<T> = Result<T, ()>;

/// `http://host[:port][/prefix]` → (host:port, prefix without a trailing slash).
fn split(base: &str) -> Option<(String, String)> {
    let rest = base.trim().strip_prefix("http://")?;
    let (host, path) = rest.split_once('/').map_or((rest, ""), |(h, p)| (h, p));
    if host.is_empty() {
        return None;
    }
    let host = if host.rsplit_once(':').is_some_and(|(_, p)| p.chars().all(|c| c.is_ascii_digit())) && !host.ends_with(']') {
        host.to_string()
    } else {
        format!("{host}:80")
    };
    Some((host, format!("/{}", path.trim_end_matches('/')).trim_end_matches('/').to_string()))
}

pub fn request(base: &str, method: &str, path: &str, body: &[u8]) -> Net<Resp> {
    request_with(base, method, path, &[], body)
}

/// As [request], with extra header lines (names and values without line breaks).
pub fn request_with(base: &str, method: &str, path: &str, extra: &[(&str, &str)], body: &[u8]) -> Net<Resp> {
    let (host, prefix) = split(base).ok_or(())?;
    let addr = host.to_socket_addrs().map_err(|_| ())?.next().ok_or(())?;
    let mut s = TcpStream::connect_timeout(&addr, CONNECT).map_err(|_| ())?;
    s.set_read_timeout(Some(IO)).map_err(|_| ())?;
    s.set_write_timeout(Some(IO)).map_err(|_| ())?;
    let mut head = format!("{method} {prefix}{path} HTTP/1.1\r\nHost: {host}\r\nConnection: close\r\n");
    for (k, v) in extra {
        if !k.contains(['\r', '\n', ':']) && !v.contains(['\r', '\n']) {
            head += &format!("{k}: {v}\r\n");
        }
    }
    head += &format!("Content-Type: application/octet-stream\r\nContent-Length: {}\r\n\r\n", body.len());
    s.write_all(head.as_bytes()).map_err(|_| ())?;
    s.write_all(body).map_err(|_| ())?;
    let mut raw = Vec::new();
    s.take(MAX_RESPONSE).read_to_end(&mut raw).map_err(|_| ())?;
    parse(&raw).ok_or(())
}

fn parse(raw: &[u8]) -> Option<Resp> {
    let end = raw.windows(4).position(|w| w == b"\r\n\r\n")?;
    let head = std::str::from_utf8(&raw[..end]).ok()?;
    let mut lines = head.split("\r\n");
    let status = lines.next()?.split(' ').nth(1)?.parse().ok()?;
    let mut len = None;
    for l in lines {
        let Some((k, v)) = l.split_once(':') else { continue };
        if k.trim().eq_ignore_ascii_case("content-length") {
            len = v.trim().parse::<usize>().ok();
        }
    }
    let body = &raw[end + 4..];
    let body = match len {
        Some(n) if n <= body.len() => body[..n].to_vec(),
        Some(_) => return None,
        None => body.to_vec(),
    };
    Some(Resp { status, body })
}

/// The `"prichina"` of a refusal body, if any.
pub fn reason(body: &[u8]) -> String {
    let s = String::from_utf8_lossy(body);
    s.split_once("\"prichina\"")
        .and_then(|(_, r)| r.split('"').nth(1))
        .unwrap_or("")
        .to_string()
}

pub fn ping(url: &str) -> bool {
    request(url, "GET", "/v1/ping", b"").is_ok_and(|r| r.status == 200)
}

pub fn post(url: &str, device: &str, msg: &[u8]) -> Net<bool> {
    request(url, "POST", &format!("/v1/mbox/{device}"), msg).map(|r| r.status == 200)
}

/// The messages after `after`, as (sequence, bytes).
pub fn fetch(url: &str, device: &str, after: u64) -> Net<Vec<(u64, Vec<u8>)>> {
    let r = request(url, "GET", &format!("/v1/mbox/{device}?after={after}"), b"")?;
    if r.status != 200 {
        return Err(());
    }
    let (mut out, mut b) = (Vec::new(), &r.body[..]);
    while b.len() >= 12 {
        let seq = u64::from_be_bytes(b[..8].try_into().map_err(|_| ())?);
        let n = u32::from_be_bytes(b[8..12].try_into().map_err(|_| ())?) as usize;
        let m = b.get(12..12 + n).ok_or(())?;
        out.push((seq, m.to_vec()));
        b = &b[12 + n..];
    }
    Ok(out)
}

pub fn ack(url: &str, device: &str, upto: u64) -> Net<()> {
    request(url, "DELETE", &format!("/v1/mbox/{device}?upto={upto}"), b"").map(drop)
}

/// Registers an invite: Ok(true) when stored, Ok(false) when the code is already live.
pub fn invite_put(url: &str, code: &str, ttl: u32, payload: &[u8]) -> Net<bool> {
    request(url, "PUT", &format!("/v1/invite/{code}?ttl={ttl}"), payload).map(|r| r.status == 201)
}

/// Looks an invite up (`take` consumes it): the response with status 200, 404 or 410.
pub fn invite_get(url: &str, code: &str, take: bool) -> Net<Resp> {
    request(url, if take { "DELETE" } else { "GET" }, &format!("/v1/invite/{code}"), b"")
}

pub fn blob_put(url: &str, id: &str, bytes: &[u8]) -> Net<bool> {
    request(url, "PUT", &format!("/v1/blob/{id}"), bytes).map(|r| r.status == 201)
}

pub fn blob_get(url: &str, id: &str) -> Net<Option<Vec<u8>>> {
    request(url, "GET", &format!("/v1/blob/{id}"), b"").map(|r| (r.status == 200).then_some(r.body))
}

/// The seats check: Ok(None) when accepted, Ok(Some(reason)) when refused.
pub fn seats_check(url: &str, code: &str) -> Net<Option<String>> {
    let body = format!("{{\"code\":\"{}\"}}", code.replace(['"', '\\'], ""));
    let r = request(url, "POST", "/v1/seats/check", body.as_bytes())?;
    Ok((r.status != 200).then(|| reason(&r.body)))
}

#[cfg(test)]
#[path = "../tests/relay.rs"]
mod tests;
