/*
 * Draws a vehicle outline: a roofline arched between (4, 13) and (20, 13), a baseline across it
 * and two short L-shaped legs. Two small rings of radius 1.3 sit under the roof.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object VehiclesStrokePath : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        // The roofline rises on a straight slope, rounds into a flat top from 8.8 to 15.2 and
        // mirrors down to (20, 13).
        builder.moveTo(4f, 13f)
        builder.lineTo(5.3f, 9.4f)
        builder.curveTo(5.8f, 7.9f, 7.2f, 7f, 8.8f, 7f)
        builder.horizontalLineTo(15.2f)
        builder.curveTo(16.8f, 7f, 18.2f, 7.9f, 18.7f, 9.4f)
        builder.lineTo(20f, 13f)

        // The baseline is inset 0.6 at each end, so it stops short of the roofline's two end
        // points.
        builder.moveTo(4.6f, 13f)
        builder.horizontalLineTo(19.4f)
        builder.moveTo(6f, 13f)
        builder.verticalLineTo(16f)
        builder.horizontalLineTo(8f)
        // The right leg is traced from its foot upward, the reverse of the left leg, giving a
        // mirrored shape.
        builder.moveTo(16f, 16f)
        builder.horizontalLineTo(18f)
        builder.verticalLineTo(13f)

        // Each ring starts at its leftmost point and uses four cubic arcs around centres (9, 10.4)
        // and (15, 10.4), six units apart.
        builder.moveTo(7.7f, 10.4f)
        builder.curveTo(7.7f, 9.7f, 8.3f, 9.1f, 9f, 9.1f)
        builder.curveTo(9.7f, 9.1f, 10.3f, 9.7f, 10.3f, 10.4f)
        builder.curveTo(10.3f, 11.1f, 9.7f, 11.7f, 9f, 11.7f)
        builder.curveTo(8.3f, 11.7f, 7.7f, 11.1f, 7.7f, 10.4f)

        builder.moveTo(13.7f, 10.4f)
        builder.curveTo(13.7f, 9.7f, 14.3f, 9.1f, 15f, 9.1f)
        builder.curveTo(15.7f, 9.1f, 16.3f, 9.7f, 16.3f, 10.4f)
        builder.curveTo(16.3f, 11.1f, 15.7f, 11.7f, 15f, 11.7f)
        builder.curveTo(14.3f, 11.7f, 13.7f, 11.1f, 13.7f, 10.4f)
    }
}
