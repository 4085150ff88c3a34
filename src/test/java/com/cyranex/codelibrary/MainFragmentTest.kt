/*
 * Robolectric tests that drive MainActivity from start to finish against a JSON database file.
 * Each launch writes properties and codes to a temp file and sets the database.file system
 * property to it. It then builds the activity and runs the main looper until work settles. Helpers
 * find the fragment and a row by adapter position, tap buttons, confirm the latest dialog and read
 * the clipboard.
 */
package com.cyranex.codelibrary

import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import callback.PackageReceiver
import com.cyranex.codelibrary.domain.AdProperties
import com.cyranex.codelibrary.domain.AppProperties
import com.cyranex.codelibrary.fragment.MainFragment
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.appbar.AppBarLayout
import coupon.CouponServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One temp file serves every launch in a test. Each launch rewrites it, so a later launch sees
     * only its own properties.
     */
    private val file: File = File.createTempFile("database", ".json").apply { deleteOnExit() }
    /**
     * The same preferences the app marks used codes and keys in, read to check those effects.
     */
    private val usedCode = app.getSharedPreferences("usedCode", 0)

    /**
     * properties is the inside of a JSON object, so "" means no properties and all defaults apply.
     * For example, write("") stores {"sampleGame":{"properties":{},"codes":...}}.
     */
    private fun write(properties: String, codes: String = CODES) =
        file.writeText("""{"sampleGame":{"properties":{$properties},"codes":$codes}}""")

    private fun launch(properties: String): ActivityController<MainActivity> {
        write(properties)
        // Set before the activity is built, so the new screen starts from this file.
        System.setProperty("database.file", file.path)
        // setup takes the activity through create, start and resume, then the looper is settled so
        // the first loads finish.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { settle() }
    }

    // Runs the main looper while background work (coupon registration, review) finishes.
    private fun settle(until: (() -> Boolean)? = null) = repeat(if (until == null) 10 else 250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until?.invoke() == true) return
        Thread.sleep(20)
    }

    private val ActivityController<MainActivity>.fragment
        get() = get().supportFragmentManager.fragments[0] as MainFragment

    private fun ActivityController<MainActivity>.item(position: Int) =
        get().findViewById<RecyclerView>(R.id.rvGiftCodeList).findViewHolderForAdapterPosition(position)!!.itemView

    private fun ActivityController<MainActivity>.tap(position: Int, button: Int) {
        item(position).findViewById<View>(button).performClick()
        settle()
    }

    /**
     * Casts the latest shown dialog; the cast throws if that dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun yes() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    /**
     * Text of the first clip item; throws if nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text

    @Test
    fun startListsCodesWithTheirButtonsAndClosesProgress() {
        val screen = launch("")
        val progress = screen.fragment.progressDialog!!
        assertTrue(progress in ShadowDialog.getShownDialogs())
        assertFalse(progress.isShowing)
        assertEquals("T1", screen.item(0).findViewById<TextView>(R.id.itemTitle).text)
        assertEquals("CODE1", screen.item(0).findViewById<TextView>(R.id.itemCode).text)
        assertEquals(View.VISIBLE, screen.item(0).findViewById<View>(R.id.btnCoupon).visibility)
        assertEquals(View.GONE, screen.item(1).findViewById<View>(R.id.btnCopy).visibility)
        assertEquals(View.VISIBLE, screen.item(1).findViewById<View>(R.id.btnEventLink).visibility)
    }

    @Test
    fun propertiesShowThePromotion() {
        // The JSON body holds an escaped newline, which the dialog must show as a real line break.
        val screen = launch(""""showPromotion":true,"subCombo":"x","promotion":{"title":"P","body":"a\\nb","action":"https://example.com/app"}""")
        assertTrue(screen.fragment.isLoadedProperties)
        assertEquals("x", AppOpenManager.properties.subCombo)
        val promotion = ShadowDialog.getLatestDialog()
        assertEquals("P", promotion.findViewById<TextView>(R.id.message_title).text)
        assertEquals("a\nb", promotion.findViewById<TextView>(R.id.message_content).text)
        val action = promotion.findViewById<Button>(R.id.actionButton)
        assertEquals("앱 더보기", action.text)
        action.performClick()
        // The action button opens the promotion's URL as the data of the next started activity.
        assertEquals(Uri.parse("https://example.com/app"), shadowOf(screen.get()).nextStartedActivity.data)
        promotion.findViewById<View>(R.id.close_button).performClick()
        assertFalse(promotion.isShowing)
        // A screen left before its properties arrive no longer listens for them.
        val left = MainFragment()
        screen.get().supportFragmentManager.beginTransaction().replace(android.R.id.content, left).commitNow()
        screen.get().supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).commitNow()
        settle()
        // Passes only if no properties load reaches the fragment after it was replaced.
        assertFalse(left.isLoadedProperties)
    }

    @Test
    fun expelledDeviceGetsNoCodesUnlessShown() {
        // Sets the device id that the expulsion and blur lists are matched against.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        // An expelled device gets no rows at all. With showFeedExpulsionUser it gets all four
        // entries, the ad slot included.
        assertEquals(0, launch(""""expulsionUsers":["dev1"]""").fragment.giftCodeAdapter.itemCount)
        assertEquals(4, launch(""""expulsionUsers":["dev1"],"showFeedExpulsionUser":true""").fragment.giftCodeAdapter.itemCount)
    }

    @Test
    fun feedAdsTakeTheirSlotsAndAreDestroyed() {
        // With showFeedAd off, no native ad is loaded.
        assertTrue(launch("").fragment.nativeAds.isEmpty())
        val screen = launch(""""showFeedAd":true""")
        val list = screen.fragment.giftCodeAdapter.currentList
        // The slot at index 2 now holds a NativeAd in place of the slot map, and the entries
        // around it keep their order.
        val ad = list[2] as NativeAd
        assertEquals(listOf("c1", "c2"), list.take(2).map { (it as Map<*, *>)["key"] })
        assertEquals("T3", (list[3] as Map<*, *>)["title"])
        // The ad row's text must contain the expected ad label.
        assertTrue((screen.item(2) as TextView).text.contains("광고"))
        screen.pause().stop().destroy()
        // Destroying the screen must destroy the loaded ad, after which its headline reads null.
        assertNull(ad.headline)
    }

    @Test
    fun copyAsksForTheAdOnceThenCopiesWithinTheWindow() {
        val screen = launch(REWARD)
        // With the rewarded ad on and no reward stored, the copy asks for confirmation first.
        screen.tap(0, R.id.btnCopy)
        assertTrue(dialog().isShowing)
        yes()
        // Confirming shows the ad. Its reward copies the code, marks it used, redraws row 0 with
        // the used border and saves the reward.
        assertEquals("CODE1", clip())
        assertTrue(usedCode.getBoolean("CODE1", false))
        assertEquals(R.drawable.c_code_border, shadowOf(screen.item(0).background).createdFromResId)
        assertEquals(1, screen.fragment.adProperties.codeCopyReward)
        assertTrue(app.getSharedPreferences("adProperties", 0).getString("adProperties", "")!!.contains("\"codeCopyReward\":1"))
        // Inside the 24-hour window, the next copy opens no new dialog and copies right away.
        val shown = ShadowDialog.getShownDialogs().size
        screen.tap(3, R.id.btnCopy)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        assertEquals("CODE3", clip())
    }

    @Test
    fun copyWithoutALoadedAdRunsUnrewarded() {
        val screen = launch(REWARD)
        // Dropping the loaded ad sends the confirm down the unrewarded path, so codeCopyReward
        // stays 0.
        screen.fragment.copyRewardedAd = null
        screen.tap(0, R.id.btnCopy)
        yes()
        assertEquals("CODE1", clip())
        assertEquals(0, screen.fragment.adProperties.codeCopyReward)
    }

    @Test
    fun thirdCopyInTheRewardWindowRunsTheReview() {
        val screen = launch(REWARD)
        // FLAG_NO_CREATE returns null until a matching broadcast PendingIntent exists, and the
        // test takes one existing as the review having run.
        val review = { PendingIntent.getBroadcast(app, 0, Intent(), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) }
        screen.tap(0, R.id.btnCopy)
        yes()
        screen.tap(0, R.id.btnCopy)
        // After the rewarded copy and one more, no review has run yet; the third copy starts it,
        // and the test waits for it.
        assertNull(review())
        screen.tap(0, R.id.btnCopy)
        settle { review() != null }
        assertNotNull(review())
        // A review answer that comes after the screen is gone is dropped.
        screen.fragment.requestAppReview()
        screen.pause().stop().destroy()
        // The settle lets the late answer come in; the test only needs nothing to throw.
        settle()
    }

    @Test
    fun eventLinkMarksItsKeyAndOpensTheLink() {
        val screen = launch("")
        screen.tap(1, R.id.btnEventLink)
        // An event link marks its key, not a code, and shows its toast before it opens the link.
        assertTrue(usedCode.getBoolean("c2", false))
        assertEquals(app.getString(R.string.show_elink_ad), ShadowToast.getTextOfLatestToast())
        assertEquals(Uri.parse("https://example.com/e"), shadowOf(screen.get()).nextStartedActivity.data)
    }

    @Test
    fun couponInputRegistersEachCodeForEachAccount() {
        // The server is started before the try and stopped in finally, so a failed assertion does
        // not leave it running.
        val server = CouponServer.start()
        app.getSharedPreferences("account", 0).edit()
            .putString("accountList", """[{"account":"a1","sub":"s1"},{"account":"a2","sub":"s2"}]""").commit()
        try {
            val screen = launch(REWARD)
            screen.tap(0, R.id.btnCoupon)
            // The confirm lists each account's sub and account before anything is sent.
            assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.contains("s1 a1\ns2 a2"))
            yes()
            settle { usedCode.getBoolean("CODE1", false) }
            // The last two registrations are the two accounts' posts for the latest code, in
            // account order.
            val registered = { CouponServer.registrations.takeLast(2).map { "${it["account"]} ${it["sub"]} ${it["code"]}" } }
            assertEquals(listOf("a1 s1 CODE1", "a2 s2 CODE1"), registered())
            // The toolbar button sends only unused codes: CODE1 is already marked, so only CODE3
            // goes out.
            screen.get().findViewById<View>(R.id.btnCouponInput).performClick()
            settle { usedCode.getBoolean("CODE3", false) }
            assertEquals(listOf("a1 s1 CODE3", "a2 s2 CODE3"), registered())
            screen.tap(0, R.id.btnCoupon)
            val result = { dialog().findViewById<TextView>(android.R.id.message)!!.text.toString() }
            // Registering CODE1 again must put the server's already-registered answer into a1's
            // result line.
            settle { "already" in result() }
            assertTrue(result().contains("a1 CODE1: already registered"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refreshShowsProgressAndReloadsCodes() {
        val screen = launch("")
        // Rewrites the file with one new code, so the refresh has new data to load.
        write("", """[{"key":"n","title":"New","code":"NEW"}]""")
        val refresh = { s: ActivityController<MainActivity> -> s.get().findViewById<View>(R.id.btnRefresh).performClick() }
        refresh(screen)
        val progress = screen.fragment.progressDialog!!
        // The first refresh shows the progress dialog. After a second refresh and a settle, no
        // dialog may be left showing.
        assertTrue(progress.isShowing)
        refresh(screen)
        settle()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        assertEquals(listOf("NEW"), screen.fragment.giftCodeAdapter.currentList.map { (it as Map<*, *>)["code"] })
        // A device that gets no codes has nothing to reload, so refresh shows no dialog.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        val expelled = launch(""""expulsionUsers":["dev1"]""")
        // Paused and resumed first, so the refresh below runs on a resumed screen that got no
        // codes.
        expelled.pause().resume()
        refresh(expelled)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    fun codesShowBlurredUntilAReward() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        val screen = launch(""""blurUsers":["dev1"],$REWARD""")
        val blur = { screen.item(0).findViewById<TextView>(R.id.itemCode).paint.maskFilter }
        // blurUsers lists this device, so the codes start blurred.
        assertNotNull(blur())
        screen.tap(0, R.id.btnCopy)
        yes()
        // The reward stored by the copy lifts the blur.
        assertNull(blur())
        // applyBlur with a stored reward inside the window does not blur; once the reward is
        // cleared to 0, it blurs.
        screen.fragment.appProperties = AppProperties(applyBlur = true, copyRewardFrequency = 24)
        assertFalse(screen.fragment.shouldApplyBlur())
        screen.fragment.adProperties.codeCopyReward = 0
        assertTrue(screen.fragment.shouldApplyBlur())
    }

    @Test
    fun collapsedAppBarShowsTheToolbarTitle() {
        val screen = launch("")
        val appBar = screen.get().findViewById<AppBarLayout>(R.id.appBar)
        val title = screen.get().findViewById<View>(R.id.text_title_in_toolbar)
        // Collapsing without animation shows the toolbar title. Expanding sets it back to
        // INVISIBLE, so it keeps its space.
        appBar.setExpanded(false, false)
        settle()
        assertEquals(View.VISIBLE, title.visibility)
        appBar.setExpanded(true, false)
        settle()
        assertEquals(View.INVISIBLE, title.visibility)
    }

    @Test
    fun tokenAndTopicSubscriptionsAreReported() {
        launch("")
        val logs = ShadowLog.getLogs().map { "${it.tag}: ${it.msg}" }
        // The token may be any non-empty text, and both subscriptions must report success.
        assertTrue(logs.any { Regex("TokenListener: token: .+").matches(it) })
        assertTrue("FeedListener: newCode subscribed: true" in logs)
        assertTrue("DevTopicListener: newCode_dev subscribed: true" in logs)
    }

    @Test
    fun packageReceiverLivesWithTheView() {
        val screen = launch("")
        val receivers = { shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is PackageReceiver } }
        // Exactly one receiver is registered while the screen lives.
        assertEquals(1, receivers().size)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example")))
        settle()
        // The log line must end with the action and the package part of the data URI.
        assertTrue(ShadowLog.getLogsForTag("PackageReceiver").any { it.msg.endsWith("PACKAGE_ADDED: com.example") })
        screen.pause().stop().destroy()
        assertTrue(receivers().isEmpty())
    }

    @Test
    fun tapSelectsAndPressesTheCard() {
        val screen = launch("")
        val card = screen.item(0)
        // A plain card tap selects the card and presses it. The press is released within 300 ms of
        // looper time.
        card.performClick()
        assertSame(card, screen.fragment.selectedView)
        assertTrue(card.isPressed)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(card.isPressed)
    }

    @Test
    fun rewardIsValidInsideItsWindowAndDueFromTheThirdCopy() {
        val fragment = launch("").fragment
        val hoursAgo = { hours: Long -> LocalDateTime.now().minusHours(hours).toString() }
        // useInputFrequency makes the couponInput tag leave a stored reward invalid.
        fragment.appProperties = AppProperties(copyRewardFrequency = 24, useInputFrequency = true)
        // 23 hours ago is inside the 24-hour window, and 3 copies make a review due; with 2 copies
        // it is not due.
        fragment.adProperties = AdProperties(codeCopyReward = 1, codeCopyFrequency = 3, rewardDateTime = hoursAgo(23))
        assertTrue(fragment.isCopyRewardValid)
        assertTrue(fragment.isCopyRewardDue)
        fragment.adProperties.codeCopyFrequency = 2
        assertFalse(fragment.isCopyRewardDue)
        fragment.actionTag = "couponInput"
        assertFalse(fragment.isCopyRewardValid)
        fragment.actionTag = "copy"
        // 25 hours ago is outside the window, so the reward is neither valid nor due.
        fragment.adProperties = AdProperties(codeCopyReward = 1, codeCopyFrequency = 3, rewardDateTime = hoursAgo(25))
        assertFalse(fragment.isCopyRewardValid)
        assertFalse(fragment.isCopyRewardDue)
        // A zero reward does not count as valid, even one hour after it was stamped.
        fragment.adProperties = AdProperties(codeCopyReward = 0, codeCopyFrequency = 3, rewardDateTime = hoursAgo(1))
        assertFalse(fragment.isCopyRewardValid)
    }

    companion object {
        /**
         * Positions: 0 is a code with input, 1 is link only, 2 is an ad slot and 3 is a code
         * without input.
         */
        const val CODES = """[{"key":"c1","title":"T1","code":"CODE1","input":"true"},
            {"key":"c2","title":"T2","link":"https://example.com/e"},{"ad":"true"},{"key":"c3","title":"T3","code":"CODE3"}]"""
        /**
         * Turns on the copy rewarded ad with a 24-hour reward window; it is spliced into other
         * properties after a comma, as in the blur test.
         */
        const val REWARD = """"showCopyRewardedAd":true,"copyRewardFrequency":24"""
    }
}
