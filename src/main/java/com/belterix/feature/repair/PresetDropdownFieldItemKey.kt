package com.belterix.feature.repair

/** 프리셋 목록 항목의 `key` 로 항목 문자열 자체를 쓴다. */
internal object PresetDropdownFieldItemKey : (String) -> Any {
    /**
     * Compose lazy list keys must be unique, so duplicate suggestion strings would clash.
     */
    override fun invoke(suggestion: String): Any = suggestion
}
