use super::*;

#[test]
fn call_codecs_round_trip() {
    let p = BridgeCallPacket { packet_type: BridgeCallPacketType::ICE, call_id: Bytes(vec![1, 2]),
        target_pid: Bytes(vec![3]), direction_sequence: 9, negotiation_revision: 4, body: Bytes(vec![5; 3]) };
    let w = to_vec(&p);
    assert_eq!(from_slice::<BridgeCallPacket>(&w), Some(p));
    assert_eq!(from_slice::<BridgeCallPacket>(&w[..w.len() - 1]), None);
    let o = offer_body(vec![7], "v=0".into(), 3);
    assert_eq!(read_offer(&o, 3).map(|b| b.sdp), Some("v=0".to_string()));
    assert!(read_offer(&o, 4).is_none());
    assert_eq!(fnv16("uniffi_solsalix_ffi_checksum_method_emapkabridge_dispatch"), 18674);
    assert_eq!(fnv16("uniffi_solsalix_ffi_checksum_constructor_emapkabridge_new"), 12239);
}
