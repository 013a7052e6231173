package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val PartsIcon: ImageVector.Builder.() -> Unit = { strokePath(PartsPath) } // 配件包
