//! What the bridge's i18n methods need on top of the tables in `i18n.rs`: English and key
//! fallbacks, locale tags, right-to-left and `{…}` placeholder filling.

use crate::i18n;
use crate::types::LocaleInfo;

/// The text in `locale`, else English, else the key itself.
pub fn t<'a>(locale: &str, key: &'a str) -> &'a str {
    i18n::t(locale, key).or_else(|| i18n::t("en", key)).unwrap_or(key)
}

/// A supported tag for `tag`: exact, or by its primary subtag ("ru-RU" → "ru").
pub fn normalize(tag: &str) -> Option<String> {
    let primary = tag.split(['-', '_']).next().unwrap_or("").to_ascii_lowercase();
    i18n::locales()
        .iter()
        .find(|(t, _)| *t == tag)
        .or_else(|| i18n::locales().iter().find(|(t, _)| *t == primary))
        .map(|(t, _)| t.to_string())
}

pub fn supported() -> Vec<LocaleInfo> {
    i18n::locales().iter().map(|(t, n)| LocaleInfo { tag: t.to_string(), name: n.to_string() }).collect()
}

pub fn is_rtl(locale: &str) -> bool {
    matches!(locale.split(['-', '_']).next(), Some("ar" | "fa" | "he" | "iw" | "ur" | "ps" | "yi"))
}

/// The tables keep their key lists private; the bridge reports the keys it can name.
pub fn all_keys() -> Vec<String> {
    i18n::keys().map(str::to_string).collect()
}

/// Fills placeholders from `args`: `{0}`, `{1}`… by position; `{}` and named ones (`{n}`,
/// `{name}`…) in order of first appearance, a repeated name taking the same argument. A
/// placeholder without an argument stays as written.
pub fn fmt(template: &str, args: &[String]) -> String {
    let mut out = String::with_capacity(template.len());
    let mut names: Vec<&str> = Vec::new();
    let mut next = 0usize;
    let mut rest = template;
    while let Some(i) = rest.find('{') {
        out.push_str(&rest[..i]);
        let tail = &rest[i..];
        let close = tail[1..].find(['}', '{']).map(|j| j + 1).filter(|&j| tail.as_bytes()[j] == b'}');
        if let Some(j) = close {
            let name = &tail[1..j];
            let idx = if name.is_empty() {
                next += 1;
                Some(next - 1)
            } else if name.bytes().all(|b| b.is_ascii_digit()) {
                name.parse().ok()
            } else if name.bytes().all(|b| b.is_ascii_alphanumeric() || b == b'_') {
                Some(names.iter().position(|n| *n == name).unwrap_or_else(|| {
                    names.push(name);
                    next += 1;
                    next - 1
                }))
            } else {
                None
            };
            if let Some(a) = idx.and_then(|k| args.get(k)) {
                out.push_str(a);
                rest = &tail[j + 1..];
                continue;
            }
        }
        out.push('{');
        rest = &tail[1..];
    }
    out.push_str(rest);
    out
}

#[cfg(test)]
#[path = "../tests/i18n_api.rs"]
mod tests;
