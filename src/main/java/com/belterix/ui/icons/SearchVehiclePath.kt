/*
 * Builds a car body, a beltline, chassis stubs and two small circles, with a magnifier over the
 * right side, as one path of open subpaths that SearchVehicleIcon passes to strokePath.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/**
 * The y 12.5 line breaks between x 12.2 and 18.8 to skip the lens, a radius 2.8 circle at
 * 15.6,12.9 spanning x 12.8 to 18.4. The small circles have radius 1.4, and the handle starts on
 * the lens rim at 45 degrees.
 */
internal val SearchVehiclePath: PathBuilder.() -> Unit = {
    // 车身、顶盖、车轮和放大镜合成“车辆搜索”。
    moveTo(4f, 12.5f)
    lineTo(5.3f, 8.8f)
    // 顶盖线。
    curveTo(5.9f, 7.1f, 7.5f, 6f, 9.4f, 6f)
    lineTo(14.6f, 6f)
    curveTo(16.5f, 6f, 18.1f, 7.1f, 18.7f, 8.8f)
    lineTo(20f, 12.5f)
    moveTo(5.2f, 12.5f)
    horizontalLineTo(12.2f)
    moveTo(18.8f, 12.5f)
    horizontalLineTo(20f)
    // 底盘只到车轮内侧。
    moveTo(5.6f, 12.5f)
    lineTo(5.6f, 15.3f)
    horizontalLineTo(7.5f)
    moveTo(16.5f, 15.3f)
    horizontalLineTo(18.4f)
    verticalLineTo(13.7f)
    moveTo(7.6f, 10.2f)
    curveTo(7.6f, 9.4f, 8.2f, 8.8f, 9f, 8.8f)
    curveTo(9.8f, 8.8f, 10.4f, 9.4f, 10.4f, 10.2f)
    curveTo(10.4f, 11f, 9.8f, 11.6f, 9f, 11.6f)
    curveTo(8.2f, 11.6f, 7.6f, 11f, 7.6f, 10.2f)
    moveTo(16.4f, 10.2f)
    curveTo(16.4f, 9.4f, 17f, 8.8f, 17.8f, 8.8f)
    curveTo(18.6f, 8.8f, 19.2f, 9.4f, 19.2f, 10.2f)
    curveTo(19.2f, 11f, 18.6f, 11.6f, 17.8f, 11.6f)
    curveTo(17f, 11.6f, 16.4f, 11f, 16.4f, 10.2f)
    // 放大镜落在车身右侧。
    moveTo(12.8f, 12.9f)
    curveTo(12.8f, 11.3f, 14f, 10.1f, 15.6f, 10.1f)
    curveTo(17.2f, 10.1f, 18.4f, 11.3f, 18.4f, 12.9f)
    curveTo(18.4f, 14.5f, 17.2f, 15.7f, 15.6f, 15.7f)
    curveTo(14f, 15.7f, 12.8f, 14.5f, 12.8f, 12.9f)
    moveTo(17.6f, 14.9f)
    lineTo(20.2f, 17.5f)
}
