package com.belterix.feature.inventory

/** Quick stock action. */
private enum class StockQuickAction { ADD, USE, RETURN }
