//! The bridge object (`emapkabridge`, Kotlin `SolsalixBridge`): one Mutex-ed core state, its
//! revision counter and Condvar, the shell state machine behind `dispatch`, its persistence under
//! the data folder, and the exports of every bridge method.

use crate::abi::Foreign;
use crate::reentry::{Reentry, Scenario};
use crate::types::*;
use std::path::{Path, PathBuf};
use std::sync::{Condvar, Mutex, MutexGuard};
use std::time::{Duration, Instant};

const SHELL_FILE: &str = "shell.conf";
const GROUP_SIZE_MAX: u8 = 10;
const MAX_WAIT_MS: u64 = 600_000;

pub struct Core {
    pub st: BridgeAppState,
    /// Bumped on every change of `st` that `app_state()` shows.
    pub rev: u64,
    pub dir: Option<PathBuf>,
    pub reentry: Reentry,
    pub relay_url: Option<String>,
    pub own_avatar: Option<Vec<u8>>,
    pub wake_port: Option<Foreign>,
    pub legacy_authorizer: Option<Foreign>,
    /// Groups, channels, invites and the relay connection (groups.rs, sync.rs).
    pub g: crate::groups::Groups,
    /// The call owner's event queue, attempt and call lines (call.rs).
    pub call: crate::call::Calls,
    /// Dialogs, their attachments and the priority compose (dialogs.rs, parcels.rs, priority.rs).
    pub dlg: crate::dialogs::Dialogs,
}

pub struct Bridge {
    core: Mutex<Core>,
    cv: Condvar,
}

/// Writes through a temporary file and a rename, so a crash never leaves half a file.
pub fn write_atomic(path: &Path, data: &[u8]) -> std::io::Result<()> {
    use std::io::Write;
    let tmp = path.with_extension("tmp");
    let mut f = std::fs::File::create(&tmp)?;
    f.write_all(data)?;
    f.sync_all()?;
    std::fs::rename(&tmp, path)
}

fn initial_state() -> BridgeAppState {
    BridgeAppState {
        locale: "en".into(),
        create_group_size: 2,
        create_group_size_max: GROUP_SIZE_MAX,
        create_group_lifetime: BridgeGroupLifetime::DAYS7,
        ..Default::default()
    }
}

/// The persisted shell: `key=value` lines; unknown or malformed lines are ignored.
fn load_shell(st: &mut BridgeAppState, text: &str) -> Scenario {
    let mut sc = Scenario::default();
    for line in text.lines() {
        let Some((k, v)) = line.split_once('=') else { continue };
        let on = v.trim() == "1";
        match k.trim() {
            "consent" => st.consent_given = on,
            "locale" => st.locale = crate::i18n_api::normalize(v.trim()).unwrap_or_else(|| st.locale.clone()),
            "screen_protection_disabled" => st.settings_screen_protection_disabled = on,
            "delete_key_enabled" => st.settings_delete_key_enabled = on,
            "reentry" => {
                let f: Vec<&str> = v.trim().split(';').collect();
                if let [en, s, nums, e] = f[..] {
                    let numbers: Option<Vec<u8>> = nums.split(',').map(|n| n.parse().ok()).collect();
                    if let (Ok(s), Some(numbers), Ok(e)) = (s.parse(), numbers, e.parse()) {
                        if Scenario::valid(s, &numbers, e) {
                            sc = Scenario { enabled: en == "1", start: s, numbers, end: e };
                        }
                    }
                }
            }
            _ => {}
        }
    }
    sc
}

fn shell_text(st: &BridgeAppState, sc: &Scenario) -> String {
    let b = |v: bool| if v { "1" } else { "0" };
    let mut s = format!(
        "consent={}\nlocale={}\nscreen_protection_disabled={}\ndelete_key_enabled={}\n",
        b(st.consent_given), st.locale, b(st.settings_screen_protection_disabled), b(st.settings_delete_key_enabled)
    );
    if sc.configured() {
        let nums: Vec<String> = sc.numbers.iter().map(|n| n.to_string()).collect();
        s += &format!("reentry={};{};{};{}\n", b(sc.enabled), sc.start, nums.join(","), sc.end);
    }
    s
}

fn persisted(st: &BridgeAppState) -> (bool, &str, bool, bool) {
    (st.consent_given, &st.locale, st.settings_screen_protection_disabled, st.settings_delete_key_enabled)
}

impl Core {
    fn save(&self) -> Result<(), BridgeReentrySaveOutcome> {
        let dir = self.dir.as_ref().ok_or(BridgeReentrySaveOutcome::STORAGE_UNAVAILABLE)?;
        write_atomic(&dir.join(SHELL_FILE), shell_text(&self.st, &self.reentry.scenario).as_bytes())
            .map_err(|_| BridgeReentrySaveOutcome::WRITE_FAILED)
    }

    pub fn open_overlay(&mut self, o: BridgeOverlay) {
        let st = &mut self.st;
        if st.overlay != BridgeOverlay::NONE && st.overlay != o {
            st.previous_overlay = Some(st.overlay);
        }
        st.overlay = o;
        st.menu_open = false;
    }

    pub fn close_overlay(&mut self) {
        let st = &mut self.st;
        st.overlay = st.previous_overlay.take().unwrap_or_default();
        if st.overlay != BridgeOverlay::OWNER_RESTRICTION {
            st.owner_restriction_slot = None;
        }
        st.last_error = None;
    }

    fn leave_dialog(&mut self) {
        let st = &mut self.st;
        st.dialog_peer_slot = None;
        st.dialog_peer_name = None;
        st.dialog_draft = None;
        st.dialog_compose_key = None;
        st.chat_expanded.clear();
        st.chat_selection.clear();
        st.chat_selection_confirming = false;
    }

    fn go(&mut self, screen: BridgeScreen) {
        if matches!(self.st.screen, BridgeScreen::CHAT | BridgeScreen::CHANNEL_CHAT) {
            self.leave_dialog();
        }
        let st = &mut self.st;
        st.screen = screen;
        st.overlay = BridgeOverlay::NONE;
        st.previous_overlay = None;
        st.menu_open = false;
        st.last_error = None;
        st.join_in_progress = false;
    }

    fn navigate_back(&mut self) {
        use BridgeScreen::*;
        if self.st.overlay != BridgeOverlay::NONE {
            return self.close_overlay();
        }
        if self.st.menu_open {
            self.st.menu_open = false;
            return;
        }
        let to = match self.st.screen {
            MAIN => return,
            EDIT_GROUP => GROUP_FEED_OWNER,
            CHAT => match self.st.active_list {
                Some(BridgeEntityList::MEMBERSHIP) => GROUP_FEED_MEMBER,
                Some(BridgeEntityList::GROUPS) => GROUP_FEED_OWNER,
                _ => MAIN,
            },
            _ => MAIN,
        };
        if to == MAIN {
            self.home()
        } else {
            self.go(to)
        }
    }

    fn home(&mut self) {
        self.go(BridgeScreen::MAIN);
        self.st.active_list = None;
        self.st.active_index = None;
        self.st.active_group_name = None;
    }

    pub fn set_locale(&mut self, tag: &str) {
        if let Some(t) = crate::i18n_api::normalize(tag) {
            self.st.locale = t;
        }
    }

    /// Every action: the group actions first (groups.rs), then the shell's.
    pub fn dispatch(&mut self, a: BridgeAction) {
        if let Some(a) = crate::groups::dispatch(self, a).and_then(|a| crate::call::dispatch(self, a))
            .and_then(|a| crate::dialogs::dispatch(self, a)) {
            self.dispatch_shell(a);
        }
        crate::groups::refresh(self);
    }

    /// ONLINE after the relay answered, OFFLINE after it did not (or with no relay set).
    pub fn set_connection(&mut self, ok: bool) {
        self.st.connection = if ok { BridgeConnection::ONLINE } else { BridgeConnection::OFFLINE };
    }

    /// The shell actions; every other action is accepted and leaves the state as it is.
    pub fn dispatch_shell(&mut self, a: BridgeAction) {
        use BridgeAction as A;
        use BridgeOverlay as O;
        use BridgeScreen as S;
        let st = &mut self.st;
        match a {
            A::ToggleConsent {} => st.consent_given = !st.consent_given,
            A::ToggleMenu {} => st.menu_open = !st.menu_open,
            A::MenuHome {} => self.home(),
            A::MenuSettings {} => self.go(S::SETTINGS),
            A::NavigateBack {} => self.navigate_back(),
            A::CloseOverlay {} => self.close_overlay(),
            A::OpenAbout {} => self.open_overlay(O::ABOUT),
            A::OpenLegal {} => self.open_overlay(O::LEGAL),
            A::OpenConsentInfo {} => self.open_overlay(O::CONSENT_INFO),
            A::OpenGroupsList {} => self.open_overlay(O::GROUPS_LIST),
            A::OpenMembershipList {} => self.open_overlay(O::MEMBERSHIP_LIST),
            A::OpenChannelsList {} => self.open_overlay(O::CHANNELS_LIST),
            A::ToggleScreenProtectionDisabled {} => {
                st.settings_screen_protection_disabled = !st.settings_screen_protection_disabled
            }
            A::ToggleDeleteKeyEnabled {} => st.settings_delete_key_enabled = !st.settings_delete_key_enabled,
            A::SelectLanguage { tag } => self.set_locale(&tag),
            A::TapCreateGroup {} if st.consent_given => {
                self.go(S::CREATE_GROUP);
                let st = &mut self.st;
                st.create_group_name.clear();
                st.create_group_size = 2.min(st.create_group_size_max);
                st.create_group_seats = 0;
                st.create_group_lifetime = BridgeGroupLifetime::DAYS7;
                st.create_group_expires_at = None;
            }
            A::TapJoinGroup {} if st.consent_given => {
                self.go(S::JOIN_GROUP);
                self.st.join_kind = BridgeJoinKind::GROUP;
            }
            A::TapChannelPlusOne {} if st.consent_given => {
                self.go(S::JOIN_CHANNEL);
                self.st.join_kind = BridgeJoinKind::CHANNEL_PLUS_ONE;
            }
            A::OpenGroupSettings {} if st.screen == S::GROUP_FEED_OWNER => self.go(S::EDIT_GROUP),
            A::SetGroupName { name } => st.create_group_name = name.chars().take(64).collect(),
            A::SetGroupSize { size } => st.create_group_size = size.clamp(2.min(st.create_group_size_max), st.create_group_size_max),
            A::SetGroupLifetime { lifetime } => st.create_group_lifetime = lifetime,
            A::SetOwnAvatar { image } => self.own_avatar = (!image.0.is_empty()).then_some(image.0),
            A::SetDialogDraft { text } if st.dialog_peer_slot.is_some() => st.dialog_draft = Some(text),
            A::AcceptLogoPassword { code, activation, extension } => {
                crate::kommerciya::accept_logo_password(self, &code, &activation, extension)
            }
            _ => {}
        }
    }
}

impl Bridge {
    fn from_core(core: Core) -> Self {
        Bridge { core: Mutex::new(core), cv: Condvar::new() }
    }

    pub fn new() -> Self {
        Self::from_core(Core {
            st: initial_state(),
            rev: 1,
            dir: None,
            reentry: Reentry::default(),
            relay_url: None,
            own_avatar: None,
            wake_port: None,
            legacy_authorizer: None,
            g: crate::groups::Groups::open(None),
            call: Default::default(),
            dlg: Default::default(),
        })
    }

    /// Resumes the shell saved under `dir`; a missing or unreadable file gives the defaults.
    pub fn open_persistent(dir: &str) -> Self {
        let b = Self::new();
        {
            let mut c = b.lock();
            let path = PathBuf::from(dir);
            if !dir.is_empty() && std::fs::create_dir_all(&path).is_ok() {
                let text = std::fs::read(path.join(SHELL_FILE)).unwrap_or_default();
                let sc = load_shell(&mut c.st, &String::from_utf8_lossy(&text));
                c.reentry = Reentry::new(sc);
                c.st.persistence_active = true;
                c.g = crate::groups::Groups::open(Some(&path));
                c.own_avatar = c.g.own_avatar_file().and_then(|f| std::fs::read(f).ok()).filter(|a| !a.is_empty());
                c.relay_url = c.g.relay.clone();
                if c.g.relay.is_some() {
                    c.st.connection = BridgeConnection::CONNECTING;
                }
                crate::groups::refresh(&mut c);
                c.dir = Some(path);
            }
        }
        b
    }

    pub fn lock(&self) -> MutexGuard<'_, Core> {
        self.core.lock().unwrap_or_else(|e| e.into_inner())
    }

    /// Runs `f` on the core; a visible change (app state or re-entry lock) bumps the revision,
    /// wakes the waiters and, when a persisted field changed, saves the shell.
    pub fn with<R>(&self, f: impl FnOnce(&mut Core) -> R) -> R {
        let mut c = self.lock();
        let (before, locked, changed) = (c.st.clone(), c.reentry.locked, c.g.changed);
        let r = f(&mut c);
        if c.st != before || c.reentry.locked != locked || c.g.changed != changed {
            c.rev += 1;
            if persisted(&c.st) != persisted(&before) {
                let _ = c.save();
            }
            self.cv.notify_all();
        }
        r
    }

    /// Waits until `value` differs from `seen` or the timeout passes; returns the current value.
    pub fn wait(&self, seen: u64, timeout_ms: u64, value: impl Fn(&Core) -> u64) -> u64 {
        let deadline = Instant::now() + Duration::from_millis(timeout_ms.min(MAX_WAIT_MS));
        let mut c = self.lock();
        loop {
            let v = value(&c);
            let now = Instant::now();
            if v != seen || now >= deadline {
                return v;
            }
            c = self.cv.wait_timeout(c, deadline - now).unwrap_or_else(|e| e.into_inner()).0;
        }
    }

    pub fn reentry_result(&self, f: impl FnOnce(&mut Core) -> Result<Scenario, BridgeReentrySaveOutcome>) -> BridgeReentrySaveResult {
        self.with(|c| {
            let outcome = match f(c) {
                Err(o) => o,
                Ok(next) => {
                    let prev = std::mem::replace(&mut c.reentry.scenario, next.clone());
                    match c.save() {
                        Ok(()) => {
                            c.reentry.set(next);
                            BridgeReentrySaveOutcome::SAVED
                        }
                        Err(o) => {
                            c.reentry.scenario = prev;
                            o
                        }
                    }
                }
            };
            BridgeReentrySaveResult { outcome, config: c.reentry.scenario.config() }
        })
    }
}

pub fn nickname_is_valid(s: &str) -> bool {
    let t = s.trim();
    (1..=32).contains(&t.chars().count()) && !t.chars().any(char::is_control)
}

pub mod ffi {
    use super::*;
    use crate::abi::*;
    use crate::i18n_api as tr;
    use crate::wire::Bytes;

    use crate::sync;

    /// The QR matrix of an invite code: the bare eight characters, as JoinScreen reads them.
    fn qr_of(code: &str) -> Option<InviteQrMatrix> {
        let q = crate::qr::Qr::encode(crate::groups::normalize_code(code)?.as_bytes())?;
        Some(InviteQrMatrix { size: q.size as u32, dark: q.dark })
    }

    use crate::call;

    object! { "emapkabridge", Bridge,
        ctors {
            fn new() -> u64 { Ok(Bridge::new()) }
            fn open_persistent(data_dir: RustBuffer, enc_key: RustBuffer) -> u64 {
                drop(enc_key);
                Ok(Bridge::open_persistent(&rstr(data_dir)))
            }
        }
        methods {
            fn app_state(b) -> RustBuffer { Ok(enc(&b.lock().st)) }
            fn dispatch(b, action: RustBuffer) { let a = dec(action)?; Ok(b.with(|c| c.dispatch(a))) }
            fn dispatch_inner(b, action: RustBuffer) { let a = dec(action)?; Ok(b.with(|c| c.dispatch(a))) }
            fn enforce_dialog_open_coheres_with_screen(b) {
                Ok(b.with(|c| if !matches!(c.st.screen, BridgeScreen::CHAT | BridgeScreen::CHANNEL_CHAT) { c.leave_dialog() }))
            }
            fn wait_visible_change(b, seen: u64, timeout_ms: u64) -> u64 { Ok(b.wait(seen, timeout_ms, |c| c.rev)) }
            fn wait_new_arrival(b, seen_total: u64, timeout_ms: u64) -> u64 {
                Ok(b.wait(seen_total, timeout_ms, |c| c.st.arrived_regular.wrapping_add(c.st.arrived_priority)))
            }
            fn participants_of_active_entity(b) -> RustBuffer { Ok(enc(&crate::dialogs::participants(&mut b.lock()))) }
            fn screen_protection_state(b) -> RustBuffer {
                let active = !b.lock().st.settings_screen_protection_disabled;
                Ok(enc(&ScreenProtectionState { active, platform_hint: "FLAG_SECURE".into() }))
            }
            fn theme(b) -> RustBuffer { Ok(enc(&ThemeTokens::standard())) }
            fn nickname_is_valid(b, candidate: RustBuffer) -> i8 { Ok(super::nickname_is_valid(&rstr(candidate)) as i8) }
            fn holds_live_contour(b) -> i8 { Ok(0) }

            fn i18n_t(b, key: RustBuffer) -> RustBuffer { let k = rstr(key); Ok(wstr(tr::t(&b.lock().st.locale, &k))) }
            fn i18n_t_fmt(b, key: RustBuffer, args: RustBuffer) -> RustBuffer {
                let (k, args): (String, Vec<String>) = (rstr(key), dec(args)?);
                Ok(wstr(&tr::fmt(tr::t(&b.lock().st.locale, &k), &args)))
            }
            fn i18n_set_locale(b, tag: RustBuffer) { let t = rstr(tag); Ok(b.with(|c| c.set_locale(&t))) }
            fn i18n_current_locale(b) -> RustBuffer { Ok(wstr(&b.lock().st.locale)) }
            fn i18n_supported_locales(b) -> RustBuffer { Ok(enc(&tr::supported())) }
            fn i18n_is_rtl(b) -> i8 { Ok(tr::is_rtl(&b.lock().st.locale) as i8) }
            fn i18n_all_keys(b) -> RustBuffer { Ok(enc(&tr::all_keys())) }

            fn reentry_config_read(b) -> RustBuffer { Ok(enc(&b.lock().reentry.scenario.config())) }
            fn reentry_save_scenario(b, start_clicks: i8, numbers: RustBuffer, end_clicks: i8) -> RustBuffer {
                let n: Bytes = dec(numbers)?;
                Ok(enc(&b.reentry_result(|_| Reentry::check(start_clicks as u8, &n.0, end_clicks as u8))))
            }
            fn reentry_toggle_enabled(b, enabled: i8) -> RustBuffer {
                Ok(enc(&b.reentry_result(|c| {
                    let sc = &c.reentry.scenario;
                    if !sc.configured() { return Err(BridgeReentrySaveOutcome::INVALID) }
                    Ok(Scenario { enabled: enabled != 0, ..sc.clone() })
                })))
            }
            fn reentry_lock_session(b) { Ok(b.with(|c| c.reentry.lock())) }
            fn reentry_locked(b) -> i8 { Ok(b.lock().reentry.locked as i8) }
            fn reentry_tap(b, slot: RustBuffer) -> i8 { let s: Option<u8> = dec(slot)?; Ok(b.with(|c| c.reentry.tap(s)) as i8) }

            // Connection and background work (sync.rs).
            fn set_relay_server_url(b, url: RustBuffer) {
                let u = rstr(url).trim().to_string();
                Ok(b.with(|c| {
                    c.g.set_relay(Some(u.clone()).filter(|u| u.starts_with("http://")));
                    c.relay_url = c.g.relay.clone();
                    c.st.connection = if c.g.relay.is_some() { BridgeConnection::CONNECTING } else { BridgeConnection::OFFLINE };
                }))
            }
            fn clear_relay_server_url(b) {
                Ok(b.with(|c| {
                    c.g.set_relay(None);
                    c.relay_url = None;
                    c.set_connection(false);
                }))
            }
            fn connection_tick(b) -> i8 { Ok(sync::connection_tick(b) as i8) }
            fn connection_tick_probe(b) {
                let url = b.lock().g.relay.clone();
                let ok = url.is_some_and(|u| crate::relay::ping(&u));
                Ok(b.with(|c| c.set_connection(ok)))
            }
            fn connection_suspend(b) { Ok(sync::suspend(b)) }
            fn connection_resume(b) { Ok(sync::resume(b)) }
            fn connection_network_changed(b) { sync::connection_tick(b); Ok(()) }
            fn connection_deadline_reached(b, generation: u64) -> i8 { Ok(sync::deadline_reached(b, generation) as i8) }
            fn set_wake_alarm_port(b, port: u64) {
                let old = std::mem::replace(&mut b.lock().wake_port, Foreign::new(Port::WakeAlarm, port));
                Ok(drop(old)) // released outside the lock: `free` calls into Kotlin
            }
            fn set_legacy_capacity_authorizer(b, port: u64) {
                let old = std::mem::replace(&mut b.lock().legacy_authorizer, Foreign::new(Port::LegacyCapacity, port));
                Ok(drop(old)) // released outside the lock: `free` calls into Kotlin
            }
            fn wake_receiver(b) { Ok(crate::parcels::wake(b)) }
            fn has_parcel_work(b) -> i8 { Ok(crate::parcels::has_work(&mut b.lock()) as i8) }
            fn has_pending_invites(b) -> i8 {
                let c = b.lock();
                let t = crate::groups::now();
                Ok((c.g.s.pending.is_some() || c.g.s.groups.iter().any(|g| g.invites.iter().any(|v| v.expires_at > t))) as i8)
            }
            fn poll_dialog_inbox_tick(b) { sync::connection_tick(b); Ok(()) }

            // Dialogs, attachments, avatars.
            fn open_dialog_revision(b) -> u64 { Ok(crate::dialogs::revision(&mut b.lock())) }
            fn open_dialog_snapshot(b) -> RustBuffer { Ok(enc(&crate::dialogs::snapshot(&mut b.lock()))) }
            fn dialog_page_for_open_dialog(b, limit: u32) -> RustBuffer { Ok(enc(&crate::dialogs::window(&mut b.lock(), limit).messages)) }
            fn dialog_window_for_open_dialog(b, limit: u32) -> RustBuffer { Ok(enc(&crate::dialogs::window(&mut b.lock(), limit))) }
            fn pending_dialog_changes(b) -> RustBuffer { Ok(enc(&crate::dialogs::pending_changes(&mut b.lock()))) }
            fn confirm_dialog_change(b, address: RustBuffer, revision: u64) -> i8 {
                let a: BridgeDialogAddress = dec(address)?;
                Ok(crate::dialogs::confirm(&mut b.lock(), &a, revision) as i8)
            }
            fn live_dialog_compose_keys(b) -> RustBuffer { Ok(enc(&crate::dialogs::compose_keys(&mut b.lock()))) }
            fn outgoing_source_paths(b) -> RustBuffer { Ok(enc(&crate::parcels::source_paths(&mut b.lock()))) }
            fn priority_compose_paths(b) -> RustBuffer { Ok(enc(&crate::priority::compose_paths(&mut b.lock()))) }
            fn open_attachment_reader(b, expected_compose_key: RustBuffer, peer_slot_index: i8, attachment_id: RustBuffer) -> u64 {
                let (key, id): (String, Bytes) = (rstr(expected_compose_key), dec(attachment_id)?);
                crate::parcels::open_reader(&mut b.lock(), &key, peer_slot_index as u8, &id.0)
            }
            fn send_safe_stream(b, expected_compose_key: RustBuffer, peer_slot_index: i8, name: RustBuffer, size: u64,
                                source: u64, priority: i8, view_only: i8) -> i8 {
                Ok(crate::safe::send_stream(b, rstr(expected_compose_key), peer_slot_index as u8, rstr(name), size, source,
                    priority != 0, view_only != 0)? as i8)
            }
            fn own_avatar(b) -> RustBuffer { Ok(enc(&b.lock().own_avatar.clone().map(Bytes))) }
            fn avatar_revisions_of_active_entity(b) -> RustBuffer { Ok(enc(&crate::groups::avatar_revisions(&b.lock()))) }
            fn avatar_bytes_of_active_slot(b, slot_index: i8, revision: u64) -> RustBuffer {
                Ok(enc(&sync::avatar_bytes(&mut b.lock(), slot_index as u8).map(Bytes)))
            }

            // Invites.
            fn invite_qr_matrix(b) -> RustBuffer { let code = b.lock().st.invite_code.clone(); Ok(enc(&code.and_then(|c| qr_of(&c)))) }
            fn invite_qr_matrix_for_code(b, code_str: RustBuffer) -> RustBuffer { Ok(enc(&qr_of(&rstr(code_str)))) }
            fn invite_time_remaining_secs(b) -> RustBuffer {
                let c = b.lock();
                Ok(enc(&c.st.invite_code.as_deref().and_then(|code| crate::groups::invite_remaining(&c, code))))
            }
            fn invite_time_remaining_secs_for_code(b, code_str: RustBuffer) -> RustBuffer {
                let code = rstr(code_str);
                Ok(enc(&crate::groups::invite_remaining(&b.lock(), &code)))
            }

            // Calls (call.rs): `scope` is a ScopedCallHostPort clone, released by each call.
            fn attach_call_owner(b) { Ok(call::attach(&mut b.lock())) }
            fn next_call_owner_event(b, timeout_ms: u64) -> RustBuffer { Ok(enc(&call::next_event(b, timeout_ms))) }
            fn acknowledge_call_owner_event(b, sequence: u64) -> i8 { Ok(call::acknowledge(&mut b.lock(), sequence) as i8) }
            fn publish_call_capabilities(b) -> i8 { Ok(call::publish_capabilities(b) as i8) }
            fn call_scope_is_compatible(b, scope: u64) -> i8 { Ok(call::is_compatible(b, scope)? as i8) }
            fn restore_call_scope(b, reference: RustBuffer) -> RustBuffer {
                let r: Bytes = dec(reference)?;
                Ok(enc(&call::restore(b, &r.0)))
            }
            fn register_call_attempt(b, scope: u64, call_id: RustBuffer) -> i8 {
                let id: Bytes = dec(call_id)?;
                Ok(call::register_attempt(b, scope, &id.0)? as i8)
            }
            fn clear_call_attempt(b, scope: u64, call_id: RustBuffer) -> i8 {
                let id: Bytes = dec(call_id)?;
                Ok(call::clear_attempt(b, scope, &id.0)? as i8)
            }
            fn issue_call_delivery_grant(b, scope: u64, call_id: RustBuffer) -> RustBuffer {
                let id: Bytes = dec(call_id)?;
                Ok(enc(&call::issue_grant(b, scope, &id.0)?))
            }
            fn validate_call_delivery_grant(b, scope: u64, call_id: RustBuffer, grant: RustBuffer) -> RustBuffer {
                let (id, g): (Bytes, Bytes) = (dec(call_id)?, dec(grant)?);
                Ok(enc(&call::validate_grant(b, scope, &id.0, &g.0)?))
            }
            fn request_call_turn_credentials(b, scope: u64, call_id: RustBuffer, grant: RustBuffer) -> RustBuffer {
                let (id, g): (Bytes, Bytes) = (dec(call_id)?, dec(grant)?);
                Ok(enc(&call::turn_credentials(b, scope, &id.0, &g.0)?))
            }
            fn send_call_packet(b, scope: u64, signal: RustBuffer) -> i8 {
                let s: BridgeCallSignal = dec(signal)?;
                Ok((call::send_packet(b, scope, s)? == CallSendOutcome::Accepted {}) as i8)
            }
            fn send_call_packet_outcome(b, scope: u64, signal: RustBuffer, remaining_budget_millis: u64) -> RustBuffer {
                let s: BridgeCallSignal = dec(signal)?;
                Ok(enc(&call::send_packet(b, scope, s)?))
            }
            fn record_call_line(b, scope: u64, call_id: RustBuffer, outgoing: i8, outcome: RustBuffer, started_at_unix: u64,
                                talk_from_unix: u64, talk_to_unix: u64) -> i8 {
                let (id, outcome): (Bytes, BridgeCallOutcome) = (dec(call_id)?, dec(outcome)?);
                let line = BridgeCallLine { outgoing: outgoing != 0, outcome, started_at_unix, talk_from_unix, talk_to_unix };
                Ok(call::call_line(b, scope, &id.0, line)? as i8)
            }
            fn record_call_observation(b, call_id: RustBuffer, event: RustBuffer, reason: RustBuffer, initiated_locally: RustBuffer) {
                let (id, e, l): (Bytes, BridgeCallObservation, Option<bool>) = (dec(call_id)?, dec(event)?, dec(initiated_locally)?);
                Ok(call::observe(b, &id.0, e, &rstr(reason), l))
            }
            fn record_call_crash(b, call_id: RustBuffer, event: RustBuffer) {
                let (id, e): (Bytes, BridgeCallObservation) = (dec(call_id)?, dec(event)?);
                Ok(call::observe(b, &id.0, e, "crash", None))
            }
            fn link_call_action(b, call_id: RustBuffer, origin: RustBuffer) {
                let id: Bytes = dec(call_id)?;
                Ok(call::link_action(b, &id.0, &rstr(origin)))
            }

            // The safe (safe.rs).
            fn safe_create(b, port: u64, input: RustBuffer, repeat: RustBuffer) -> RustBuffer { crate::safe::safe_create(port, input, repeat) }
            fn safe_open(b, port: u64) -> RustBuffer { crate::safe::safe_open(port) }
            fn safe_resume_erasure(b, port: u64) -> RustBuffer { crate::safe::safe_resume_erasure(port) }
            fn safe_known_groups(b) -> RustBuffer { Ok(enc(&crate::safe::known_groups(&b.lock()))) }
            fn safe_gone_groups(b, labels: RustBuffer) -> RustBuffer { Ok(enc(&crate::safe::gone_groups(&b.lock(), dec(labels)?))) }
            fn safe_gone_clear(b) { Ok(crate::safe::gone_clear(&b.lock())) }
        }
    }
}

#[cfg(test)]
#[path = "../tests/bridge.rs"]
mod tests;
