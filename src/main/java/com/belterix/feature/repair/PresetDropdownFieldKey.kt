package com.belterix.feature.repair

/** 입력 문자열을 그대로 돌려주는 항등 람다. */
internal object PresetDropdownFieldKey : (String) -> String {
    /**
     * Output equals input, so distinct strings always map to distinct keys.
     */
    override fun invoke(value: String) = value
}
