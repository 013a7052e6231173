package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// 动作图标。
internal val SearchVehicleIcon: ImageVector.Builder.() -> Unit = { strokePath(SearchVehiclePath) } // 搜索汽车
