/*
 * Exercises the incident detail screen: NavigationActivity opened with an "incidentId" extra shows
 * IncidentDetailFragment for that incident from the test server. The tests check which parts are
 * shown (map, report text, answer buttons, the close tab at index 1), send an accept, decline or
 * close, and watch the reload loop that reads the incident every 5 seconds while an answer is
 * still possible. Holding the server's lock while pausing, destroying or clicking makes replies
 * land after those lifecycle steps, testing late results. The main looper is advanced by hand, so
 * timers and layout run only when a test idles it.
 */
package com.callevik.primary_alerting

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.callevik.primary_alerting.activities.NavigationActivity
import com.callevik.primary_alerting.fragments.IncidentDetailFragment
import com.callevik.primary_alerting.helpers.SharedPreferencesManager
import com.callevik.primary_alerting.models.ResponseAlerts
import com.google.android.material.tabs.TabLayout
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 11 and 12: the incident detail, answering it, closing my response. */
class IncidentDetailTest : AppTest() {
    /**
     * Both are set by open() and used by the tests to change the screen's lifecycle.
     */
    private lateinit var activity: NavigationActivity
    private lateinit var controller: ActivityController<NavigationActivity>

    /** Logged in as Anna (once), opens the incident as the notification's incidentId extra does. */
    private fun open(id: Int): View {
        // Only the first open() in a test logs in; later ones reuse the stored credentials.
        if (SharedPreferencesManager.getUserCredentials(context) == null) logInWithUser()
        controller = Robolectric.buildActivity(NavigationActivity::class.java,
            Intent(context, NavigationActivity::class.java).putExtra("incidentId", id)).setup()
        activity = controller.get()
        waitUntil("detail open") { (activity.supportFragmentManager.findFragmentById(R.id.container) as? IncidentDetailFragment)?.isResumed == true }
        // Rows and tabs are read right after this, so layout must have run first.
        frames()
        return activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
    }

    /** Lets layout passes run (they wait on the frame clock). */
    private fun frames() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun View.vis(id: Int) = findViewById<View>(id).visibility
    /**
     * Tab 1 is the close tab; its visibility tells whether closing the response is offered.
     */
    private fun closeTab(v: View) = v.findViewById<TabLayout>(R.id.inciDetailsTabLayout).getTabAt(1)!!.view.visibility
    private fun notifications() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * User 101 is the logged-in user, so this is the status of that user's own response on the
     * server.
     */
    private fun annaStatus(id: Int) = server.incidents[id]!!.responses.first { it.userId == 101 }.status
    /**
     * Opening the screen alone leaves this count at 0, as the test of an answer sent before
     * leaving shows, so it counts reloads only.
     */
    private fun gets(id: Int) = server.requests.count { it == "GET /api/v2/incidents/$id" }

    /** Opens the close tab and returns its page. */
    private fun closePage(v: View): View {
        v.findViewById<TabLayout>(R.id.inciDetailsTabLayout).getTabAt(1)!!.select()
        frames()
        // The close page is its own fragment, found by its tag after the tab is selected and laid
        // out.
        return activity.supportFragmentManager.findFragmentByTag("f789")!!.requireView()
    }

    /** Past the 5 s reload period, the incident has still been read only the given number of times. */
    private fun assertNoReloadAfter(id: Int, reads: Int) {
        // Six seconds passes one full 5-second reload period, so a live loop would have read the
        // incident once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        settle(300)
        assertEquals(reads, gets(id))
    }

    /** Rows of the responders tab: name, status icon shown, spinner shown. */
    private fun responders(v: View): List<Triple<String, Boolean, Boolean>> {
        val rv = v.findViewById<RecyclerView>(R.id.rvDetailResponders)
        // Every row needs a view holder, so the list must have been laid out by frames() before
        // this is called.
        return (0 until rv.adapter!!.itemCount).map {
            val row = rv.findViewHolderForAdapterPosition(it)!!.itemView
            Triple(row.findViewById<TextView>(R.id.responderName).text.toString(),
                row.vis(R.id.responderStatus) == View.VISIBLE, row.vis(R.id.responderStatusSpinner) == View.VISIBLE)
        }
    }

    @Test
    fun acceptSendsAnswerRereadsAndConfirms() {
        // A later alert for another incident is the current one.
        val until = server.alertPayload(201, "anna@example.test")["expiration_time"]!!
        // Two pending alerts, for incidents 201 and 202, with 202 made current and already viewed,
        // so the opened 201 is not the current alert.
        SharedPreferencesManager.setResponseAlerts(context, listOf(201 to 301, 202 to 303).map { ResponseAlerts(it.first, "pending", it.second, until, null) })
        SharedPreferencesManager.setCurrentIncidentId(context, 202)
        SharedPreferencesManager.setAlreadyViewedCurrentIncident(context, true)
        val v = open(201)
        assertEquals("House fire, one person missing", v.findViewById<TextView>(R.id.txtDetailIncidentBody).text)
        assertEquals(View.GONE, v.vis(R.id.txtReportInciden))
        assertEquals(View.VISIBLE, v.vis(R.id.mapImage))
        assertEquals(View.VISIBLE, v.vis(R.id.layoutConfirmationButtons))
        // Before any answer the close tab stays hidden.
        assertEquals(View.GONE, closeTab(v))

        v.findViewById<View>(R.id.btnIncidentAccept).performClick()
        waitUntil("confirmation") { notifications().isNotEmpty() }
        assertEquals("acknowledged", annaStatus(201))
        // Only the stored alert for 201 changes; the alert for 202 stays pending.
        assertEquals(listOf("acknowledged", "pending"), SharedPreferencesManager.getResponseAlerts(context).map { it.status })
        val shown = notifications().single()
        assertEquals("House fire, one person missing", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(context.getString(R.string.notification_attendance_confirmed), shown.extras.getString(Notification.EXTRA_TEXT))
        // Once answered, closing the response is offered.
        assertEquals(View.VISIBLE, closeTab(v))
        val cached = SharedPreferencesManager.getCacheIncidents(context)!!.first { it.id == 201 }
        assertEquals("acknowledged", cached.responses.first { it.userId == 101 }.status)
        // Still answerable: one reload loop goes on, one read per 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        settle(300)
        assertEquals(2, gets(201))
    }

    @Test
    fun pauseDuringReloadStopsTheLoopUntilResumed() {
        open(201)
        // While the lock is held, the reload that the 5 seconds start cannot be answered until
        // after pause.
        synchronized(server) { // replies wait until the screen is paused
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            controller.pause()
        }
        waitUntil("reloaded") { gets(201) == 1 }
        settle(300)
        // The reply arriving after pause must not start another cycle.
        assertNoReloadAfter(201, 1)
        controller.resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Resuming restarts the loop, so the next period reads again.
        waitUntil("reloading again") { gets(201) == 2 }
    }

    @Test
    fun failedReloadAfterLeavingIsIgnored() {
        open(201)
        server.failNext["GET /api/v2/incidents/201"] = 500
        synchronized(server) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // The read fails with 500 only after the screen is destroyed; the test passes when
            // that late failure is handled without an error surfacing.
            controller.pause().stop().destroy()
        }
        waitUntil("reloaded") { gets(201) == 1 }
        settle(300)
    }

    @Test
    fun answerSentBeforeLeavingIsKeptWithoutRereading() {
        val v = open(201)
        // The accept's reply cannot arrive before the screen is destroyed, so the answer must
        // still reach the server although no screen is left to reread.
        synchronized(server) {
            v.findViewById<View>(R.id.btnIncidentAccept).performClick()
            controller.pause().stop().destroy()
        }
        waitUntil("answered") { annaStatus(201) == "acknowledged" }
        settle(300)
        // Zero reads: a destroyed screen does not reload the incident after its answer.
        assertEquals(0, gets(201))
    }

    @Test
    fun recreatedScreenRefreshesItsRestoredTabs() {
        open(201)
        // The recreated activity restores its fragment and tabs; the change made next must still
        // appear through the reload.
        activity = controller.recreate().get()
        server.incidents[201]!!.responses.first { it.userId == 102 }.status = "rejected"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil("reloaded") { gets(201) == 1 }
        settle(300)
        frames()
        val v = activity.supportFragmentManager.findFragmentById(R.id.container)!!.requireView()
        // With user 102 now rejected, the pending row sorts ahead of it.
        assertEquals(listOf("Anna Visser", "Bram de Boer"), responders(v).map { it.first })
    }

    @Test
    fun failedAnswerToastsThenDeclineIsSent() {
        val v = open(201)
        server.failNext["PUT /api/v2/incidents/201/incident_responses/301"] = 500
        v.findViewById<View>(R.id.btnIncidentAccept).performClick()
        // A failed answer leaves the response pending, posts no notification and shows this toast.
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.unable_to_refresh_incident) }
        assertEquals("pending", annaStatus(201))
        assertTrue(notifications().isEmpty())

        // The buttons stay usable after the failure, so a decline can follow.
        v.findViewById<View>(R.id.btnIncidentDecline).performClick()
        waitUntil("confirmation") { notifications().isNotEmpty() }
        assertEquals("rejected", annaStatus(201))
        assertEquals(context.getString(R.string.notification_attendance_rejected),
            notifications().single().extras.getString(Notification.EXTRA_TEXT))
        assertEquals(View.VISIBLE, closeTab(v))
    }

    @Test
    fun pastIncidentWithoutCoordinatesShowsNoMapNoButtonsAndClosedResponse() {
        // The report type shows the report text and no map.
        server.incidents[202]!!.type = "incident_report"
        val v = open(202)
        assertEquals(View.GONE, v.vis(R.id.mapImage))
        assertEquals(View.VISIBLE, v.vis(R.id.txtReportInciden))
        assertEquals(View.GONE, v.vis(R.id.layoutConfirmationButtons))
        assertEquals(View.VISIBLE, v.vis(R.id.txtIncidentDetailNoLongerResponse))
        assertEquals(View.VISIBLE, closeTab(v))
        val close = closePage(v)
        assertEquals(View.VISIBLE, close.vis(R.id.txt_inci_close_page_closed))
        assertEquals(View.GONE, close.vis(R.id.btn_inci_close_page))
        // no answer possible: no reload
        assertNoReloadAfter(202, 0)
    }

    @Test
    fun respondersGroupedByStatusWithSpinnerUntilDeadline() {
        val responses = server.incidents[201]!!.responses
        // Builds extra responses with matching id and user id so ordering by status can be
        // checked.
        fun add(i: Int, name: String, status: String) = alertingserver.IncidentResponse(id = i, userId = i, userName = name, status = status)
        responses.add(0, add(390, "Nina", "not_sent"))
        responses.add(1, add(391, "Rob", "rejected"))
        responses.add(add(392, "Eva", "expired"))
        val v = open(201)
        // Rows follow status groups, not insertion order, and only the pending row shows a spinner
        // instead of a status icon.
        assertEquals(listOf(Triple("Bram de Boer", true, false), Triple("Anna Visser", false, true),
            Triple("Eva", true, false), Triple("Rob", true, false), Triple("Nina", true, false)), responders(v))

        // The deadline passes on the server; the 5 s reload shows it: unknown icon, no buttons, reloads stop.
        server.incidents[201]!!.canRespondUntil = Date(System.currentTimeMillis() - 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The wait needs both the read and the new notice, since the view updates after the reply.
        waitUntil("reloaded") { gets(201) == 1 && v.vis(R.id.txtIncidentDetailNoLongerResponse) == View.VISIBLE }
        frames()
        assertEquals(Triple("Anna Visser", true, false), responders(v)[1])
        assertEquals(View.GONE, v.vis(R.id.layoutConfirmationButtons))
        // Past the deadline no answer is possible, so the loop stops after this read.
        assertNoReloadAfter(201, 1)
    }

    @Test
    fun closeTabClosesMyResponseAfterAFailure() {
        val v = open(204)
        assertEquals(View.VISIBLE, closeTab(v))
        val close = closePage(v)
        val button = close.findViewById<View>(R.id.btn_inci_close_page)
        assertEquals(View.VISIBLE, button.visibility)

        fun confirmClose(done: () -> Boolean) {
            // The button only asks; the dialog's positive button confirms the close.
            button.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("close answered", done)
        }
        server.failNext["PUT /api/v2/incidents/204/incident_responses/307/close"] = 500
        // The first close gets 500, so a toast shows and the button stays for another try.
        confirmClose { ShadowToast.getTextOfLatestToast() == context.getString(R.string.unable_to_close_incident) }
        assertEquals(View.VISIBLE, button.visibility)
        confirmClose { button.visibility == View.GONE }
        assertTrue(server.incidents[204]!!.responses.first { it.id == 307 }.endTime != null)
        assertEquals(View.GONE, button.visibility)
        assertEquals(View.VISIBLE, close.vis(R.id.txt_inci_close_page_closed))
    }

    @Test
    fun closeConfirmedBeforeLeavingIsStillSent() {
        val button = closePage(open(204)).findViewById<View>(R.id.btn_inci_close_page)
        synchronized(server) {
            button.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Running the click's queued work before destroy lets the close request start while
            // the screen still exists.
            shadowOf(Looper.getMainLooper()).idle()
            controller.pause().stop().destroy()
        }
        // The close must reach the server even though the screen was destroyed right after
        // confirming.
        waitUntil("closed") { server.incidents[204]!!.responses.first { it.id == 307 }.endTime != null }
        settle(300)
    }
}
