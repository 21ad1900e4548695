#[test]
fn placeholders() {
    let a: Vec<String> = ["x", "y"].iter().map(|s| s.to_string()).collect();
    assert_eq!(super::fmt("{1}-{0}-{}", &a), "y-x-x");
    assert_eq!(super::fmt("{name}: {n} {name} {z} {", &a), "x: y x {z} {");
}
