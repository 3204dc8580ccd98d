/*
 * Checks the announcement list on the settings screen after a login: its order, pull-to-refresh
 * picking up a new backend item, the fallback to the pinned card while the backend is down, and
 * the pinned card's image dialog. Titles are read by scrolling each position into view, so that
 * the RecyclerView has bound a holder for it.
 */
package com.valmetia.imemodule

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.valmetia.stubs.BackendStandIn
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    private val pinned = "封测皮肤兑换码领取活动——点击进入领取"

    /**
     * A holder exists only for laid-out items, so each position is scrolled to and the looper
     * idled before findViewHolderForAdapterPosition is asked.
     */
    private fun RecyclerView.titles(): List<String> = (0 until adapter!!.itemCount).map { position ->
        scrollToPosition(position)
        idle()
        findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.announcement_title).text.toString()
    }

    /** Pulls the list down, as the user's gesture does. */
    private fun SwipeRefreshLayout.pull() {
        // The private mListener field is reached by reflection and isRefreshing is set first,
        // reproducing both effects of the swipe gesture.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        isRefreshing = true
        (field.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun openHome(): RecyclerView {
        val settings = logIn()
        val list = settings.view<RecyclerView>(R.id.announcements_recycler_view)
        // The pinned card alone gives a count of one, so more than one means the backend's
        // announcements have arrived.
        waitUntil("the announcements") { list.visibility == View.VISIBLE && list.adapter!!.itemCount > 1 }
        return list
    }

    @Test
    fun showsPinnedCardThenEnabledAnnouncementsInOrder() {
        assertEquals(listOf(pinned, "冬季皮肤征集", "版本更新说明"), openHome().titles())
    }

    @Test
    fun pullToRefreshShowsNewAnnouncement() {
        val list = openHome()
        backend.addAnnouncement("新皮肤上架", "糖果世界皮肤已上架")
        (list.parent as SwipeRefreshLayout).pull()
        // The three items from before plus the added one make four, and the new announcement is
        // expected last.
        waitUntil("the new one") { list.adapter!!.itemCount == 4 }
        assertEquals("新皮肤上架", list.titles().last())
        assertFalse((list.parent as SwipeRefreshLayout).isRefreshing)
    }

    /** HomeViewModel's fallback: with the backend down only the pinned card shows, and no error. */
    @Test
    fun downBackendLeavesPinnedCardAndRefreshRecovers() {
        val list = openHome()
        val swipe = list.parent as SwipeRefreshLayout
        backend.stop()
        swipe.pull()
        waitUntil("the fallback") { list.adapter!!.itemCount == 1 }
        assertEquals(listOf(pinned), list.titles())
        assertEquals(View.GONE, (swipe.parent as View).findViewById<View>(R.id.announcements_error_text).visibility)

        // The backend is started again on the port from imemodule.backend so the next pull reaches
        // it; three items are the pinned card plus the two enabled announcements.
        backend = BackendStandIn.start(URI(System.getProperty("imemodule.backend")).port)
        swipe.pull()
        waitUntil("the recovery") { list.adapter!!.itemCount == 3 }
    }

    @Test
    fun pinnedCardOpensImageDialogThatCloses() {
        val list = openHome()
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.announcement_cover).visibility)
        card.performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.dialog_close_button).performClick()
        assertFalse(dialog.isShowing)
    }
}
