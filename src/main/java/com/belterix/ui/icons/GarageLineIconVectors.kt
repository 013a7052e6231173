/*
 * Builds a set of 24 by 24 line icons as Compose ImageVectors, drawn only with strokes. Each icon
 * function passes a name and a drawing block to baseIcon, which sets the size and viewport and
 * then builds the vector. Inside that block, each strokePath call adds one path node with the
 * shared transparent fill and the round black 1.9-unit stroke. Nothing is cached, so every call to
 * an icon function builds a new ImageVector. Within one path, each moveTo starts a fresh subpath,
 * so a single node can hold several disconnected strokes.
 */
package com.belterix.ui.icons

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Viewport and default size are both 24, so one viewport unit maps to 1dp at the default size, and
 * every coordinate below lies between 0 and 24. Drawn at 48dp, all coordinates and the stroke
 * width double. The block runs on the builder before build(), so every path has to be added inside
 * it.
 */
internal fun baseIcon(name: String, block: ImageVector.Builder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply(block).build()

// Outline-only path: transparent fill with a round black stroke.
internal fun ImageVector.Builder.strokePath(block: PathBuilder.() -> Unit) {
    // A transparent fill means closed subpaths are outlined but never filled, so nested shapes
    // stay visible. Round caps extend each open end by half the stroke width, 0.95 units, so a
    // segment from x 4 to x 20 paints from about 3.05 to 20.95. The miter limit only applies to
    // miter joins, so it has no visible effect with round joins.
    path(
        fill = SolidColor(Color.Transparent),
        pathFillType = PathFillType.NonZero,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.9f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        strokeLineMiter = 4f,
        pathBuilder = block,
    )
}

/**
 * Six paths in all: two open polylines that meet at (7.4, 8.4) to form one outline, a short bar at
 * y 15.8, a closed triangle, and two vertical strokes inside the triangle.
 */
internal fun searchVehicle(): ImageVector =
    baseIcon("SearchVehicle") {
            strokePath {

                moveTo(7.4f, 8.4f)

                horizontalLineTo(16.2f)

                lineTo(17.5f, 12f)

                horizontalLineTo(18.5f)

                // Rounds the corner between the line at y 12 and the side at x 20 with a 1.5-unit
                // bend, from (18.5, 12) to (20, 13.5).
                curveTo(19.3f, 12f, 20f, 12.7f, 20f, 13.5f)

                verticalLineTo(15.2f)

                horizontalLineTo(18.6f)

            }

            // Left counterpart of the first path, with the same 1.5-unit corner bend, here from
            // (4, 13.5) up to (5.5, 12). It ends at (7.4, 8.4), where the first path begins, so
            // the two read as one outline.
            strokePath {

                moveTo(5.5f, 15.2f)

                horizontalLineTo(4f)

                verticalLineTo(13.5f)

                curveTo(4f, 12.7f, 4.7f, 12f, 5.5f, 12f)

                horizontalLineTo(6.5f)

                lineTo(7.4f, 8.4f)

            }

            strokePath {

                moveTo(6.8f, 15.8f)

                lineTo(8.8f, 15.8f)

            }

            strokePath {

                moveTo(12.2f, 4.2f)

                lineTo(17f, 12.6f)

                horizontalLineTo(7.4f)

                // Draws the third side from (7.4, 12.6) back to the start at (12.2, 4.2), giving a
                // triangle whose apex sits above the outline's top edge at y 8.4.
                close()

            }

            strokePath {

                moveTo(12.2f, 6.5f)

                verticalLineTo(10.2f)

            }

            strokePath {

                moveTo(12f, 12.15f)
                verticalLineTo(7.35f)

            }
        }

/**
 * The first path holds three subpaths: a lid rectangle 16 wide and 2.9 tall, a box hanging from
 * the lid's bottom edge, and a bar across the box at y 11.5. The second path is an open tick that
 * dips 1.2 and then rises 2.9.
 */
internal fun stockControl(): ImageVector =
    baseIcon("StockControl") {
            strokePath {

                moveTo(4f, 5.5f)

                horizontalLineTo(20f)

                verticalLineTo(8.4f)

                horizontalLineTo(4f)

                close()

                // The box starts on the lid's bottom edge at y 8.4 and is 1.4 narrower on each
                // side, spanning 5.4 to 18.6 against the lid's 4 to 20.
                moveTo(5.4f, 8.4f)

                horizontalLineTo(18.6f)

                verticalLineTo(19.5f)

                horizontalLineTo(5.4f)

                close()

                moveTo(9.2f, 11.5f)

                horizontalLineTo(14.8f)

            }

            strokePath {

                moveTo(14.4f, 15f)

                lineTo(15.6f, 16.2f)

                lineTo(18.5f, 13.3f)

            }
        }

/**
 * Draws a page outline with a cut corner and three text rows, then a separate closed eight-point
 * outline with a short diagonal inside it, overlapping the page's left edge at x 8.5 to 8.8.
 */
internal fun newRegister(): ImageVector =
    baseIcon("NewRegister") {
            strokePath {

                moveTo(8.5f, 3.5f)

                horizontalLineTo(15.5f)

                // The 3-unit diagonal from (15.5, 3.5) to (18.5, 6.5) cuts the top-right corner.
                // The subpath at 166 draws the fold's two inner edges against that cut.
                lineTo(18.5f, 6.5f)

                verticalLineTo(20.5f)

                horizontalLineTo(8.5f)

                close()

                moveTo(15.5f, 3.5f)

                verticalLineTo(6.5f)

                horizontalLineTo(18.5f)

                // Three rows, each 4.6 long, at y 10.2, 13.5 and 16.8, spaced 3.3 apart.
                moveTo(10.8f, 10.2f)

                horizontalLineTo(15.4f)

                moveTo(10.8f, 13.5f)

                horizontalLineTo(15.4f)

                moveTo(10.8f, 16.8f)

                horizontalLineTo(15.4f)

            }

            strokePath {

                moveTo(4.2f, 10.5f)

                lineTo(5.8f, 8.7f)

                horizontalLineTo(7.6f)

                lineTo(8.8f, 9.9f)

                verticalLineTo(11.7f)

                lineTo(7f, 13.5f)

                horizontalLineTo(5f)

                lineTo(4.2f, 12.7f)

                close()

                moveTo(7f, 10.9f)

                lineTo(7.9f, 11.8f)

            }
        }

/**
 * Draws a 10 by 15 rectangle holding two tick-and-dash rows and one full-width line. Each tick
 * drops 1.2 and then rises 2.2 to the right.
 */
internal fun activeJobs(): ImageVector =
    baseIcon("ActiveJobs") {
            strokePath {

                moveTo(7f, 4.5f)

                horizontalLineTo(17f)

                verticalLineTo(19.5f)

                horizontalLineTo(7f)

                close()

                moveTo(9.2f, 8f)

                lineTo(10.4f, 9.2f)

                lineTo(12.6f, 7f)

                moveTo(13.8f, 8.1f)

                horizontalLineTo(15.8f)

                // The second row repeats the first 4 units lower: each y grows by 4, so 8 becomes
                // 12, 9.2 becomes 13.2 and 7 becomes 11.
                moveTo(9.2f, 12f)

                lineTo(10.4f, 13.2f)

                lineTo(12.6f, 11f)

                moveTo(13.8f, 12.1f)

                horizontalLineTo(15.8f)

                moveTo(9.2f, 16f)

                horizontalLineTo(15.8f)

            }
        }

/**
 * Draws a circle of radius 3 centered at (12, 10), built from four cubic quarters, above a
 * shoulder curve and a baseline at y 18.
 */
internal fun customer(): ImageVector =
    baseIcon("Customer") {

            strokePath {

                moveTo(12f, 7f)

                // Each quarter places its control points 1.3 from its ends along the tangents.
                // That is 0.43 of the radius, below the usual 0.55 ratio for a round cubic circle,
                // so the outline bows slightly less than a true circle.
                curveTo(13.7f, 7f, 15f, 8.3f, 15f, 10f)

                curveTo(15f, 11.7f, 13.7f, 13f, 12f, 13f)

                curveTo(10.3f, 13f, 9f, 11.7f, 9f, 10f)

                curveTo(9f, 8.3f, 10.3f, 7f, 12f, 7f)

                // The shoulder curve rises from (6.8, 18) to a top at (12, 14.7) and falls back to
                // (17.2, 18). The control points mirror about x 12 (7.8 against 16.2, 9.6 against
                // 14.4).
                moveTo(6.8f, 18f)

                curveTo(7.8f, 15.8f, 9.6f, 14.7f, 12f, 14.7f)

                curveTo(14.4f, 14.7f, 16.2f, 15.8f, 17.2f, 18f)

                moveTo(5.5f, 18f)

                horizontalLineTo(18.5f)

            }

        }

/**
 * One path with four subpaths: a closed body outline, a closed window shape inside it, and two
 * three-sided strokes at the lower corners.
 */
internal fun vehicles(): ImageVector =
    baseIcon("Vehicles") {

            strokePath {

                moveTo(3.5f, 14f)

                horizontalLineTo(7.1f)

                lineTo(8.5f, 9.8f)

                // Rounds the corner where the slant from (7.1, 14), which runs 1.4 across and 4.2
                // up, meets the roof at y 8.1.
                curveTo(8.8f, 8.8f, 9.6f, 8.1f, 10.7f, 8.1f)

                horizontalLineTo(14.6f)

                curveTo(15.8f, 8.1f, 16.8f, 9f, 17f, 10.1f)

                lineTo(17.7f, 14f)

                horizontalLineTo(21f)

                verticalLineTo(17.5f)

                horizontalLineTo(3.5f)

                close()

                // The window's base at y 14 lies on the body's waist line, and its top at y 9.9
                // sits 1.8 below the roof.
                moveTo(8.6f, 9.9f)

                horizontalLineTo(14.7f)

                lineTo(15.4f, 14f)

                horizontalLineTo(8f)

                close()

                // Adds a vertical stroke at x 5.3 between y 14 and 17.5. Its horizontal legs run
                // along lines the body outline already draws.
                moveTo(7.1f, 17.5f)

                horizontalLineTo(5.3f)

                verticalLineTo(14f)

                lineTo(7.1f, 14f)

                moveTo(19.2f, 14f)

                horizontalLineTo(21f)

                verticalLineTo(17.5f)

                horizontalLineTo(19.2f)

            }
        }

/**
 * Draws an arc of radius 8.5 around (12, 13) from the top, through the right side and the bottom,
 * to (4, 16.6). It then adds an L corner at (4, 11.7), an inner curve rising to (15.2, 10.6), and,
 * in the second path, two hand strokes.
 */
internal fun history(): ImageVector =
    baseIcon("History") {
            strokePath {

                moveTo(12f, 4.5f)

                curveTo(16.7f, 4.5f, 20.5f, 8.3f, 20.5f, 13f)

                curveTo(20.5f, 17.7f, 16.7f, 21.5f, 12f, 21.5f)

                curveTo(8.5f, 21.5f, 5.5f, 19.5f, 4f, 16.6f)

                // Restarting at the point just reached opens a new subpath, so the arc and the
                // vertical stroke meet as two round caps rather than as a join.
                moveTo(4f, 16.6f)

                verticalLineTo(11.7f)

                horizontalLineTo(8.9f)

                moveTo(4f, 11.7f)

                curveTo(4.8f, 9.6f, 7.1f, 8f, 9.8f, 8f)

                curveTo(12f, 8f, 13.9f, 9f, 15.2f, 10.6f)

            }

            // Runs 4.5 down from (12, 8.5) to the arc's center at (12, 13), then 3.1 right and 2
            // down.
            strokePath {

                moveTo(12f, 8.5f)

                verticalLineTo(13f)

                lineTo(15.1f, 15f)

            }
        }

/**
 * Uses the same cut-corner page outline as newRegister. Here the rows start at x 10.6, sit 3.4
 * apart, and the last row is 2.8 long instead of 4.8.
 */
internal fun report(): ImageVector =
    baseIcon("Report") {
            strokePath {

                moveTo(8.5f, 3.5f)

                horizontalLineTo(15.5f)

                lineTo(18.5f, 6.5f)

                verticalLineTo(20.5f)

                horizontalLineTo(8.5f)

                close()

                moveTo(15.5f, 3.5f)

                verticalLineTo(6.5f)

                horizontalLineTo(18.5f)

                moveTo(10.6f, 10.2f)

                horizontalLineTo(15.4f)

                moveTo(10.6f, 13.6f)

                horizontalLineTo(15.4f)

                moveTo(10.6f, 17f)

                horizontalLineTo(13.4f)

            }
        }

internal fun search(): ImageVector =
    baseIcon("Search") {

            strokePath {

                moveTo(18f, 18f)
                // lineToRelative adds (3, 3) to the current point, so the stroke ends at (21, 21),
                // outside the ring's lower right.
                lineToRelative(3f, 3f)

            }

            strokePath {

                moveTo(18f, 18f)
                lineToRelative(3f, 3f)
                moveTo(10.5f, 17f)
                // The end points (10.5, 17) and (10.49, 4) are about 13 apart, one diameter at
                // radius 6.5, so the ring is centered near (10.5, 10.5). The large arc runs out to
                // the top, and the small arc with the same sweep returns to (10.5, 17), which
                // closes the loop.
                arcTo(6.5f, 6.5f, 0f, true, false, 10.49f, 4f)
                arcTo(6.5f, 6.5f, 0f, false, false, 10.5f, 17f)

            }

        }

/**
 * A chevron pointing left: the vertex at x 8.2 lies 7.6 left of both open ends, which sit 5.5
 * above and below y 12.
 */
internal fun back(): ImageVector =
    baseIcon("Back") {

            strokePath {

                moveTo(15.8f, 6.5f)

                lineTo(8.2f, 12f)

                lineTo(15.8f, 17.5f)

            }

        }

/**
 * Inside the path builders, close() resolves to the PathBuilder member of the implicit receiver
 * rather than to this function, because implicit-receiver members outrank package-level functions.
 * This icon itself draws two diagonals crossing at (12, 12).
 */
internal fun close(): ImageVector =
    baseIcon("Close") {

            strokePath {

                moveTo(7f, 7f)

                lineTo(17f, 17f)

                moveTo(17f, 7f)

                lineTo(7f, 17f)

            }

        }

/**
 * The short arm runs 3.3 across and 3.3 down, and the long arm runs 7.1 across and 7.1 up, meeting
 * at (10.1, 15.8).
 */
internal fun check(): ImageVector =
    baseIcon("Check") {

            strokePath {

                moveTo(6.8f, 12.5f)

                lineTo(10.1f, 15.8f)

                lineTo(17.2f, 8.7f)

            }

        }

/**
 * Draws a closed six-point outline and an inner Y that joins the two upper corners at (12, 11.5)
 * and drops to the bottom point.
 */
internal fun stock(): ImageVector =
    baseIcon("Stock") {
            strokePath {

                moveTo(4.2f, 7.4f)

                lineTo(12f, 3.5f)

                lineTo(19.8f, 7.4f)

                verticalLineTo(16.6f)

                lineTo(12f, 20.5f)

                lineTo(4.2f, 16.6f)

                close()

                moveTo(4.2f, 7.4f)

                lineTo(12f, 11.5f)

                lineTo(19.8f, 7.4f)

                moveTo(12f, 11.5f)

                verticalLineTo(20.5f)

                // This diagonal, 7.9 across and 3.9 down, runs almost parallel to the top-right
                // edge, which is 7.8 across and 3.9 down.
                moveTo(8.1f, 5.5f)

                lineTo(16f, 9.4f)

            }
        }

/**
 * Draws a five-point outline with its peak at (12, 4) and a 16-wide base at y 20. An open door
 * outline, 5 wide and 5.8 tall, stands on that base.
 */
internal fun home(): ImageVector =
    baseIcon("Home") {
            strokePath {

                moveTo(4f, 10.8f)

                lineTo(12f, 4f)

                lineTo(20f, 10.8f)

                verticalLineTo(20f)

                horizontalLineTo(4f)

                close()

                moveTo(9.5f, 20f)

                verticalLineTo(14.2f)

                horizontalLineTo(14.5f)

                verticalLineTo(20f)

            }
        }

/**
 * Draws two axes meeting at (4, 19), each started by its own moveTo, and a line from (7, 15) that
 * rises to (11, 10), dips to (14, 13) and rises to (19, 7).
 */
internal fun sales(): ImageVector =
    baseIcon("Sales") {
            strokePath {

                moveTo(4f, 19f)

                verticalLineTo(5f)

                moveTo(4f, 19f)

                horizontalLineTo(20f)

                moveTo(7f, 15f)

                lineTo(11f, 10f)

                lineTo(14f, 13f)

                lineTo(19f, 7f)

            }
        }

/**
 * Draws two parallel diagonals, each 3.6 by 3.6, and a five-segment shaft. The last lineTo returns
 * to (14, 7.6) instead of calling close(), so the start and end meet as round caps, not as a join.
 */
internal fun repairs(): ImageVector =
    baseIcon("Repairs") {
            strokePath {

                moveTo(14.2f, 6.2f)

                lineTo(17.8f, 9.8f)

                moveTo(15.6f, 4.8f)

                lineTo(19.2f, 8.4f)

                moveTo(14f, 7.6f)

                lineTo(5.8f, 15.8f)

                lineTo(5f, 19f)

                lineTo(8.2f, 18.2f)

                lineTo(16.4f, 10f)

                lineTo(14f, 7.6f)

            }
        }

/**
 * Three left-aligned lines, 5 apart; the bottom one is 10 long against 16 for the other two.
 */
internal fun more(): ImageVector =
    baseIcon("More") {

            strokePath {

                moveTo(4f, 7f)
                horizontalLineTo(20f)
                moveTo(4f, 12f)
                horizontalLineTo(20f)
                moveTo(4f, 17f)
                horizontalLineTo(14f)

            }

        }

/**
 * Eight 2.1-unit spokes around (12, 12): four straight, and four diagonal ones 1.5 across and 1.5
 * up or down.
 */
internal fun settings(): ImageVector =
    baseIcon("Settings") {
            strokePath {

                moveTo(12f, 4.5f)

                verticalLineTo(6.6f)

                moveTo(12f, 17.4f)

                verticalLineTo(19.5f)

                moveTo(19.5f, 12f)

                horizontalLineTo(17.4f)

                moveTo(6.6f, 12f)

                horizontalLineTo(4.5f)

                moveTo(16.9f, 7.1f)

                lineTo(15.4f, 8.6f)

                moveTo(8.6f, 15.4f)

                lineTo(7.1f, 16.9f)

                moveTo(16.9f, 16.9f)

                lineTo(15.4f, 15.4f)

                moveTo(8.6f, 8.6f)

                lineTo(7.1f, 7.1f)

            }

            strokePath {

                moveTo(12f, 15.2f)
                // The end points (12, 15.2) and (12, 8.8) are exactly 6.4 apart, one diameter at
                // radius 3.2, so each arc is a half circle. The same sweep flag with swapped end
                // points sends the second half around the other side, which completes the ring.
                arcTo(3.2f, 3.2f, 0f, true, false, 12f, 8.8f)
                arcTo(3.2f, 3.2f, 0f, false, false, 12f, 15.2f)

            }

        }

/**
 * Draws an open bracket from (10, 5) around the left to (10, 19), and an arrow whose head points
 * right at (18, 12). The arrow's shaft runs back to x 9.5, inside the bracket's span.
 */
internal fun logout(): ImageVector =
    baseIcon("Logout") {
            strokePath {

                moveTo(10f, 5f)

                horizontalLineTo(6f)

                verticalLineTo(19f)

                horizontalLineTo(10f)

                moveTo(13f, 8f)

                lineTo(18f, 12f)

                lineTo(13f, 16f)

                moveTo(18f, 12f)

                horizontalLineTo(9.5f)

            }
        }

/**
 * Draws a receipt outline whose bottom edge zigzags between y 20 and 21.5 in five segments.
 * close() then runs the left side from (7, 20) up to (7, 3.5).
 */
internal fun invoice(): ImageVector =
    baseIcon("Invoice") {
            strokePath {

                moveTo(7f, 3.5f)

                horizontalLineTo(17f)

                verticalLineTo(21.5f)

                lineTo(14.8f, 20f)

                lineTo(12.9f, 21.5f)

                lineTo(11f, 20f)

                lineTo(9f, 21.5f)

                lineTo(7f, 20f)

                close()

                // Inside, draws a top bar at y 8.5, a stem down x 11.6 to y 17.2, a bowl from y
                // 10.5 to 13.5 bulging to x 13.8, and a diagonal leg from the bowl to (14.1,
                // 17.2).
                moveTo(9.4f, 8.5f)

                horizontalLineTo(14.6f)

                moveTo(11.6f, 8.5f)

                verticalLineTo(17.2f)

                moveTo(9.7f, 10.5f)

                horizontalLineTo(12.1f)

                curveTo(13.1f, 10.5f, 13.8f, 11.1f, 13.8f, 12f)

                curveTo(13.8f, 12.9f, 13.1f, 13.5f, 12.1f, 13.5f)

                horizontalLineTo(9.6f)

                moveTo(9.8f, 13.5f)

                lineTo(14.1f, 17.2f)

            }
        }

internal fun payment(): ImageVector =
    baseIcon("Payment") {
            strokePath {

                moveTo(3f, 7.5f)

                horizontalLineTo(21f)

                verticalLineTo(16.5f)

                horizontalLineTo(3f)

                close()

                moveTo(3f, 10.5f)

                horizontalLineTo(21f)

                moveTo(6f, 14f)

                horizontalLineTo(10f)

            }

        }

internal fun delivered(): ImageVector =
    baseIcon("Delivered") {
            strokePath {

                moveTo(3.5f, 17f)

                verticalLineTo(8.5f)

                lineTo(13f, 4.5f)

                verticalLineTo(9.2f)

                lineTo(18.5f, 12f)

                verticalLineTo(17f)

                // Draws the 15-wide bottom edge from (18.5, 17) back to the start at (3.5, 17).
                close()

                moveTo(13f, 9.2f)

                verticalLineTo(17f)

                moveTo(3.5f, 12f)

                lineTo(13f, 9.2f)

                lineTo(18.5f, 12f)

                moveTo(6.5f, 7.3f)

                lineTo(15.5f, 11.6f)

            }
        }

/**
 * Draws a tick inside a circle of radius 6.6 centered at (12, 12). The circle is built from four
 * cubics with 3-unit handles, a ratio of about 0.45.
 */
internal fun closed(): ImageVector =
    baseIcon("Closed") {
            strokePath {

                moveTo(7.5f, 12.4f)

                lineTo(10.3f, 15.2f)

                lineTo(16.8f, 8.8f)

                moveTo(12f, 5.4f)

                curveTo(15.6f, 5.4f, 18.6f, 8.4f, 18.6f, 12f)

                curveTo(18.6f, 15.6f, 15.6f, 18.6f, 12f, 18.6f)

                curveTo(8.4f, 18.6f, 5.4f, 15.6f, 5.4f, 12f)

                curveTo(5.4f, 8.4f, 8.4f, 5.4f, 12f, 5.4f)

            }
        }

/**
 * Draws a head circle of radius 2.5 around (10, 9.8) and a shoulder arc from (5.8, 17.6) to (14.2,
 * 17.6) that peaks at (10, 14.9), its controls mirrored about x 10. Three separate strokes sit to
 * the right.
 */
internal fun assignMechanic(): ImageVector =
    baseIcon("AssignMechanic") {
            strokePath {

                moveTo(10f, 7.3f)

                curveTo(11.4f, 7.3f, 12.5f, 8.4f, 12.5f, 9.8f)

                curveTo(12.5f, 11.2f, 11.4f, 12.3f, 10f, 12.3f)

                curveTo(8.6f, 12.3f, 7.5f, 11.2f, 7.5f, 9.8f)

                curveTo(7.5f, 8.4f, 8.6f, 7.3f, 10f, 7.3f)

                moveTo(5.8f, 17.6f)

                curveTo(6.7f, 15.8f, 8.1f, 14.9f, 10f, 14.9f)

                curveTo(11.9f, 14.9f, 13.3f, 15.8f, 14.2f, 17.6f)

                moveTo(14.2f, 9f)

                lineTo(18.2f, 13f)

                moveTo(15.2f, 14f)

                lineTo(18.2f, 11f)

                moveTo(16.8f, 9.4f)

                lineTo(19f, 7.2f)

            }
        }

/**
 * Builds the box the same way as stock, narrowed to x 4.5 to 19.5 and without stock's top
 * diagonal. It then adds an open hook: a 2.6 by 2.6 diagonal, a run left to x 12, a half turn of
 * radius 2.3 down to y 15, and a run right to x 15.1.
 */
internal fun returnPart(): ImageVector =
    baseIcon("ReturnPart") {
            strokePath {

                moveTo(4.5f, 7.4f)

                lineTo(12f, 3.5f)

                lineTo(19.5f, 7.4f)

                verticalLineTo(16.6f)

                lineTo(12f, 20.5f)

                lineTo(4.5f, 16.6f)

                close()

                moveTo(4.5f, 7.4f)

                lineTo(12f, 11.5f)

                lineTo(19.5f, 7.4f)

                moveTo(12f, 11.5f)

                verticalLineTo(20.5f)

                moveTo(14.2f, 7.8f)

                lineTo(16.8f, 10.4f)

                horizontalLineTo(12f)

                curveTo(10.7f, 10.4f, 9.7f, 11.4f, 9.7f, 12.7f)

                curveTo(9.7f, 14f, 10.7f, 15f, 12f, 15f)

                horizontalLineTo(15.1f)

            }
        }

/**
 * The first path repeats history's commands exactly. The second draws one vertical stroke from
 * (12, 8.3) to (12, 12.4), which stops 0.6 above the arc's center at (12, 13).
 */
internal fun updateIssue(): ImageVector =
    baseIcon("UpdateIssue") {
            strokePath {

                moveTo(12f, 4.5f)

                curveTo(16.7f, 4.5f, 20.5f, 8.3f, 20.5f, 13f)

                curveTo(20.5f, 17.7f, 16.7f, 21.5f, 12f, 21.5f)

                curveTo(8.5f, 21.5f, 5.5f, 19.5f, 4f, 16.6f)

                moveTo(4f, 16.6f)

                verticalLineTo(11.7f)

                horizontalLineTo(8.9f)

                moveTo(4f, 11.7f)

                curveTo(4.8f, 9.6f, 7.1f, 8f, 9.8f, 8f)

                curveTo(12f, 8f, 13.9f, 9f, 15.2f, 10.6f)

            }

            strokePath {

                moveTo(12f, 8.3f)

                verticalLineTo(12.4f)

            }
        }

/**
 * Unlike stock, this outline starts at the top point (12, 3.5), and an inner stroke drops from
 * that point straight to (12, 11.5) before turning to the right corner.
 */
internal fun parts(): ImageVector =
    baseIcon("Parts") {
            strokePath {

                moveTo(12f, 3.5f)

                lineTo(19.3f, 7.4f)

                verticalLineTo(16.6f)

                lineTo(12f, 20.5f)

                lineTo(4.7f, 16.6f)

                verticalLineTo(7.4f)

                close()

                moveTo(12f, 3.5f)

                verticalLineTo(11.5f)

                lineTo(19.3f, 7.4f)

                moveTo(12f, 11.5f)

                verticalLineTo(20.5f)

                moveTo(4.7f, 7.4f)

                lineTo(12f, 11.5f)

            }

        }

/**
 * Path commands match repairs exactly, so both functions yield the same image under different
 * names.
 */
internal fun labor(): ImageVector =
    baseIcon("Labor") {
            strokePath {

                moveTo(14.2f, 6.2f)

                lineTo(17.8f, 9.8f)

                moveTo(15.6f, 4.8f)

                lineTo(19.2f, 8.4f)

                moveTo(14f, 7.6f)

                lineTo(5.8f, 15.8f)

                lineTo(5f, 19f)

                lineTo(8.2f, 18.2f)

                lineTo(16.4f, 10f)

                lineTo(14f, 7.6f)

            }
        }
