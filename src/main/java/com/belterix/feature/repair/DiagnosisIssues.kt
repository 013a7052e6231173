/*
 * Turns a free-text complaint into issue rows and back, and stores the rows as a JSON array of id
 * and issue objects. mergeDiagnosisIssues splits the complaint into tokens and reuses an existing
 * row for each matching label, so ids survive edits. formatComplaintFromIssues joins the labels
 * with ", ", which the tokenizer splits again. Parsing and encoding both trim labels, drop blank
 * ones and remove duplicates by id plus lowercase label.
 */
package com.belterix.feature.repair

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Splits on newline, semicolon or comma and keeps the first spelling of each case-insensitive
 * token, so "Brakes; brakes, Oil" gives [Brakes, Oil].
 */
fun parseComplaintIssueTokens(value: String): List<String> {
    return value
        .split('\n', ';', ',')
        .map { token -> token.trim() }
        .filter { token -> token.isNotBlank() }
        .distinctBy { token -> token.lowercase() }
}

fun parseDiagnosisIssuesJson(value: String?): List<DiagnosisIssueUi> {
    if (value.isNullOrBlank()) return emptyList()
    // Malformed JSON gives an empty list instead of an exception; entries that are not objects,
    // and entries with blank issues, are skipped.
    return runCatching {
        val arr = JSONArray(value)
        buildList {
            for (index in 0 until arr.length()) {
                val item = arr.optJSONObject(index) ?: continue
                val issue = item.optString("issue").trim()
                if (issue.isBlank()) continue
                val id = item.optString("id").trim().takeIf { it.isNotBlank() }
                add(DiagnosisIssueUi(id = id, issue = issue))
            }
        }
    }.getOrElse { emptyList() }.distinctBy { row -> "${row.id.orEmpty()}::${row.issue.lowercase()}" }
}

fun encodeDiagnosisIssuesJson(issues: List<DiagnosisIssueUi>): String? {
    val normalized = issues
        .mapNotNull { item ->
            val issue = item.issue.trim()
            if (issue.isBlank()) null else item.copy(id = item.id?.trim()?.takeIf { it.isNotBlank() }, issue = issue)
        }
        .distinctBy { row -> "${row.id.orEmpty()}::${row.issue.lowercase()}" }
    // Returns null instead of "[]" when nothing remains after trimming and removing duplicates.
    if (normalized.isEmpty()) return null
    val arr = JSONArray()
    normalized.forEach { row ->
        arr.put(JSONObject().apply {
            // A null id leaves out the key, and parsing reads a missing key back as a null id.
            row.id?.let { put("id", it) }
            put("issue", row.issue)
        })
    }
    return arr.toString()
}

fun mergeDiagnosisIssues(complaint: String, existing: List<DiagnosisIssueUi>): List<DiagnosisIssueUi> {
    val parsed = parseComplaintIssueTokens(complaint)
    // A blank complaint clears every issue, even when existing rows were passed in.
    if (parsed.isEmpty()) return emptyList()

    // Keep existing entries whose label matches; new labels get a generated id.
    val byIssue = existing.associateBy { row -> row.issue.trim().lowercase() }
    // Output follows the complaint's order, and a reused row keeps its stored spelling, so
    // "BRAKES" matching "brakes" stays "brakes". When two existing rows share a lowercase label,
    // associateBy keeps the last.
    return parsed.map { label ->
        byIssue[label.lowercase()] ?: DiagnosisIssueUi(
            id = "issue_${UUID.randomUUID().toString().replace("-", "").take(16)}",
            issue = label
        )
    }
}

fun formatComplaintFromIssues(issues: List<DiagnosisIssueUi>): String {
    return issues
        .map { it.issue.trim() }
        .filter { it.isNotBlank() }
        .joinToString(", ")
}
