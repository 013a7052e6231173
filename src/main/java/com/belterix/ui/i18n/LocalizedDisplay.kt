package com.belterix.ui.i18n

// City and plate-series keys are English-coded (e.g. "DHAKA", "KA"). These map them to a
// localized display value without changing the raw value.

private val enCityNames = mapOf(
    "DHAKA" to "Dhaka",
    "CHATTOGRAM" to "Chattogram", "CHITTAGONG" to "Chattogram",
    "SYLHET" to "Sylhet", "RAJSHAHI" to "Rajshahi", "KHULNA" to "Khulna",
    "BARISHAL" to "Barishal", "BARISAL" to "Barishal", "RANGPUR" to "Rangpur",
    "MYMENSINGH" to "Mymensingh", "CUMILLA" to "Cumilla", "COMILLA" to "Cumilla",
    "COX" to "Cox's Bazar", "COXSBAZAR" to "Cox's Bazar",
)

private val bnCityNames = mapOf(
    "DHAKA" to "ঢাকা",
    "CHATTOGRAM" to "চট্টগ্রাম", "CHITTAGONG" to "চট্টগ্রাম",
    "SYLHET" to "সিলেট", "RAJSHAHI" to "রাজশাহী", "KHULNA" to "খুলনা",
    "BARISHAL" to "বরিশাল", "BARISAL" to "বরিশাল", "RANGPUR" to "রংপুর",
    "MYMENSINGH" to "ম\u09dfমনসিংহ", "CUMILLA" to "কুমিল্লা", "COMILLA" to "কুমিল্লা",
    "COX" to "কক্সবাজার", "COXSBAZAR" to "কক্সবাজার",
)

// English plate series letters (KA, GA, …) mapped to Bangla letters; English keeps the series as is.
private val bnPlateSeries = mapOf(
    "KA" to "ক", "KHA" to "খ", "GA" to "গ", "GHA" to "ঘ", "NGA" to "ঙ",
    "CHA" to "চ", "CHHA" to "ছ", "JA" to "জ", "JHA" to "ঝ",
    "TA" to "ট", "THA" to "ঠ", "DA" to "ড", "DHA" to "ঢ", "NA" to "ন",
    "PA" to "প", "FA" to "ফ", "BA" to "ব", "BHA" to "ভ", "MA" to "ম",
    "YA" to "য", "RA" to "র", "LA" to "ল", "SHA" to "শ", "SA" to "স", "HA" to "হ",
)

/** Receiver form of [localizedPlateNumber] for call chains on a plate value. */
@JvmName("localizedPlateNumberOf")
fun String?.localizedPlateNumber(language: AppLanguage): String = localizedPlateNumber(this, language)

/** Localizes a raw plate value, e.g. "DHAKA-METRO-KA-12-3456" → BN "ঢাকা মেট্রো ক-12-3456". */
fun localizedPlateNumber(raw: String?, language: AppLanguage): String {
    val input = raw?.trim().orEmpty()
    if (input.isBlank()) return ""
    // Underscores and spaces count as separators, so "DHAKA METRO KA 12 3456" parses like the
    // dashed form.
    val parts = input.replace("_", "-").replace(" ", "-")
        .split("-").map { it.trim() }.filter { it.isNotBlank() }
    if (parts.isEmpty()) return input

    var i = 0
    // The first part is always read as the city.
    val city = parts.getOrNull(i)?.uppercase().also { i++ }
    // METRO is recognized only in second position, ignoring case; otherwise that part becomes the
    // series.
    val classHint = if (parts.getOrNull(i)?.equals("METRO", true) == true) { i++; "Metro" } else null
    val series = parts.getOrNull(i)?.uppercase().also { i++ }
    // The remaining parts are rejoined with dashes, e.g. ["12", "3456"] → "12-3456".
    val number = parts.drop(i).joinToString("-")

    // Unmapped cities are title-cased, e.g. "BOGURA" → "Bogura".
    val cityDisplay = (city?.let { if (language == AppLanguage.BN) bnCityNames[it] else enCityNames[it] }
        ?: city?.lowercase()?.replaceFirstChar { it.titlecase() }.orEmpty())
    val classDisplay = when {
        classHint.isNullOrBlank() -> ""
        language == AppLanguage.BN -> "মেট্রো"
        else -> "Metro"
    }
    // Unmapped series stay uppercased as given.
    val seriesDisplay = series?.let { if (language == AppLanguage.BN) bnPlateSeries[it] ?: it else it }.orEmpty()

    val prefix = listOf(cityDisplay, classDisplay, seriesDisplay).filter { it.isNotBlank() }.joinToString(" ")
    // With no number, only the prefix is returned, e.g. "DHAKA-KA" → "Dhaka KA".
    return if (number.isBlank()) prefix.ifBlank { input } else "$prefix-$number"
}

/** Display title for a vehicle, dropping placeholder make/model values; falls back to [fallback]
 *  when nothing is left. */
fun localizedVehicleTitle(make: String?, model: String?, fallback: String): String {
    val title = listOf(make.orEmpty().trim(), model.orEmpty().trim())
        .filter { it.isNotBlank() && !it.equals("Unknown", true) && !it.equals("Vehicle", true) }
        .joinToString(" ")
    return title.ifBlank { fallback }
}
