package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val ReportIcon: ImageVector.Builder.() -> Unit = { strokePath(ReportPath) } // 图表
