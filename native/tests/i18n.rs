use super::*;

#[test]
fn tables_sorted_with_same_keys() {
    for table in [EN, RU] {
        assert!(table.windows(2).all(|w| w[0].0 < w[1].0), "table not strictly sorted");
    }
    assert!(EN.len() == RU.len() && EN.iter().zip(RU).all(|(a, b)| a.0 == b.0));
    assert_eq!(t("ru-RU", "chat.today"), Some("Сегодня"));
    assert_eq!(t("en", "no.such_key"), None);
}
