/*
 * Checks the recent-incidents list inside NavigationActivity against the fake server. It covers
 * rows bound from server data, the cache used when offline, opening a row, pull-to-refresh,
 * reloads on the "custom-event-name" local broadcast, and when a stored alert opens its incident
 * by itself. alert writes the preference entries for an active alert before the activity is
 * opened. Rows are created and bound straight through the adapter, so their text can be read
 * without a layout pass; only the tap test lays out the RecyclerView.
 */
package com.callevik.primary_alerting

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.adapters.ViewHolderIncidents
import com.callevik.primary_alerting.fragments.IncidentDetailFragment
import com.callevik.primary_alerting.fragments.RecentIncidentsFragment
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.Incident
import com.callevik.primary_alerting.models.ResponseAlerts
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 10: recent incidents. */
class RecentIncidentsTest : AppTest() {

    /**
     * Each call builds a new activity, so calling it again in a test gives a second, separate
     * screen.
     */
    private fun open(): NavigationActivity = Robolectric.buildActivity(NavigationActivity::class.java).setup().get()
    private fun NavigationActivity.shown() = supportFragmentManager.findFragmentById(R.id.container)
    private fun NavigationActivity.list() = findViewById<RecyclerView>(R.id.rvRecentIncidents)
    /**
     * Returns -1 while the list or its adapter is missing, so count waits can poll before the
     * fragment is attached without throwing.
     */
    private fun NavigationActivity.count() = list()?.adapter?.itemCount ?: -1

    private fun NavigationActivity.row(position: Int): ViewHolderIncidents {
        val adapter = list().adapter!!
        @Suppress("UNCHECKED_CAST")
        val typed = adapter as RecyclerView.Adapter<ViewHolderIncidents>
        // Builds a holder with view type 0 and binds the given position into it, apart from any
        // holder the RecyclerView shows; the cast assumes the adapter uses ViewHolderIncidents.
        return typed.createViewHolder(list(), 0).also { typed.bindViewHolder(it, position) }
    }

    private fun ViewHolderIncidents.text(id: Int) = itemView.findViewById<TextView>(id)

    /** Pulls the list down as the user does; returns the refresh layout. */
    private fun NavigationActivity.pull(): SwipeRefreshLayout {
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // Setting isRefreshing only shows the spinner; it does not call the listener.
        swipe.isRefreshing = true
        // The refresh listener is read from the private mListener field by reflection, so
        // onRefresh runs just as it would for a real pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        return swipe
    }

    /**
     * Counts every list read the fake server has logged so far; tests compare the count before and
     * after an action.
     */
    private fun listReads() = server.requests.count { it == "GET /api/v2/incidents" }

    @Test
    fun listFromServerWithRowsCachedForOfflineAndTapOpensDetail() {
        logInWithUser()
        val a = open()
        waitUntil("list loaded") { a.count() == 3 }
        val first = a.row(0)
        val created = server.incidents[201]!!.createdAt!!
        // Both expected strings use the default time zone and locale, so the row has to format
        // createdAt the same way to match.
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(created), first.text(R.id.incidentDay).text.toString())
        assertEquals(SimpleDateFormat("HH:mm").format(created), first.text(R.id.incidentHour).text.toString())
        assertEquals("Damrak 1 1012 LG Amsterdam", first.text(R.id.incidentAddress).text.toString())
        assertEquals(a.getColor(R.color.priority1),
            (first.text(R.id.incidentPrio).background as GradientDrawable).color!!.defaultColor)
        val last = a.row(2) // 204: no priority, no address
        assertEquals(View.GONE, last.text(R.id.incidentPrio).visibility)
        assertEquals(View.GONE, last.text(R.id.incidentAddress).visibility)
        // The three loaded rows are cached in display order for offline use.
        assertEquals(listOf(201, 202, 204), SharedPreferencesManager.getCacheIncidents(context).map { it.id })

        // A measure and layout at 480x2000 attach real holders, so
        // findViewHolderForAdapterPosition returns a view to click.
        a.list().measure(0, 0); a.list().layout(0, 0, 480, 2000)
        // Position 1 holds incident 202.
        a.list().findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitUntil("detail shown") { a.shown() is IncidentDetailFragment }
        assertEquals(202, a.shown()!!.requireArguments().getParcelable<Incident>("Incident")!!.id)

        // Offline with the server gone: the cached list is shown.
        server.shutdown()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = open()
        settle(300)
        // With the server stopped and no network, a newly opened screen still shows the three
        // cached rows.
        assertEquals(3, offline.count())
    }

    @Test
    fun pullToRefreshAndPushBroadcastReloadTheList() {
        logInWithUser()
        val a = open()
        waitUntil("list loaded") { a.count() == 3 }
        server.incidents[205] = alertingserver.Incident(id = 205, groupId = 11, body = "Pulled", createdAt = Date())
        val swipe = a.pull()
        // The pull ends only when the new incident appears and the spinner has stopped.
        waitUntil("pulled") { a.count() == 4 && !swipe.isRefreshing }

        server.incidents[206] = alertingserver.Incident(id = 206, groupId = 11, body = "Pushed", createdAt = Date())
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("custom-event-name"))
        waitUntil("pushed") { a.count() == 5 }
        // The pushed incident 206 appears at row 0, so the newest incident is listed first.
        assertEquals("Pushed", a.row(0).text(R.id.incidentDescription).text.toString())
    }

    @Test
    fun failedPullStopsSpinning() {
        logInWithUser()
        val a = open()
        waitUntil("list loaded") { a.count() == 3 }
        // Only the next list read fails with 500.
        server.failNext["GET /api/v2/incidents"] = 500
        val swipe = a.pull()
        waitUntil("spinner stopped") { !swipe.isRefreshing }
        // After the failed pull the spinner stops and the old three rows stay.
        assertEquals(3, a.count())
    }

    /** Stores a received alert as FMService does. */
    private fun alert(incidentId: Int, status: String, until: String) {
        SharedPreferencesManager.setCurrentIncidentId(context, incidentId)
        // The stored answer carries response id 301 and the given status and expiry.
        SharedPreferencesManager.setResponseAlert(context, ResponseAlerts(incidentId, status, 301, until, null))
        // The viewed flag is cleared so the screen treats the alert as not yet opened.
        SharedPreferencesManager.setAlreadyViewedCurrentIncident(context, false)
    }

    @Test
    fun activePendingIncidentOpensByItselfOnce() {
        logInWithUser()
        // The expiry comes from the server's alert payload for 201, so the alert is still active.
        alert(201, "pending", server.alertPayload(201, "anna@example.test")["expiration_time"]!!)
        val a = open()
        waitUntil("detail opened") { a.shown() is IncidentDetailFragment }
        assertEquals(201, a.shown()!!.requireArguments().getParcelable<Incident>("Incident")!!.id)
        // Opening the incident sets the viewed flag, and that flag stops it opening a second time.
        assertTrue(SharedPreferencesManager.getAlreadyViewedCurrentIncident(context))

        a.supportFragmentManager.popBackStack()
        // Popping the back stack rebuilds the list fragment, which reloads its three rows.
        waitUntil("list back") { a.shown() is RecentIncidentsFragment && a.count() == 3 }
        settle(300)
        assertTrue("not reopened", a.shown() is RecentIncidentsFragment)
        // The rebuilt list listens once: one push, one reload.
        val reads = listReads()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("custom-event-name"))
        settle(300)
        // Exactly one extra read shows a single broadcast receiver is registered after the
        // rebuild; one left over from before would read twice.
        assertEquals(reads + 1, listReads())
    }

    @Test
    fun activeIncidentMissingFromListKeepsTheList() {
        logInWithUser()
        // 3,600,000 ms is one hour ahead, so incident 999 is pending and still active but is not
        // in the server list.
        alert(999, "pending", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(Date(System.currentTimeMillis() + 3_600_000)))
        val a = open()
        waitUntil("list loaded") { a.count() == 3 }
        settle(200)
        assertTrue(a.shown() is RecentIncidentsFragment)
        // Because the incident is not in the list, nothing opens and the viewed flag stays false.
        assertFalse(SharedPreferencesManager.getAlreadyViewedCurrentIncident(context))
    }

    @Test
    fun answeredOrExpiredAlertDoesNotOpen() {
        logInWithUser()
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
        // Answered: nothing opens and the active incident stays cached.
        alert(201, "acknowledged", format.format(Date(System.currentTimeMillis() + 3_600_000)))
        SharedPreferencesManager.setCacheActiveIncident(context,
            Incident(201, null, "x", null, listOf(), Date(), null, null, null, ""))
        var a = open()
        waitUntil("list loaded") { a.count() == 3 }
        settle(200)
        assertTrue(a.shown() is RecentIncidentsFragment)
        // An answered alert does not open, and the cached active incident is kept.
        assertTrue(SharedPreferencesManager.getCacheActiveIncident(context) != null)

        // Pending with under a minute left counts as expired: nothing opens, the cache is dropped.
        SharedPreferencesManager.setResponseAlerts(context, listOf())
        // 30,000 ms leaves 30 seconds, under the one-minute limit, so this alert counts as
        // expired.
        alert(201, "pending", format.format(Date(System.currentTimeMillis() + 30_000)))
        a = open()
        waitUntil("list loaded") { a.count() == 3 }
        settle(200)
        assertTrue(a.shown() is RecentIncidentsFragment)
        assertNull(SharedPreferencesManager.getCacheActiveIncident(context))
        assertFalse(SharedPreferencesManager.getAlreadyViewedCurrentIncident(context))
    }
}
