/*
 * Turns free-typed Bangladeshi plate text into the CITY-METRO-SERIES-BATCH-NUMBER form.
 * cleanupBdPlateInput maps Bengali digits and unifies separators. parseBdPlateParts then picks out
 * city, series and digit groups using the alias tables. buildBdPlate joins the parts only when
 * every one is complete. normalizeBdPlate runs this chain and otherwise returns the cleaned text
 * joined with hyphens.
 */
package com.belterix.core.vehicle

private val bengaliDigits = mapOf(
    '০' to '0',
    '১' to '1',
    '২' to '2',
    '৩' to '3',
    '৪' to '4',
    '৫' to '5',
    '৬' to '6',
    '৭' to '7',
    '৮' to '8',
    '৯' to '9',
)

private val cityAliases = linkedMapOf(
    "DHAKA" to listOf("DHAKA", "DHAKAA", "DHAKHA"),
    "CHATTOGRAM" to listOf("CHATTOGRAM", "CHITTAGONG", "CTG", "CHATOGRAM"),
)

private val seriesAliases = linkedMapOf(
    "KA" to listOf("KA"),
    "KHA" to listOf("KHA", "KHAA"),
    "GA" to listOf("GA"),
    "GHA" to listOf("GHA"),
    "CHA" to listOf("CHA", "CA"),
    "CHO" to listOf("CHO", "CO"),
    "JA" to listOf("JA"),
    "JHA" to listOf("JHA"),
    "TA" to listOf("TA"),
    "THA" to listOf("THA"),
    "DA" to listOf("DA"),
    "DHA" to listOf("DHA"),
    "NA" to listOf("NA"),
    "PA" to listOf("PA"),
    "PHA" to listOf("PHA", "FA"),
    "BA" to listOf("BA"),
    "BHA" to listOf("BHA", "VA"),
    "MA" to listOf("MA"),
)

val bdPlateCities: List<String> = listOf("DHAKA", "CHATTOGRAM")

/**
 * Known cities offer eight series; any other value, including null, gets the first four.
 */
fun bdPlateSeriesForCity(city: String?): List<String> {
    return when (city) {
        "DHAKA", "CHATTOGRAM" -> listOf("KA", "KHA", "GA", "GHA", "CHA", "CHO", "JA", "JHA")
        else -> listOf("KA", "KHA", "GA", "GHA")
    }
}

fun cleanupBdPlateInput(input: String): String {
    val raw = input.trim()
    // Bengali digits become ASCII before uppercasing, so the \d pattern in parseBdPlateParts finds
    // them.
    val digitsNormalized = buildString {
        raw.forEach { char ->
            append(bengaliDigits[char] ?: char)
        }
    }.uppercase()
        .replace("MERTO", "METRO")
        .replace("METOR", "METRO")
        .replace("CHATTAGRAM", "CHATTOGRAM")
    // Dashes, underscores, dots and slashes become hyphens and spaces around hyphens vanish, so
    // "12 / 3456" becomes "12-3456".
    return digitsNormalized
        .replace(Regex("[–—_./\\\\]+"), "-")
        .replace(Regex("\\s+"), " ")
        .replace(Regex("\\s*-\\s*"), "-")
}

private fun detectCanonical(
    text: String,
    aliases: Map<String, List<String>>,
): String? {
    // The letters-only copy lets spaced input such as "K H A" still match an alias.
    val compact = text.replace(Regex("[^A-Z]"), "")
    // Longest aliases are tried first so that e.g. "KHA" wins over "KA".
    return aliases.entries
        .sortedByDescending { it.value.maxOf(String::length) }
        .firstOrNull { entry ->
            entry.value.any { alias -> text.contains(alias) || compact.contains(alias) }
        }?.key
}

private fun stripRecognizedPrefix(
    text: String,
    city: String?,
): String {
    val cityStripped = buildString {
        var stripped = text
        if (city != null) {
            // Every occurrence of the city's aliases and of METRO is blanked, so series detection
            // never sees city letters; a city absent from cityAliases is stripped as given.
            val citySource = cityAliases[city] ?: listOf(city)
            citySource.forEach { alias ->
                stripped = stripped.replace(alias, " ")
            }
            stripped = stripped.replace("METRO", " ")
        }
        append(stripped)
    }
    return cityStripped
        .replace(Regex("\\s+"), " ")
        .trim()
}

fun parseBdPlateParts(input: String): BdPlateParts {
    val normalized = cleanupBdPlateInput(input)
    val digitGroups = Regex("\\d+").findAll(normalized).map { it.value }.toList()
    val city = detectCanonical(normalized, cityAliases)
    val withoutCity = stripRecognizedPrefix(normalized, city)
    val series = detectCanonical(withoutCity, seriesAliases)
    // For "DHAKA METRO KHA 12-3456" the groups are 12 and 3456, giving batch 12; a single run
    // "123456" also yields batch 12 and number 3456.
    val batch = when {
        digitGroups.size >= 2 -> digitGroups.first().take(2)
        (digitGroups.singleOrNull()?.length ?: 0) >= 6 -> digitGroups.first().take(2)
        digitGroups.singleOrNull()?.length == 2 -> digitGroups.first()
        else -> ""
    }.take(2)
    val number = when {
        digitGroups.size >= 2 -> digitGroups.last().takeLast(4)
        (digitGroups.singleOrNull()?.length ?: 0) >= 6 -> digitGroups.first().takeLast(4)
        // A lone four-digit group fills only number, leaving batch empty so buildBdPlate rejects
        // it.
        digitGroups.singleOrNull()?.length == 4 -> digitGroups.first()
        else -> ""
    }.take(4)
    return BdPlateParts(
        city = city,
        series = series,
        batch = batch,
        number = number,
    )
}

fun buildBdPlate(parts: BdPlateParts): String {
    val city = parts.city ?: return ""
    val series = parts.series ?: return ""
    // Any missing or wrongly sized part returns empty, which normalizeBdPlate treats as having no
    // canonical form.
    if (parts.batch.length != 2 || parts.number.length != 4) {
        return ""
    }
    return listOf(city, "METRO", series, parts.batch, parts.number).joinToString("-")
}

fun normalizeBdPlate(input: String): String {
    val cleaned = cleanupBdPlateInput(input)
    if (cleaned.isBlank()) {
        return ""
    }
    val canonical = buildBdPlate(parseBdPlateParts(cleaned))
    if (canonical.isNotBlank()) {
        return canonical
    }
    // The fallback keeps unparsed text, so "DHAKA 1234" becomes "DHAKA-1234".
    return cleaned
        .replace(' ', '-')
        .replace(Regex("-+"), "-")
        .trim('-')
}
