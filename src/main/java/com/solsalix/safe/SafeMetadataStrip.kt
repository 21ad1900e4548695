/*
 * Removes metadata from JPEG, PNG and WebP bytes and reports what it dropped, kept or left
 * uninspected. strip picks a walker by MIME type. Each walker scans its container's segments or
 * chunks in order, copies the ones it keeps into a ByteArrayOutputStream and records labels in a
 * Report, and finish turns that into a Result. Exif blocks in all three formats go through exif,
 * which only sorts tags into report labels and returns an orientation. Only JPEG writes a
 * non-default orientation back, as a new minimal Exif segment.
 */
package com.solsalix.safe

import java.io.ByteArrayOutputStream

object SafeMetadataStrip {
  const val CAMERA = "camera"
  const val COMMENT = "comment"
  const val CRITICAL = "critical"
  const val EXIF_OTHER = "exif_other"
  const val GPS = "gps"
  const val ICC = "icc"
  const val IPTC = "iptc"
  const val ORIENTATION = "orientation"
  const val ORIENTATION_DROPPED = "orientation_dropped"
  const val PIXELS = "pixels"
  const val TEXT = "text"
  const val THUMBNAIL = "thumbnail"
  const val TIME = "time"
  const val TRAILER = "trailer"
  const val UNKNOWN = "unknown"
  const val XMP = "xmp"

  /**
   * Chunk types copied as they are; a type outside this set is dropped unless the switch in png
   * keeps it, as it does for unknown critical chunks.
   */
  private val PNG_KEEP = setOf("IHDR", "PLTE", "IDAT", "IEND", "iCCP", "sRGB", "gAMA", "cHRM", "sBIT", "tRNS", "bKGD", "pHYs", "hIST", "sPLT", "acTL", "fcTL", "fdAT")

  /**
   * bytes is the rewritten file; each list holds label strings recorded while walking it.
   */
  class Result(
    val bytes: ByteArray,
    val removed: List<String>,
    val kept: List<String>,
    val unchecked: List<String>,
  )

  /**
   * The MIME string must match exactly, so a parameter or different case throws; a wrong file
   * signature then fails in the walker with IllegalArgumentException.
   */
  fun strip(source: ByteArray, mime: String): Result {
    return when (mime) {
      "image/jpeg" -> jpeg(source)
      "image/png" -> png(source)
      "image/webp" -> webp(source)
      else -> error("Unsupported media type")
    }
  }

  /**
   * Linked sets keep each label once, in the order it was first recorded.
   */
  private class Report {
    val removed = linkedSetOf<String>()
    val kept = linkedSetOf<String>()
    val unchecked = linkedSetOf<String>()
  }

  private fun ByteArray.u8(at: Int) = this[at].toInt() and 255
  private fun ByteArray.be16(at: Int) = (u8(at) shl 8) or u8(at + 1)
  /**
   * Widened to Long so a value with the top bit set stays positive, e.g. FF FF FF FF reads as
   * 4294967295.
   */
  private fun ByteArray.be32(at: Int) = (u8(at).toLong() shl 24) or (u8(at + 1).toLong() shl 16) or (u8(at + 2).toLong() shl 8) or u8(at + 3).toLong()
  private fun ByteArray.le32(at: Int) = u8(at).toLong() or (u8(at + 1).toLong() shl 8) or (u8(at + 2).toLong() shl 16) or (u8(at + 3).toLong() shl 24)
  /**
   * True only if len, the bytes available, covers the whole signature and each character matches
   * the byte at that position.
   */
  private fun ByteArray.starts(at: Int, len: Int, sign: String) = len >= sign.length && sign.indices.all { u8(at + it) == sign[it].code }

  private fun finish(out: ByteArrayOutputStream, report: Report): Result {
    // Every result lists pixels as unchecked, since image data is copied without inspection.
    report.unchecked.add("pixels")
    return Result(out.toByteArray(), report.removed.toList(), report.kept.toList(), report.unchecked.toList())
  }

  private fun jpeg(b: ByteArray): Result {
    require(b.size >= 4 && b.u8(0) == 0xff && b.u8(1) == 0xd8) { "Not a JPEG" }
    val report = Report()
    val out = ByteArrayOutputStream(b.size)
    out.write(0xff); out.write(0xd8)
    var at = 2
    var orientation = 1
    while (at + 1 < b.size) {
      // Anything but 0xFF where a marker should start ends parsing, and the rest is counted as
      // trailer and not copied.
      if (b.u8(at) != 0xff) { report.removed.add("trailer"); break }
      var marker = b.u8(at + 1)
      var padded = at + 2
      // Skip 0xFF fill bytes; the segment then starts at padded - 2.
      while (marker == 0xff && padded < b.size) { marker = b.u8(padded); padded += 1 }
      // TEM and restart markers have no length field, so only the two marker bytes are copied.
      if (marker == 1 || marker in 0xd0..0xd7) { out.write(0xff); out.write(marker); at = padded; continue }
      if (marker == 0xd9) { out.write(0xff); out.write(0xd9); at = padded; break }
      if (padded + 1 >= b.size) { report.removed.add("trailer"); break }
      val declared = b.be16(padded)
      // declared includes its own two length bytes, so a value below 2, or one that runs past the
      // end, is malformed.
      if (declared < 2 || padded + declared > b.size) { report.removed.add("trailer"); break }
      val start = padded + 2
      val len = declared - 2
      var keep = true
      when (marker) {
        0xe0 -> keep = b.starts(start, len, "JFIF") || b.starts(start, len, "JFXX")
        0xe1 -> {
          keep = false
          when {
            // padded + 8 skips the length field and the six-byte Exif header; with declared 100
            // the TIFF block is 92 bytes.
            b.starts(start, len, "Exif") -> { orientation = exif(b, padded + 8, declared - 8, report); report.removed.add("exif_other") }
            b.starts(start, len, "http://ns.adobe.com/xap/") -> report.removed.add("xmp")
            else -> report.removed.add("unknown")
          }
        }
        0xe2 -> { keep = b.starts(start, len, "ICC_PROFILE"); if (keep) report.kept.add("icc") else report.removed.add("unknown") }
        0xed -> { keep = false; report.removed.add("iptc") }
        0xee -> keep = b.starts(start, len, "Adobe")
        0xfe -> { keep = false; report.removed.add("comment") }
        in 0xe3..0xec, 0xef -> { keep = false; report.removed.add("unknown") }
      }
      // Copies from the 0xFF before the marker: two marker bytes plus declared, which already
      // counts the length field.
      if (keep) out.write(b, padded - 2, declared + 2)
      at = padded + declared
      if (marker == 0xda) {
        // Copy the entropy-coded scan up to the next real marker (not stuffing or restart).
        var next = at
        // FF 00 is byte stuffing and FF D0 to D7 are restarts, both part of the scan; FF FF is
        // fill, so the scan runs until a byte pair forms some other marker.
        while (next + 1 < b.size && !(b.u8(next) == 0xff && b.u8(next + 1) != 0 && b.u8(next + 1) != 0xff && b.u8(next + 1) !in 0xd0..0xd7)) next += 1
        out.write(b, at, minOf(next, b.size) - at)
        at = next
      }
    }
    if (at < b.size) report.removed.add("trailer")
    val source = out.toByteArray()
    // Values outside 1..8 fall back to 1, which gets no new segment; 6, for example, inserts a
    // 36-byte segment right after SOI.
    val keep = if (orientation in 1..8) orientation else 1
    val output = ByteArrayOutputStream(source.size + 34)
    output.write(source, 0, 2)
    if (keep != 1) { output.write(orientationSegment(keep)); report.kept.add("orientation") }
    output.write(source, 2, source.size - 2)
    return finish(output, report)
  }

  // Minimal APP1 Exif segment holding only the orientation tag.
  private fun orientationSegment(orientation: Int): ByteArray {
    val tiff = byteArrayOf(73,73,42,0,8,0,0,0,1,0,18,1,3,0,1,0,0,0,orientation.toByte(),0,0,0,0,0,0,0)
    val payload = ByteArray(32)
    "Exif".forEachIndexed { i, c -> payload[i] = c.code.toByte() }
    tiff.copyInto(payload, destinationOffset = 6)
    val segment = ByteArray(36)
    // Length 34 counts the 32-byte payload plus the two length bytes; with the marker the segment
    // is 36 bytes.
    segment[0] = 0xff.toByte(); segment[1] = 0xe1.toByte(); segment[2] = 0; segment[3] = 34
    payload.copyInto(segment, destinationOffset = 4)
    return segment
  }

  private fun exif(b: ByteArray, at: Int, len: Int, report: Report): Int {
    // Returns orientation 1 for a block that is too short, has an unknown byte-order mark or has a
    // bad first directory offset.
    if (len < 8) return 1
    val little = b.u8(at) == 73 && b.u8(at + 1) == 73
    val big = b.u8(at) == 77 && b.u8(at + 1) == 77
    if (!little && !big) return 1
    fun word(p: Int) = if (little) b.u8(p) or (b.u8(p + 1) shl 8) else b.be16(p)
    fun long(p: Int) = if (little) b.le32(p) else b.be32(p)
    val first = long(at + 4)
    if (first < 8 || first + 2 > len) return 1
    var directory = at + first.toInt()
    var orientation = 1
    var next = 0
    // Follows at most eight linked directories; next is 1 only while the first is read, so only
    // that directory's orientation counts.
    while (next++ < 8) {
      if (directory + 2 > at + len) break
      val count = word(directory)
      // Stops at an empty directory or one whose 12-byte entries and 4-byte link would overrun the
      // block; 3 entries need 2 + 36 + 4 = 42 bytes.
      if (count <= 0 || directory + 2 + count * 12 + 4 > at + len) break
      for (offset in 0 until count) {
        val entry = directory + 2 + offset * 12
        // Tags are only sorted into report labels; nothing is copied, since every caller drops the
        // whole Exif block.
        when (word(entry)) {
          305, 271, 272, 42036, 42035 -> report.removed.add("camera")
          33432, 315 -> report.removed.add("camera")
          306, 36867, 36868 -> report.removed.add("time")
          34853 -> report.removed.add("gps")
          34665 -> report.removed.add("exif_other")
          // The short value sits at offset 8 of the entry, in its value field.
          274 -> if (next == 1) orientation = word(entry + 8)
        }
      }
      val following = long(directory + 2 + count * 12)
      // Any further directory is reported as a thumbnail; offsets are relative to the TIFF header
      // at at.
      if (following <= 0 || following + 2 > len) break
      report.removed.add("thumbnail")
      directory = at + following.toInt()
    }
    return orientation
  }

  private fun png(b: ByteArray): Result {
    require(b.size > 8 && b.be32(0) == 0x89504e47L && b.be32(4) == 0x0d0a1a0aL) { "Not a PNG" }
    val report = Report(); val out = ByteArrayOutputStream(b.size); out.write(b, 0, 8); var at = 8
    // A chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, so it spans length + 12;
    // IEND with length 0 takes 12 bytes.
    while (at + 8 <= b.size) {
      val length = b.be32(at)
      if (length < 0 || at + 12 + length > b.size) { report.removed.add("trailer"); break }
      val type = String(b, at + 4, 4, Charsets.US_ASCII)
      var keep = type in PNG_KEEP
      // iTXt is not in PNG_KEEP and is dropped either way, as xmp or text; an eXIf orientation
      // other than 1 is lost, since PNG gets no new Exif; an unlisted type with an uppercase first
      // letter is critical, so it is kept and flagged unchecked.
      when (type) {
        "iCCP" -> report.kept.add("icc")
        "iTXt" -> if (b.starts(at + 8, length.toInt(), "XML:com.adobe.xmp")) report.removed.add("xmp") else report.removed.add("text")
        "tEXt", "zTXt" -> { keep = false; report.removed.add("text") }
        "tIME" -> { keep = false; report.removed.add("time") }
        "eXIf" -> { keep = false; if (exif(b, at + 8, length.toInt(), report) != 1) report.removed.add("orientation_dropped"); report.removed.add("exif_other") }
        else -> if (!keep) if (type[0].isUpperCase()) { keep = true; report.unchecked.add("critical") } else report.removed.add("unknown")
      }
      if (keep) out.write(b, at, length.toInt() + 12)
      at += length.toInt() + 12
      // Stopping after IEND leaves any later bytes to be reported as trailer.
      if (type == "IEND") break
    }
    if (at < b.size) report.removed.add("trailer")
    return finish(out, report)
  }

  private fun webp(b: ByteArray): Result {
    require(b.size > 12 && b.starts(0, 4, "RIFF") && b.starts(8, 4, "WEBP")) { "Not a WebP" }
    val report = Report(); val body = ByteArrayOutputStream(b.size); var at = 12; var flags = -1; var flagAt = -1
    while (at + 8 <= b.size) {
      val length = b.le32(at + 4)
      if (length < 0 || at + 8 + length > b.size) { report.removed.add("trailer"); break }
      // Chunk data is padded to an even length, so needed covers the header, the data and a pad
      // byte; length 5 gives 14.
      val needed = 8 + length.toInt() + (length.toInt() and 1)
      // A final chunk that lacks only its pad byte is still accepted.
      if (at + needed > b.size && at + 8 + length.toInt() != b.size) { report.removed.add("trailer"); break }
      val type = String(b, at, 4, Charsets.US_ASCII)
      var keep = true
      // flagAt is taken before the VP8X bytes are written, so it indexes that chunk's flags byte
      // in the rewritten body.
      when (type) { "EXIF" -> { keep = false; if (exif(b, at + 8, length.toInt(), report) != 1) report.removed.add("orientation_dropped"); report.removed.add("exif_other") }; "XMP " -> { keep = false; report.removed.add("xmp") }; "ICCP" -> report.kept.add("icc"); "VP8X" -> { flagAt = body.size() + 8; flags = b.u8(at + 8) } }
      // minOf copies a final chunk without the pad byte it lacks.
      if (keep) body.write(b, at, minOf(needed, b.size - at))
      at += needed
    }
    if (at < b.size) report.removed.add("trailer")
    val payload = body.toByteArray()
    // Clear the EXIF and XMP flags in the VP8X header.
    if (flagAt in payload.indices && flags >= 0) payload[flagAt] = (flags and 0x0c.inv()).toByte()
    // The RIFF size counts the WEBP tag plus the body and is written little-endian; a 100-byte
    // body gives 104.
    val output = ByteArrayOutputStream(payload.size + 12)
    "RIFF".forEach { output.write(it.code) }
    output.write((payload.size + 4) and 255); output.write(((payload.size + 4) shr 8) and 255)
    output.write(((payload.size + 4) shr 16) and 255); output.write(((payload.size + 4) shr 24) and 255)
    "WEBP".forEach { output.write(it.code) }
    output.write(payload)
    return finish(output, report)
  }
}
