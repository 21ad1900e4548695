//! solsalix_ffi: the native core behind uniffi.solsalix_ffi (ffi.md). `abi` holds the C contract,
//! `wire` and `types` the FfiConverters' format, `bridge` the shell, `reentry` and `door` the two
//! locks, `objects` the other exported objects and functions, `i18n` the text tables.

#[macro_use]
mod abi;
mod wire;
mod types;
mod bridge;
mod door;
mod i18n;
mod i18n_api;
mod objects;
mod reentry;
mod qr;
mod relay;
mod groups;
mod sync;
mod dialogs;
mod parcels;
mod priority;
mod call;
mod kommerciya;
mod safe;
mod laundry;
