//! A compact QR code encoder (ISO/IEC 18004): byte mode, error correction level M, versions 1-10,
//! all eight masks scored by the standard penalty rules. Enough for invite codes and short links.

const ECC_PER_BLOCK: [usize; 10] = [10, 16, 26, 18, 24, 16, 18, 22, 22, 26];
const BLOCKS: [usize; 10] = [1, 1, 1, 2, 2, 4, 4, 4, 5, 5];
/// Format-information bits of level M.
const LEVEL_M: u32 = 0;

pub struct Qr {
    pub size: usize,
    pub dark: Vec<bool>,
    func: Vec<bool>,
}

fn raw_modules(v: usize) -> usize {
    let mut r = (16 * v + 128) * v + 64;
    if v >= 2 {
        let n = v / 7 + 2;
        r -= (25 * n - 10) * n - 55;
        if v >= 7 {
            r -= 36;
        }
    }
    r
}

fn data_capacity(v: usize) -> usize {
    raw_modules(v) / 8 - ECC_PER_BLOCK[v - 1] * BLOCKS[v - 1]
}

fn gf_mul(x: u8, y: u8) -> u8 {
    let mut z: u32 = 0;
    for i in (0..8).rev() {
        z = (z << 1) ^ ((z >> 7) * 0x11D);
        z ^= ((y as u32 >> i) & 1) * x as u32;
    }
    z as u8
}

fn rs_remainder(data: &[u8], degree: usize) -> Vec<u8> {
    let mut div = vec![0u8; degree];
    div[degree - 1] = 1;
    let mut root = 1u8;
    for _ in 0..degree {
        for j in 0..degree {
            div[j] = gf_mul(div[j], root);
            if j + 1 < degree {
                div[j] ^= div[j + 1];
            }
        }
        root = gf_mul(root, 2);
    }
    let mut rem = vec![0u8; degree];
    for &b in data {
        let f = b ^ rem.remove(0);
        rem.push(0);
        for (r, d) in rem.iter_mut().zip(&div) {
            *r ^= gf_mul(*d, f);
        }
    }
    rem
}

fn alignment_positions(v: usize) -> Vec<usize> {
    if v == 1 {
        return vec![];
    }
    let n = v / 7 + 2;
    let step = (v * 4 + n * 2 + 1) / (n * 2 - 2) * 2;
    let mut pos = vec![6];
    let mut p = 17 + 4 * v - 7;
    for _ in 0..n - 1 {
        pos.insert(1, p);
        p -= step;
    }
    pos
}

impl Qr {
    /// The smallest version (1-10) that holds `text` in byte mode at level M; None if too long.
    pub fn encode(text: &[u8]) -> Option<Qr> {
        let v = (1..=10).find(|&v| 4 + if v < 10 { 8 } else { 16 } + 8 * text.len() <= data_capacity(v) * 8)?;
        let cap = data_capacity(v);
        let mut bits: Vec<bool> = Vec::new();
        let mut put = |val: u32, n: usize| (0..n).rev().for_each(|i| bits.push((val >> i) & 1 == 1));
        put(4, 4);
        put(text.len() as u32, if v < 10 { 8 } else { 16 });
        text.iter().for_each(|&b| put(b as u32, 8));
        let t = (cap * 8 - bits.len()).min(4);
        bits.extend(std::iter::repeat(false).take(t));
        while bits.len() % 8 != 0 {
            bits.push(false);
        }
        let mut data: Vec<u8> = bits.chunks(8).map(|c| c.iter().fold(0u8, |a, &b| a << 1 | b as u8)).collect();
        let mut pad = [0xEC, 0x11].iter().cycle();
        while data.len() < cap {
            data.push(*pad.next()?);
        }
        let mut qr = Qr { size: 17 + 4 * v, dark: vec![false; (17 + 4 * v).pow(2)], func: vec![false; (17 + 4 * v).pow(2)] };
        qr.function_patterns(v);
        let codewords = interleave(&data, v);
        qr.place(&codewords);
        let best = (0..8)
            .min_by_key(|&m| {
                let mut q = Qr { size: qr.size, dark: qr.dark.clone(), func: qr.func.clone() };
                q.mask(m);
                q.format(m);
                q.penalty()
            })
            .unwrap_or(0);
        qr.mask(best);
        qr.format(best);
        Some(qr)
    }

    fn set(&mut self, x: usize, y: usize, dark: bool) {
        let i = y * self.size + x;
        self.dark[i] = dark;
        self.func[i] = true;
    }

    fn function_patterns(&mut self, v: usize) {
        let s = self.size;
        for i in 0..s {
            self.set(6, i, i % 2 == 0);
            self.set(i, 6, i % 2 == 0);
        }
        for (cx, cy) in [(3, 3), (s - 4, 3), (3, s - 4)] {
            for dy in -4i32..=4 {
                for dx in -4i32..=4 {
                    let (x, y) = (cx as i32 + dx, cy as i32 + dy);
                    if (0..s as i32).contains(&x) && (0..s as i32).contains(&y) {
                        let d = dx.abs().max(dy.abs());
                        self.set(x as usize, y as usize, d != 2 && d != 4);
                    }
                }
            }
        }
        let al = alignment_positions(v);
        let n = al.len();
        for i in 0..n {
            for j in 0..n {
                if (i == 0 && j == 0) || (i == 0 && j == n - 1) || (i == n - 1 && j == 0) {
                    continue;
                }
                for dy in -2i32..=2 {
                    for dx in -2i32..=2 {
                        self.set((al[i] as i32 + dx) as usize, (al[j] as i32 + dy) as usize, dx.abs().max(dy.abs()) != 1);
                    }
                }
            }
        }
        self.format(0); // reserves the format areas; rewritten after masking
        if v >= 7 {
            let mut rem = v as u32;
            for _ in 0..12 {
                rem = (rem << 1) ^ ((rem >> 11) * 0x1F25);
            }
            let bits = (v as u32) << 12 | rem;
            for i in 0..18 {
                let b = (bits >> i) & 1 == 1;
                let (a, c) = (s - 11 + i % 3, i / 3);
                self.set(a, c, b);
                self.set(c, a, b);
            }
        }
    }

    fn format(&mut self, mask: u32) {
        let data = LEVEL_M << 3 | mask;
        let mut rem = data;
        for _ in 0..10 {
            rem = (rem << 1) ^ ((rem >> 9) * 0x537);
        }
        let bits = (data << 10 | rem) ^ 0x5412;
        let b = |i: usize| (bits >> i) & 1 == 1;
        let s = self.size;
        for i in 0..6 {
            self.set(8, i, b(i));
        }
        self.set(8, 7, b(6));
        self.set(8, 8, b(7));
        self.set(7, 8, b(8));
        for i in 9..15 {
            self.set(14 - i, 8, b(i));
        }
        for i in 0..8 {
            self.set(s - 1 - i, 8, b(i));
        }
        for i in 8..15 {
            self.set(8, s - 15 + i, b(i));
        }
        self.set(8, s - 8, true);
    }

    fn place(&mut self, data: &[u8]) {
        let s = self.size;
        let mut i = 0;
        let mut right = s as i32 - 1;
        while right >= 1 {
            if right == 6 {
                right = 5;
            }
            for vert in 0..s {
                for j in 0..2 {
                    let x = right as usize - j;
                    let y = if (right + 1) & 2 == 0 { s - 1 - vert } else { vert };
                    if !self.func[y * s + x] && i < data.len() * 8 {
                        self.dark[y * s + x] = (data[i >> 3] >> (7 - (i & 7))) & 1 == 1;
                        i += 1;
                    }
                }
            }
            right -= 2;
        }
    }

    fn mask(&mut self, m: u32) {
        let s = self.size;
        for y in 0..s {
            for x in 0..s {
                let flip = match m {
                    0 => (x + y) % 2 == 0,
                    1 => y % 2 == 0,
                    2 => x % 3 == 0,
                    3 => (x + y) % 3 == 0,
                    4 => (x / 3 + y / 2) % 2 == 0,
                    5 => x * y % 2 + x * y % 3 == 0,
                    6 => (x * y % 2 + x * y % 3) % 2 == 0,
                    _ => ((x + y) % 2 + x * y % 3) % 2 == 0,
                };
                if flip && !self.func[y * s + x] {
                    self.dark[y * s + x] ^= true;
                }
            }
        }
    }

    /// The penalty score of ISO/IEC 18004 §7.8.3 (runs, 2×2 blocks, finder-like runs, balance).
    fn penalty(&self) -> usize {
        let s = self.size;
        let at = |x: usize, y: usize| self.dark[y * s + x];
        let mut p = 0;
        for horizontal in [true, false] {
            for a in 0..s {
                let line: Vec<bool> = (0..s).map(|b| if horizontal { at(b, a) } else { at(a, b) }).collect();
                let mut run = 1;
                for b in 1..=s {
                    if b < s && line[b] == line[b - 1] {
                        run += 1;
                    } else {
                        if run >= 5 {
                            p += run - 2;
                        }
                        run = 1;
                    }
                }
                let pat = [true, false, true, true, true, false, true];
                for b in 0..s.saturating_sub(6) {
                    if line[b..b + 7] == pat {
                        let light = |r: std::ops::Range<usize>| r.clone().all(|k| k < s && !line[k]);
                        if (b >= 4 && light(b - 4..b)) || light(b + 7..b + 11) {
                            p += 40;
                        }
                    }
                }
            }
        }
        for y in 0..s - 1 {
            for x in 0..s - 1 {
                let c = at(x, y);
                if c == at(x + 1, y) && c == at(x, y + 1) && c == at(x + 1, y + 1) {
                    p += 3;
                }
            }
        }
        let dark = self.dark.iter().filter(|&&d| d).count();
        let total = s * s;
        p + (((dark * 20).abs_diff(total * 10) + total - 1) / total * 10).saturating_sub(10)
    }
}

fn interleave(data: &[u8], v: usize) -> Vec<u8> {
    let (nb, ecc) = (BLOCKS[v - 1], ECC_PER_BLOCK[v - 1]);
    let raw = raw_modules(v) / 8;
    let short = nb - raw % nb;
    let short_len = raw / nb;
    let mut blocks = Vec::new();
    let mut k = 0;
    for i in 0..nb {
        let n = short_len - ecc + (i >= short) as usize;
        let d = &data[k..k + n];
        k += n;
        blocks.push((d.to_vec(), rs_remainder(d, ecc)));
    }
    let mut out = Vec::with_capacity(raw);
    for i in 0..=short_len - ecc {
        for (d, _) in &blocks {
            if let Some(&b) = d.get(i) {
                out.push(b);
            }
        }
    }
    for i in 0..ecc {
        for (_, e) in &blocks {
            out.push(e[i]);
        }
    }
    out
}

#[cfg(test)]
#[path = "../tests/qr.rs"]
mod tests;
