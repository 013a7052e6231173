package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val SearchIcon: ImageVector.Builder.() -> Unit = { strokePath(SearchPath) } // 搜索
