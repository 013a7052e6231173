package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val ReturnPartIcon: ImageVector.Builder.() -> Unit = { strokePath(ReturnPartPath) } // 配件退回
