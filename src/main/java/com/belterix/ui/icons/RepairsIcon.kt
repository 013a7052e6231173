package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val RepairsIcon: ImageVector.Builder.() -> Unit = { strokePath(RepairsPath) } // 扳手
