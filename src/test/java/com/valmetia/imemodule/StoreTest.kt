package com.valmetia.imemodule

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.valmetia.imemodule.manager.SkinManager
import com.valmetia.imemodule.ui.activity.SettingsActivity
import com.valmetia.imemodule.ui.fragment.StoreFragmentDirections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class StoreTest : AppTest() {

    private lateinit var settings: SettingsActivity

    private fun openStore(user: String = "demo", password: String = "demo123"): RecyclerView {
        settings = logIn(user, password)
        settings.view<BottomNavigationView>(R.id.bottom_nav).selectedItemId = R.id.nav_store
        idle()
        val list = findRecycler(settings.window.decorView)
        // Counts arrive after the list is first shown; waiting for 214 on item 2 ensures every
        // test starts with backend data in place.
        waitUntil("the counts") { card(list, 2).findViewById<TextView>(R.id.textView_user_count).text.contains("214") }
        return list
    }

    /** StoreFragment builds its list in code: the one RecyclerView without an id. */
    private fun findRecycler(view: View): RecyclerView {
        // Only a RecyclerView with NO_ID matches; any other list in the hierarchy is passed over.
        if (view is RecyclerView && view.id == View.NO_ID) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) {
            // Children are searched depth first: a branch without a match throws, runCatching
            // swallows it, and the non-local return leaves with the first match. Only when every
            // child fails does this level throw as well.
            runCatching { return findRecycler(view.getChildAt(i)) }
        }
        throw NoSuchElementException()
    }

    private fun card(list: RecyclerView, position: Int): View {
        // Scrolling first lays the item out so its view holder exists; items off screen would
        // otherwise give null.
        list.scrollToPosition(position)
        idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps a skin's card and returns its preview dialog. */
    private fun preview(list: RecyclerView, position: Int): Dialog {
        card(list, position).performClick()
        idle()
        // The card click must open a dialog, since getLatestDialog otherwise returns whatever
        // dialog was shown before.
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun storeListsSkinsWithCountsAndOwnedState() {
        val list = openStore("alice", "alice123")
        // For this account there are five skins: item 3 shows 97 users, item 4 none, item 3 is
        // owned and item 2 is not.
        assertEquals(5, list.adapter!!.itemCount)
        assertEquals("97人在用", card(list, 3).findViewById<TextView>(R.id.textView_user_count).text.toString())
        assertEquals("暂无用户使用", card(list, 4).findViewById<TextView>(R.id.textView_user_count).text.toString())
        // Ownership can load after the counts, so item 3's preview is reopened until its apply
        // button is visible; each try opens a new dialog.
        waitUntil("alice's skin") { preview(list, 3).findViewById<View>(R.id.button_apply).visibility == View.VISIBLE }
        val notOwned = preview(list, 2)
        assertEquals(View.GONE, notOwned.findViewById<View>(R.id.button_apply).visibility)
        assertEquals(View.VISIBLE, notOwned.findViewById<View>(R.id.unpurchased_buttons_container).visibility)
        val close = notOwned.findViewById<View>(R.id.button_close)
        // The close button must have a higher z than the preview card so it is drawn over it.
        assertTrue("close drawn above the card", close.z > notOwned.findViewById<View>(R.id.cardView_preview).z)
        close.performClick()
        assertFalse(notOwned.isShowing)
    }

    @Test
    fun applyingOwnedAndFreeSkinsChangesPrefixAndCountsUse() {
        val list = openStore("alice", "alice123")
        waitUntil("alice's skin") { preview(list, 3).findViewById<View>(R.id.button_apply).visibility == View.VISIBLE }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_apply).performClick()
        assertEquals("skin3_", SkinManager.getActiveSkinPrefix())
        // Applying counts one use: skin3 goes from the 97 shown on item 3 to 98.
        waitUntil("the use") { backend.userCount("skin3") == 98 }

        preview(list, 0).findViewById<View>(R.id.button_apply).performClick()
        assertEquals("", SkinManager.getActiveSkinPrefix())
        waitUntil("the use") { backend.userCount("classic01") == 1281 }
    }

    @Test
    fun trialAppliesSkinAndRestoresItAfterFifteenMinutes() {
        val list = openStore()
        preview(list, 3).findViewById<View>(R.id.button_trial).performClick()
        assertEquals("skin3_", SkinManager.getActiveSkinPrefix())
        // At 14 minutes a toast warns that 60 seconds remain and the skin is still on; at 15 the
        // prefix is cleared and trial_expired is shown.
        idleFor(Duration.ofMinutes(14))
        assertEquals("试用将在60秒后结束", ShadowToast.getTextOfLatestToast())
        assertEquals("skin3_", SkinManager.getActiveSkinPrefix())
        idleFor(Duration.ofMinutes(1))
        assertEquals("", SkinManager.getActiveSkinPrefix())
        assertEquals(app.getString(R.string.trial_expired), ShadowToast.getTextOfLatestToast())
    }

    private fun redeemFromPreview(list: RecyclerView, position: Int, code: String): AlertDialog {
        // For items 2 and 4 the purchase button opens the redeem AlertDialog; the dialog is
        // returned still open so callers can watch it close or read its result text.
        preview(list, position).findViewById<View>(R.id.button_purchase).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.et_redeem_code)!!.setText(code)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun redeemedSkinBecomesOwned() {
        val list = openStore()
        val dialog = redeemFromPreview(list, 2, "ANIMAL-2026")
        waitUntil("the redemption") { !dialog.isShowing }
        assertTrue(backend.owns("demo", "skin2"))
        waitUntil("the store refresh") { preview(list, 2).findViewById<View>(R.id.button_apply).visibility == View.VISIBLE }
    }

    @Test
    fun usedCodeAndDownBackendAreRefused() {
        val list = openStore()
        redeemFromPreview(list, 2, "ANIMAL-2026")
        waitUntil("the redemption") { backend.owns("demo", "skin2") }
        // A code already used on item 2 is refused on item 4 with a message inside the dialog.
        val used = redeemFromPreview(list, 4, "ANIMAL-2026").findViewById<TextView>(R.id.tv_redeem_result)!!
        waitUntil("the refusal") { used.visibility == View.VISIBLE }
        assertEquals("兑换码已被使用", used.text.toString())

        backend.stop()
        val down = redeemFromPreview(list, 4, "CANDY-2026").findViewById<TextView>(R.id.tv_redeem_result)!!
        waitUntil("the failure") { down.visibility == View.VISIBLE }
        assertEquals("网络连接失败，请检查网络后重试", down.text.toString())
    }

    @Test
    fun purchaseEndsUnpaidAndGrantsNothing() {
        val list = openStore()
        preview(list, 3).findViewById<View>(R.id.button_purchase).performClick()
        idle()
        // Confirming starts a payment that cannot complete here; failure or cancellation both end
        // the wait, and skin3 must stay unowned.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_confirm).performClick()
        waitUntil("the payment's end") {
            ShadowToast.getTextOfLatestToast().let { it != null && (it.startsWith("支付失败") || it == "支付已取消") }
        }
        assertFalse(backend.owns("demo", "skin3"))
    }

    @Test
    fun shareReportsWeChatNotInstalledThenUnlocksShownSkin() {
        val list = openStore()
        preview(list, 1).findViewById<View>(R.id.button_purchase).performClick()
        idle()
        val choice = ShadowDialog.getLatestDialog() as AlertDialog
        choice.listView.performItemClick(choice.listView.getChildAt(0), 0, 0)
        idle()
        assertEquals("分享失败或取消: 微信未安装", ShadowToast.getTextOfLatestToast())

        // After 10 seconds the dialog takes the share as done: the skin it shows is recorded,
        // applied, and the store refreshes.
        idleFor(Duration.ofSeconds(10))
        // The unlock shows both in backend ownership and in the active prefix, so the wait covers
        // both together.
        waitUntil("the unlock") { backend.owns("demo", "skin1") && SkinManager.getActiveSkinPrefix() == "skin1_" }
        waitUntil("the store refresh") { preview(list, 1).findViewById<View>(R.id.button_apply).visibility == View.VISIBLE }
    }

    @Test
    fun skinPreviewPageActivatesSkinByItsId() {
        openStore()
        val navController = (settings.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            as androidx.navigation.fragment.NavHostFragment).navController
        // The generated directions pass skin2 as the argument; activating on that page applies
        // skin2_ and returns to nav_store.
        navController.navigate(StoreFragmentDirections.actionStoreFragmentToSkinPreviewFragment("skin2"))
        idle()
        settings.view<View>(R.id.button_activate_skin).performClick()
        idle()
        assertEquals("skin2_", SkinManager.getActiveSkinPrefix())
        assertEquals(R.id.nav_store, navController.currentDestination?.id)
    }
}
