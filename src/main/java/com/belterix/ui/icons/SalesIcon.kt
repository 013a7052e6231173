package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val SalesIcon: ImageVector.Builder.() -> Unit = { strokePath(SalesPath) } // 销售单
