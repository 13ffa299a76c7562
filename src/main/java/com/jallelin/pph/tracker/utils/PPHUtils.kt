/*
 * Helpers for converting between byte-level protocol data and text. Command strings are split into
 * two-character pairs, optionally given a one-byte checksum, and packed into byte arrays. Received
 * bytes are widened to unsigned 0–255 values as Short or Int, then formatted as hex, masked,
 * chunked or parsed back into numbers. The remaining helpers cover BCD, nibbles, rounding, JSON
 * and bit strings.
 */
package com.jallelin.pph.tracker.utils

import com.google.gson.Gson

/**
 * Returns null for an odd length, which every encode helper passes through as null. A pair that is
 * not a valid number in the radix throws NumberFormatException.
 */
private fun String.pairwiseStringToIntArray(radix: Int): List<Int>? =
    if (length % 2 == 0) chunked(2).map { it.toInt(radix) } else null

/**
 * The checksum goes at the end, so "0102" encodes to 01 02 03.
 */
private fun List<Int>.appendCrc(): List<Int> = this.calculateCrc().let { crc ->
    toMutableList().apply { add(crc) }
}

/**
 * toByte keeps only the low eight bits, so 255 becomes -1.
 */
private fun List<Int>.encode(): ByteArray =
    map { it.toByte() }.toByteArray()

fun String.encodeHexCommand(): ByteArray? =
    pairwiseStringToIntArray(16)?.toMutableList()?.encode()

fun String.encodeDecCommand(): ByteArray? =
    pairwiseStringToIntArray(10)?.toMutableList()?.encode()

fun encodeCrcHexCommand(cmd: String): ByteArray? =
    cmd.pairwiseStringToIntArray(16)?.toMutableList()?.appendCrc()?.encode()

fun String.encodeCrcHex(): ByteArray? =
    pairwiseStringToIntArray(16)?.toMutableList()?.encode()

fun encodeCrcDecCommand(cmd: String): ByteArray? =
    cmd.pairwiseStringToIntArray(10)?.toMutableList()?.appendCrc()?.encode()

fun String.decodeHex(): ShortArray {
    require(length % 2 == 0) { "Input hex string must have an even length" }
    return chunked(2)
        .map { it.toInt(16).toShort() } // Convert each 2-char chunk to a short
        .toShortArray()
}

/**
 * With a separator, each piece is trimmed and empty pieces are skipped, so "0a, 1b," gives [0x0a,
 * 0x1b].
 */
fun String.decodeHex(separator: Char? = null): ShortArray =
    (if (separator == null) chunked(2) else split(separator))
        .map { it.trim() }        // Remove extra spaces
        .filter { it.isNotEmpty() } // Ignore empty segments
        .map { it.toInt(16).toShort() }
        .toShortArray()


fun String.decodeCommaHex(): ShortArray = this.decodeHex(',')

fun List<String>.decodeHexes(): List<ShortArray> =
    this.map { it.decodeHex() }


fun List<String>.decodeCommaHexes(): List<ShortArray> =
    this.map { it.decodeCommaHex() }

fun String.prefixZeroIfNeeded(): String = if (this.length == 1) "0$this" else this

/**
 * The last chunk may be shorter: five values in chunks of 2 give sizes 2, 2 and 1. A chunkSize of
 * zero or less makes step throw.
 */
fun chunkData(data: ShortArray, chunkSize: Int): List<ShortArray> {
    val chunks = mutableListOf<ShortArray>()

    for (i in data.indices step chunkSize) {
        val end = minOf(data.size, i + chunkSize)
        val chunk = data.copyOfRange(i, end)
        chunks.add(chunk)
    }

    return chunks

}

fun ByteArray.toIntList(): List<Int> = this.map { byte ->
    val value = byte.toInt()
    // Adding 256 undoes sign extension, so the byte -1 becomes 255.
    if (value < 0) value + 256 else value
}

fun Byte.toUnsignedByte(): Short {
    val value = this.toInt()
    return if (value < 0) (value + 256).toShort() else value.toShort()
}


fun ByteArray.toShortArray(): ShortArray = this.map { it.toUnsignedByte() }.toShortArray()

fun ByteArray.toHexString(): String =
    this.joinToString(separator = "") { byte ->
        "%02x".format(byte) // Convert each byte to 2-digit lowercase hex
    }


fun ShortArray.toHexString(separator: String = "", uppercase: Boolean = false): String =
    this.joinToString(separator) { byte ->
        (if (uppercase) "%02X" else "%02x").format(byte) // Convert each value to 2-digit hex
    }

fun ShortArray.toMaskedHexString(separator: String = ""): String {
    val hex = this.toHexString(separator, uppercase = false)
    // Up to four values are returned in full, with no masking.
    if (this.size <= 4) return hex

    val masked = Array(this.size - 4) { "*-" }.joinToString(separator)

    // The first and last two bytes stay: 6 bytes, no separator, give "0102*-*-0506".
    return listOf(this.take(2).toShortArray().toHexString(separator), masked,
        this.takeLast(2).toShortArray().toHexString(separator)).joinToString(separator)
}

fun ShortArray.toByteArray(): ByteArray = this.map { it.toByte() }.toByteArray()
/**
 * The values in [fromIndex, toIndex) are read as one big-endian hex number, so [0x01, 0x02] gives
 * "0102", which is 258. More digits than an Int holds make toInt throw.
 */
fun ShortArray.parseHexRangeAsInt(fromIndex: Int, toIndex: Int): Int =
    this.copyOfRange(fromIndex, toIndex).toHexString().toInt(16)

@JvmName("parseHexRangeAsIntOf")
fun parseHexRangeAsInt(data: ShortArray, fromIndex: Int, toIndex: Int): Int = data.parseHexRangeAsInt(fromIndex, toIndex)

/**
 * reduce throws on an empty list. For 0xF0 + 0x20 = 0x110 the result is 0x10.
 */
fun List<Int>.calculateCrc(): Int =
    this.reduce { acc, v -> acc + v }.and(0xFF) // keep only the low byte of the sum

/**
 * Reversing gives the last element weight 1, so [1, 2] gives 1*256 + 2 = 258.
 */
fun List<Int>.convertBigEndian(): Int = this.reversed()
    .mapIndexed { index, value -> value * (1 shl (8 * index)) }.sum()

fun Int.toHexString(): String = toString(16).let {
    if (it.length == 1) "0$it" else it
}

@JvmName("toHexStringOfInt")
fun toHexString(value: Int): String = value.toHexString()

@JvmName("toHexStringOfBytes")
fun toHexString(data: ByteArray): String = data.toHexString()

fun Byte.toHexString(): String = toUnsignedByte().toString(16).let {
    if (it.length == 1) "0$it" else it
}

fun toNibbles(target: Short): Pair<Short, Short> {
    val value = target.toInt() and 0xFF        // e.g. 0x66
    return Pair(
        (value ushr 4).toShort(),              // high nibble
        (value and 0x0F).toShort()             // low nibble
    )
}

@JvmName("toNibblesOf")
fun Short.toNibbles(): Pair<Short, Short> = toNibbles(this)

/**
 * The decimal digits are read as hex, so 12 gives 0x12 (18), and 5 is padded to "05" first.
 */
fun Short.toBcdBytes(): Short {
    return (this.padStart()).toInt(16).toShort()
}

fun Short.toHexString(): String {
    return this.toString(16).padStart(2, '0')
}

fun Short.padStart(length: Int = 2, padChar: Char = '0'): String {
    return this.toString().padStart(length, padChar)
}

/**
 * Math.round gives a Long, and dividing by the multiplier brings back the scale: 1.236 with 2
 * decimals gives 1.24.
 */
fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return Math.round(this * multiplier) / multiplier
}

fun Any?.toJsonString(): String {
    // Serialization errors are returned as text instead of thrown, so callers always get a String.
    return try {
        Gson().toJson(this)
    } catch (e: Exception) {
        "Failed to convert to json string, error: $e"
    }
}

fun Short.toBitString(): String {
    // toInt sign-extends, so negative values give 32 digits instead of 8.
    return Integer.toBinaryString(this.toInt()).padStart(8, '0')
}

fun maskSensitiveString(data: String): String {
    if (data.length <= 4) return data

    // Only the first and last two characters stay visible, so "abcdef" gives "ab**ef".
    val masked = "*".repeat(data.length - 4)

    return data.take(2) + masked + data.takeLast(2)
}
