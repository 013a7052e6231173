/*
 * Drives MainActivity under Robolectric through Compose, against the server that ServerTest starts
 * fresh for each test. Each test calls launch, which records the scenario for closeActivity and
 * stops the Compose clock. After that, every wait moves time by hand in 100 ms steps, through
 * shows or an inline waitUntil. signIn fills the login form. serverCall puts data on the server
 * behind the app's back, and openVehicle then presses Sync until the app has pulled that data.
 * picture saves PNG snapshots of the whole window into the target folder.
 */
package com.belterix

import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The login screen, the shell's Home and the language toggle, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : ServerTest() {
    /**
     * An empty rule hosts no content of its own. It finds the activity that ActivityScenario
     * launches, so launch must run before any node lookup.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * This stays null until launch runs, so a test that fails before launching leaves
     * closeActivity with nothing to close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** The activity's coordinator would go on calling a stopped stand-in in the next test. */
    @After fun closeActivity() { scenario?.close() }

    /**
     * Auto-advance is switched off right after the launch, so time moves only where a helper
     * advances it. A wait that forgot to advance would sit on a frozen screen until the 30 s
     * timeout.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenario = it; compose.mainClock.autoAdvance = false }

    /** Frames advance by hand: the shell's animations never let the clock settle on its own. */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        // Each poll moves the clock 100 ms, so the 30 s wall-clock limit spans many frames of app
        // time.
        compose.mainClock.advanceTimeBy(100)
        // With substring matching, a longer label that contains the text still counts as shown.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn(email: String, password: String) {
        // Replacing the text clears what the field held, so a second sign-in on the same form does
        // not append to the first one's input.
        compose.onNodeWithText("Email").performTextReplacement(email)
        compose.onNodeWithText("Password").performTextReplacement(password)
        compose.onNodeWithText("Sign In").performClick()
    }

    /**
     * onActivity runs on the main thread. The decor view is drawn to a bitmap and written as a PNG
     * at quality 100, overwriting any file of the same name in target.
     */
    private fun picture(scenario: ActivityScenario<MainActivity>, name: String) = scenario.onActivity { activity ->
        File("target", name).outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun aSeededUserSignsInToHome() {
        val scenario = launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        picture(scenario, "home.png")
    }

    @Test fun aWrongPasswordShowsTheServersMessage() {
        val scenario = launch()
        // The rejection must reach the screen as the server's own wording.
        signIn("owner@garage.test", "wrong-password")
        shows("Invalid email or password")
        picture(scenario, "wrong-password.png")
    }

    @Test fun aResetCodeSetsANewPasswordThatSignsIn() {
        launch()
        val mail = ByteArrayOutputStream()
        val console = System.out
        // The server prints its reset mail to System.out. Teeing keeps the console output while
        // the buffer collects a copy, and autoFlush passes each printed line through at once.
        System.setOut(PrintStream(TeeOutputStream(console, mail), true))
        try {
            compose.onNodeWithText("Forgot password?").performClick()
            shows("Send Code")
            // The reset form adds a second Email field after the login one, and onLast picks that
            // newer field.
            compose.onAllNodesWithText("Email").onLast().performTextReplacement("mechanic@garage.test")
            compose.onNodeWithText("Send Code").performClick()
            // This wait ends on the printed mail rather than on screen text, so the code exists
            // before the form is filled.
            compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); mail.toString().contains("reset code for mechanic@garage.test") }
        } finally {
            // Restoring in finally keeps a timeout from leaving later output flowing into this
            // test's buffer.
            System.setOut(console)
        }
        // The regex captures the digits after the colon. The !! throws if the mail line has no
        // digits there.
        val code = Regex("reset code for mechanic@garage.test: (\\d+)").find(mail.toString())!!.groupValues[1]
        compose.onNodeWithText("Reset Code").performTextReplacement(code)
        compose.onNodeWithText("New Password").performTextReplacement("fresh-secret")
        // The mail is printed before the code's request returns: the button is a spinner until it has.
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(100); compose.onAllNodes(hasText("Reset Password") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // Requiring a click action narrows the match to the button, leaving out any plain text
        // with the same words.
        compose.onNode(hasText("Reset Password") and hasClickAction()).performClick()
        shows("Password reset complete")

        // The new password must now sign the mechanic in, which shows the reset reached the
        // server.
        signIn("mechanic@garage.test", "fresh-secret")
        shows("Garage Control Panel")
    }

    @Test fun theLanguageToggleTurnsHomeToBangla() {
        launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        // Home's title is then expected in Bangla.
        compose.onNodeWithText("বাং").performClick()
        shows("গ্যারেজ কন্ট্রোল প্যানেল")
    }

    /**
     * The qualifier fixes the screen at 411 by 891 dp, so the profile snapshot always has the same
     * size.
     */
    @Test @Config(qualifiers = "w411dp-h891dp") fun aVehicleOpensItsProfile() {
        val scenario = launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        // The plate is posted upper-cased with hyphens. openVehicle looks for it in mixed case
        // with spaces, the form in which the list shows plates.
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-7","make":"Honda","model":"Grace","plateNumber":"DHAKA-METRO-GA-44-5566"}""")
        openVehicle("Dhaka Metro GA-44-5566")
        // A further second of frames lets the profile finish appearing before the picture is
        // taken.
        compose.mainClock.advanceTimeBy(1_000)
        picture(scenario, "vehicle-profile.png")
    }

    /** Opens the profile of the vehicle listed as [plate] from the Vehicles tab. */
    private fun openVehicle(plate: String) {
        compose.onNodeWithText("Vehicles").performClick()
        // A sync that was already running may have pulled before the vehicle existed: sync again.
        var polls = 0
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(100)
            val listed = compose.onAllNodes(hasText(plate)).fetchSemanticsNodes().isNotEmpty()
            // polls++ % 30 is zero on polls 0, 30, 60 and so on. Sync is therefore pressed on the
            // first miss and then every 3 s of clock time (30 × 100 ms).
            if (!listed && polls++ % 30 == 0) compose.onNodeWithText("Sync").performClick()
            listed
        }
        // onNodeWithText fails if more than one Open Vehicle is shown, so the list must offer just
        // one.
        compose.onNodeWithText("Open Vehicle").performClick()
        shows("Start Job")
    }

    /** A user who may go on with jobs but not open them finds Start Job off on a vehicle with no open job. */
    @Test @Config(qualifiers = "w411dp-h2400dp") fun aUserWithoutTheStartRightCannotStartAJob() {
        launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        // The mechanic becomes a cashier, who reads repairs but opens none.
        serverCall("POST", "api/v1/rbac/users/user-mechanic/roles", """{"roleId":"role-cashier"}""")
        // The mechanic role is removed only after cashier is added, so the user never has no role.
        serverCall("DELETE", "api/v1/rbac/users/user-mechanic/roles/role-mechanic")
        serverCall("POST", "api/v1/vehicles", """{"id":"veh-7","make":"Honda","model":"Grace","plateNumber":"DHAKA-METRO-GA-44-5566"}""")
        compose.onNodeWithContentDescription("More").performClick()
        shows("Logout")
        compose.onNode(hasText("Logout") and hasClickAction()).performClick()
        shows("Sign In")
        // Two seconds let the logout settle before the login form is filled again.
        compose.mainClock.advanceTimeBy(2_000)
        // The roles changed on the server while the owner was signed in, so the mechanic signs in
        // after the change.
        signIn("mechanic@garage.test", "mechanic123")
        shows("Garage Control Panel")
        openVehicle("Dhaka Metro GA-44-5566")
        // The clickable Start Job must exist and still be disabled.
        compose.onNode(hasText("Start Job") and hasClickAction()).assertIsNotEnabled()
    }

    @Test fun theSalesAndDuePaymentTabsOpenTheBillingQueues() {
        val scenario = launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        // hasClickAction picks the tab rather than any other text that reads Sales.
        compose.onNode(hasText("Sales") and hasClickAction()).performClick()
        shows("Sales Billing")
        picture(scenario, "sales.png")
        compose.onNode(hasText("Due Payment") and hasClickAction()).performClick()
        shows("Due / Partial")
        picture(scenario, "due-payment.png")
    }

    @Test @Config(qualifiers = "w411dp-h1600dp") fun theHomeTabLeavesRegisterVehicleForHome() {
        launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        compose.onNodeWithText("New Register").performClick()
        shows("Two quick steps")
        compose.onNode(hasText("Home") and hasClickAction()).performClick()
        shows("Garage Control Panel")
    }

    /** A plate typed key by key keeps the space typed between its parts. */
    @Test @Config(qualifiers = "w411dp-h1600dp") fun aPlateTypedKeyByKeyKeepsItsSpace() {
        launch()
        signIn("owner@garage.test", "owner123")
        shows("Garage Control Panel")
        compose.onNodeWithText("New Register").performClick()
        shows("Two quick steps")
        // The navigation's transition ends before the field is typed in.
        compose.mainClock.advanceTimeBy(2_000)
        val plate = compose.onNode(hasSetTextAction() and hasText("Number", substring = true))
        "abc 12".forEach { plate.performTextInput(it.toString()) }
        shows("abc 12")
    }

    /** Copies what the server stand-in prints, where its password-reset mail goes. */
    private class TeeOutputStream(private val first: OutputStream, private val second: OutputStream) : OutputStream() {
        /**
         * Every byte goes to the console first and to the buffer second.
         */
        override fun write(b: Int) { first.write(b); second.write(b) }
        /**
         * The array overload is overridden too, so bulk writes reach both streams in one call each
         * instead of byte by byte.
         */
        override fun write(b: ByteArray, off: Int, len: Int) { first.write(b, off, len); second.write(b, off, len) }
    }
}
