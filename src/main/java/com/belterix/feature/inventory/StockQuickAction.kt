package com.belterix.feature.inventory

/** Quick stock action. */
enum class StockQuickAction { ADD, USE, RETURN }
