//! Re-entry tap lock (ffi.md §7): a scenario of `start` plain clicks, then 1..=10 field numbers
//! (1..=100) in order, then `end` plain clicks. While locked every tap is fed to the matcher; a tap
//! that does not continue the scenario discards the progress, a complete match unlocks.

use crate::types::{BridgeReentryConfig, BridgeReentrySaveOutcome};
use crate::wire::Bytes;

#[derive(Clone, Debug, Default, PartialEq)]
pub struct Scenario {
    pub enabled: bool,
    pub start: u8,
    pub numbers: Vec<u8>,
    pub end: u8,
}

impl Scenario {
    pub fn configured(&self) -> bool {
        !self.numbers.is_empty()
    }
    pub fn valid(start: u8, numbers: &[u8], end: u8) -> bool {
        (1..=3).contains(&start)
            && (1..=3).contains(&end)
            && (1..=10).contains(&numbers.len())
            && numbers.iter().all(|n| (1..=100).contains(n))
    }
    pub fn config(&self) -> BridgeReentryConfig {
        BridgeReentryConfig {
            enabled: self.enabled && self.configured(),
            configured: self.configured(),
            start_clicks: self.start,
            numbers: Bytes(self.numbers.clone()),
            end_clicks: self.end,
        }
    }
    /// The expected tap sequence: `None` = a plain click, `Some(n)` = field n.
    fn expected(&self, i: usize) -> Option<Option<u8>> {
        let (s, n) = (self.start as usize, self.numbers.len());
        if i < s {
            Some(None)
        } else if i < s + n {
            Some(Some(self.numbers[i - s]))
        } else if i < s + n + self.end as usize {
            Some(None)
        } else {
            None
        }
    }
    fn len(&self) -> usize {
        self.start as usize + self.numbers.len() + self.end as usize
    }
}

#[derive(Debug, Default)]
pub struct Reentry {
    pub scenario: Scenario,
    pub locked: bool,
    progress: usize,
}

impl Reentry {
    pub fn new(scenario: Scenario) -> Self {
        let mut r = Reentry { scenario, locked: false, progress: 0 };
        r.lock();
        r
    }
    /// Locks when a configured scenario is enabled; otherwise there is nothing to lock with.
    pub fn lock(&mut self) {
        self.locked = self.scenario.enabled && self.scenario.configured();
        self.progress = 0;
    }
    pub fn unlock(&mut self) {
        self.locked = false;
        self.progress = 0;
    }
    /// Feeds one tap; returns whether the lock still holds.
    pub fn tap(&mut self, slot: Option<u8>) -> bool {
        if !self.locked {
            return false;
        }
        if self.scenario.expected(self.progress) == Some(slot) {
            self.progress += 1;
            if self.progress == self.scenario.len() {
                self.unlock();
            }
        } else {
            self.progress = 0;
        }
        self.locked
    }
    /// Validates a new scenario; the caller persists it and commits with `set`.
    pub fn check(start: u8, numbers: &[u8], end: u8) -> Result<Scenario, BridgeReentrySaveOutcome> {
        if Scenario::valid(start, numbers, end) {
            Ok(Scenario { enabled: true, start, numbers: numbers.to_vec(), end })
        } else {
            Err(BridgeReentrySaveOutcome::INVALID)
        }
    }
    pub fn set(&mut self, s: Scenario) {
        self.scenario = s;
        if !self.scenario.enabled {
            self.unlock();
        }
    }
}

#[cfg(test)]
#[path = "../tests/reentry.rs"]
mod tests;
