package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val PaymentIcon: ImageVector.Builder.() -> Unit = { strokePath(PaymentPath) } // 票据卡片
