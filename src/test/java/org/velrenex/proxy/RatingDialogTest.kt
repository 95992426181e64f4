/*
 * Tests the rating prompt's shared preferences "apprater" through a BrowserActivity. The launch
 * count and the first-launch time decide whether showPrompt shows. prompt() forces both far enough
 * to show it. The tests then click stars and OK and check the static rating state, the colours,
 * the feedback field and the intent started.
 */
package org.velrenex.proxy

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.velrenex.R
import org.velrenex.useNoBackend
import org.velrenex.browser.activity.BrowserActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RatingDialogTest {

    private lateinit var activity: BrowserActivity
    private val prefs get() = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE)

    @Before
    fun startCountsTheFirstLaunch() {
        // selectedRating is static and outlives a test, so it is reset first.
        RatingDialog.selectedRating = 0
        useNoBackend()
        activity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get()
        // Starting the activity counts as one launch.
        assertEquals(1L, prefs.getLong("launch_count", 0))
    }

    /**
     * Dates the first launch the given number of days back.
     */
    private fun firstLaunchDaysAgo(days: Long) = prefs.edit()
        .putLong("date_firstlaunch", System.currentTimeMillis() - Duration.ofDays(days).toMillis()).commit()

    private fun prompt(): AlertDialog {
        // A stored count of 5 with a first launch four days ago is enough for the next call to
        // show.
        prefs.edit().putLong("launch_count", 5).commit()
        firstLaunchDaysAgo(4)
        RatingDialog.showPrompt(activity)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.star(n: Int) = findViewById<ImageView>(
        intArrayOf(R.id.rating1, R.id.rating2, R.id.rating3, R.id.rating4, R.id.rating5)[n - 1])

    private fun AlertDialog.ok() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun promptWaitsForTheSixthLaunchAndThreeDays() {
        // Four calls bring the count from 1 to 5, all made with a recent first launch, so none
        // shows.
        repeat(4) { RatingDialog.showPrompt(activity) }
        firstLaunchDaysAgo(4)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        firstLaunchDaysAgo(2)
        // The sixth call finds only two days passed and shows nothing.
        RatingDialog.showPrompt(activity)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        firstLaunchDaysAgo(4)
        // The seventh, at four days, shows the prompt and resets the count to 0.
        RatingDialog.showPrompt(activity)
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(0L, prefs.getLong("launch_count", -1))
    }

    @Test
    fun starsSelectTheRatingAndShowTheFeedbackBelowFive() {
        val dialog = prompt()
        val gray = ContextCompat.getColor(activity, R.color.rating_dialog_gray)
        val primary = ContextCompat.getColor(activity, R.color.rating_dialog_primary)
        val feedback = dialog.findViewById<EditText>(R.id.feedbackEditText)
        assertEquals(View.GONE, feedback.visibility)

        dialog.star(2).performClick()
        assertEquals(2, RatingDialog.selectedRating)
        // Stars up to the chosen one take the primary colour, the rest gray.
        assertArrayEquals(intArrayOf(primary, primary, gray, gray, gray), RatingDialog.starColors)
        assertEquals(View.VISIBLE, feedback.visibility)

        dialog.star(5).performClick()
        // Advances the looper clock a second so delayed work posted by the click runs before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(5, RatingDialog.selectedRating)
        assertEquals(View.GONE, feedback.visibility)
    }

    @Test
    fun okOpensTheStoreOrSendsTheFeedbackAndStopsThePrompts() {
        val low = prompt()
        low.star(3).performClick()
        low.findViewById<EditText>(R.id.feedbackEditText).setText("too slow")
        low.ok()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        // Below five stars, OK sends the typed feedback as an ACTION_SEND intent.
        assertEquals("too slow", sent.getStringExtra(Intent.EXTRA_TEXT))

        // Cleared so the next prompt() can show again after the first OK.
        prefs.edit().putBoolean("dontshowagain", false).commit()
        val high = prompt()
        high.star(5).performClick()
        high.ok()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        // Five stars and OK open the app's store page.
        assertEquals("market://details?id=org.velrenex", store.dataString)

        prefs.edit().putLong("launch_count", 5).commit()
        RatingDialog.showPrompt(activity)
        // After that OK no new dialog appears and the launch count stays untouched.
        assertEquals(high, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(5L, prefs.getLong("launch_count", 0))
    }
}
