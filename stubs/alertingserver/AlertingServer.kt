/*
 * Stand-in for the alerting server: the REST backend the app reaches through api/RestApi.kt
 * (OAuth tokens, current user, groups, incidents and responses, push confirmations, mobile
 * devices). It replaces the real server for the tests and the start: it serves the same API on
 * 127.0.0.1 (OkHttp's mockwebserver with a Dispatcher) and does the work on in-memory state seeded
 * from the classpath resource /alertingserver/seed.json. Written from the app's callers and models.
 */
package alertingserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.annotations.SerializedName
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

// ---- State, serialised under the JSON names the app's models read. Every constructor parameter
// has a default, so Gson builds these through the no-argument constructor and keeps the defaults.

data class Membership(var id: Int = 0, @SerializedName("group_id") var groupId: Int = 0)

data class User(
    var id: Int = 0,
    var memberships: MutableList<Membership> = mutableListOf(),
    @SerializedName("first_name") var firstName: String = "",
    @SerializedName("last_name") var lastName: String = "",
    var email: String = "",
    @SerializedName("do_not_disturb") var doNotDisturb: Boolean = false,
    @SerializedName("sound_for_push_notification") var sound: String = "default",
    @SerializedName("critical_push_notification_volume") var volume: Float = 0.5f,
)

data class Group(
    var id: Int = 0,
    @SerializedName("parent_group_id") var parentGroupId: Int = 0,
    var name: String = "",
    @SerializedName("short_code") var shortCode: String = "",
    @SerializedName("enabled_features") var enabledFeatures: List<String> = listOf(),
)

data class Address(
    @SerializedName("street_name") var street: String = "",
    @SerializedName("house_number") var houseNumber: String? = null,
    var postcode: String? = null,
    var city: String? = null,
    var country: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    @SerializedName("address_type") var addressType: String? = null,
    @SerializedName("formatted_address") var formattedAddress: String? = null,
)

data class Photo(
    var url: String = "",
    @SerializedName("mini_thumbnail") var miniThumbnail: String = "",
    var medium: String = "",
    var large: String? = null,
)

/** One user's response to an incident; status is pending, acknowledged, rejected or expired. */
data class IncidentResponse(
    var id: Int = 0,
    @SerializedName("user_name") var userName: String = "",
    @SerializedName("user_photo") var userPhoto: Photo = Photo(),
    @SerializedName("user_id") var userId: Int = 0,
    @SerializedName("responded_at") var respondedAt: Date? = null,
    @SerializedName("start_time") var startTime: Date? = null,
    @SerializedName("end_time") var endTime: Date? = null,
    var status: String = "pending",
    var channel: String? = null,
    /** Seed only: minutes from load time for the dates above; cleared at load. */
    var minutes: Map<String, Int>? = null,
)

data class Incident(
    var id: Int = 0,
    @SerializedName("group_id") var groupId: Int = 0,
    var prio: String? = null,
    var body: String = "",
    var address: Address? = null,
    @SerializedName("incident_responses") var responses: MutableList<IncidentResponse> = mutableListOf(),
    @SerializedName("created_at") var createdAt: Date? = null,
    @SerializedName("end_time") var endTime: Date? = null,
    @SerializedName("can_respond_until") var canRespondUntil: Date? = null,
    var type: String? = "incident",
    @SerializedName("message_to_speech_url") var messageToSpeechUrl: String = "",
    /** Seed only: minutes from load time for created_at, can_respond_until, end_time. */
    var minutes: Map<String, Int>? = null,
)

data class Device(
    var id: Int = 0,
    @SerializedName("user_id") var userId: Int = 0,
    var token: String = "",
    @SerializedName("app_id") var appId: String = "",
    var uuid: String = "",
    var version: String = "",
    @SerializedName("app_version") var appVersion: String = "",
    var platform: String = "",
    var brand: String = "",
    @SerializedName("model_info") var modelInfo: String = "",
    @SerializedName("gsm_version") var gsmVersion: String = "",
    @SerializedName("kill_session") var killSession: Boolean = false,
    @SerializedName("battery_level") var batteryLevel: Int? = null,
    @SerializedName("last_heartbeat_at") var lastHeartbeatAt: Date? = null,
)

/** An issued grant; serialises as the LoginResponse the app reads. */
class Token(
    @Transient val userId: Int,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("expires_in") val expiresIn: Int,
    @SerializedName("token_type") val tokenType: String = "Bearer",
)

data class PushNotification(
    var id: Int = 0,
    @SerializedName("incident_id") var incidentId: Int = 0,
    @SerializedName("user_id") var userId: Int = 0,
    var status: String = "sent",
)

class Seed(
    var users: List<User> = listOf(),
    var passwords: Map<String, String> = mapOf(),
    var groups: List<Group> = listOf(),
    var incidents: List<Incident> = listOf(),
)

class AlertingServer {
    val users = ConcurrentHashMap<Int, User>()
    /** e-mail -> password */
    val passwords = ConcurrentHashMap<String, String>()
    val groups = ConcurrentHashMap<Int, Group>()
    val incidents = ConcurrentHashMap<Int, Incident>()
    val devices = ConcurrentHashMap<Int, Device>()
    /** access token -> grant; revoking or expiring removes it */
    val tokens = ConcurrentHashMap<String, Token>()
    /** refresh token (magic link tokens included) -> user id; each is used up once */
    val refreshTokens = ConcurrentHashMap<String, Int>()
    val revokedTokens = CopyOnWriteArrayList<String>()
    val pushNotifications = ConcurrentHashMap<Int, PushNotification>()
    /** Every request as "METHOD /path" (no query). */
    val requests = CopyOnWriteArrayList<String>()
    /** "METHOD /path" -> status: the next such request gets that status with an error body. */
    val failNext = ConcurrentHashMap<String, Int>()
    /** "METHOD /path" -> latch: such requests wait unanswered until it is counted down. */
    val hold = ConcurrentHashMap<String, CountDownLatch>()

    private val magicTokens = ConcurrentHashMap<String, String>()
    private val server = MockWebServer()
    private var nextId = 1000
    private val gson: Gson = GsonBuilder().registerTypeAdapter(Date::class.java,
        JsonSerializer<Date> { date, _, _ -> JsonPrimitive(utc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)) }).create()

    init {
        val seed = AlertingServer::class.java.getResourceAsStream("/alertingserver/seed.json")!!
            .reader().use { gson.fromJson(it, Seed::class.java) }
        val now = System.currentTimeMillis()
        fun at(m: Map<String, Int>?, key: String) = m?.get(key)?.let { Date(now + it * 60_000L) }
        seed.users.forEach { users[it.id] = it }
        passwords.putAll(seed.passwords)
        seed.groups.forEach { groups[it.id] = it }
        for (inc in seed.incidents) {
            inc.createdAt = at(inc.minutes, "created_at") ?: Date(now)
            inc.canRespondUntil = at(inc.minutes, "can_respond_until")
            inc.endTime = at(inc.minutes, "end_time")
            inc.minutes = null
            for (r in inc.responses) {
                r.respondedAt = at(r.minutes, "responded_at")
                r.startTime = at(r.minutes, "start_time")
                r.endTime = at(r.minutes, "end_time")
                r.minutes = null
                users[r.userId]?.let { if (r.userName.isEmpty()) r.userName = "${it.firstName} ${it.lastName}" }
            }
            incidents[inc.id] = inc
        }
    }

    /** Starts serving on 127.0.0.1 at a free port; returns the base URL with a trailing slash. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                hold["${request.method} ${request.requestUrl!!.encodedPath}"]?.await()
                return handle(request)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}/"
    }

    fun shutdown() {
        hold.values.forEach { it.countDown() }
        server.shutdown()
    }

    /** The refresh token the last magic link for this e-mail carries (fsralerting://app/login/<token>). */
    fun magicToken(email: String): String? = magicTokens[email.lowercase()]

    /**
     * The data payload a push for this incident brings to FMService.onMessageReceived for the user
     * with this e-mail; records the push notification whose delivery the app then confirms.
     */
    @Synchronized
    fun alertPayload(incidentId: Int, userEmail: String): Map<String, String> {
        val inc = incidents[incidentId] ?: error("no incident $incidentId")
        val user = userByEmail(userEmail) ?: error("no user $userEmail")
        val response = inc.responses.first { it.userId == user.id }
        val push = PushNotification(nextId++, inc.id, user.id)
        pushNotifications[push.id] = push
        return mapOf(
            "title" to (listOfNotNull(inc.prio, inc.address?.city).joinToString(" ").ifEmpty { "Incident" }),
            "message" to inc.body,
            "notification_id" to push.id.toString(),
            "incident_id" to inc.id.toString(),
            "incident_response_id" to response.id.toString(),
            "primary_alerting" to groupsOf(user).any { "primary_alerting" in it.enabledFeatures }.toString(),
            "expiration_time" to utc("yyyy-MM-dd'T'HH:mm:ssZ").format(inc.canRespondUntil ?: Date()),
            "soundname" to user.sound,
            "volume" to user.volume.toString(),
        )
    }

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val method = request.method ?: "GET"
        val key = "$method ${url.encodedPath}"
        requests += key
        failNext.remove(key)?.let { return problem(it, "server_error", "Forced failure ($it)") }
        return try {
            route(method, url.pathSegments.filter { it.isNotEmpty() }, url, request.body.readUtf8(),
                request.getHeader("Authorization"))
        } catch (e: RuntimeException) { // malformed JSON or form body
            problem(400, "invalid_request", "Malformed request: ${e.message}")
        }
    }

    private fun route(m: String, p: List<String>, url: HttpUrl, body: String, auth: String?): MockResponse {
        when ("$m ${p.joinToString("/")}") {
            "POST oauth/token" -> return tokenGrant(form(body))
            "POST oauth/revoke" -> return revoke(json(body))
            "POST api/v2/auth/magic_sign_in" -> return magicSignIn(json(body))
        }
        val user = auth?.removePrefix("Bearer ")?.let { tokens[it] }
            ?.takeIf { it.createdAt + it.expiresIn > System.currentTimeMillis() / 1000 }
            ?.let { users[it.userId] }
            ?: return problem(401, "invalid_token", "The access token is invalid")
        if (p.size < 3 || p[0] != "api" || p[1] != "v2") return notFound()
        val r = p.drop(2)
        val id = r.getOrNull(1)?.toIntOrNull()
        val rid = r.getOrNull(3)?.toIntOrNull()
        return when {
            r == listOf("users", "current") && m == "GET" -> ok(user)
            r == listOf("users", "current") && m == "PUT" -> updateUser(user, json(body))
            r == listOf("groups") && m == "GET" -> ok(groupsOf(user))
            r == listOf("incidents") && m == "GET" -> listIncidents(user, url)
            r[0] == "incidents" && r.size == 2 && m == "GET" -> visibleIncident(user, id)?.let { ok(it) } ?: notFound()
            r[0] == "incidents" && r.size == 3 && r[2] == "close" && m == "PUT" -> closeIncident(user, id)
            r[0] == "incidents" && r.size == 4 && r[2] == "incident_responses" && m == "PUT" -> answer(user, id, rid, json(body))
            r[0] == "incidents" && r.size == 5 && r[2] == "incident_responses" && r[4] == "close" && m == "PUT" -> closeResponse(user, id, rid)
            r[0] == "push_notifications" && r.size == 2 && m == "PUT" -> confirmPush(user, id, json(body))
            r == listOf("mobile_devices") && m == "POST" -> registerDevice(user, body)
            r[0] == "mobile_devices" && r.size == 2 && m == "PUT" -> updateDevice(user, id, body)
            r[0] == "mobile_devices" && r.size == 2 && m == "DELETE" -> deleteDevice(user, id)
            else -> notFound()
        }
    }

    // ---- OAuth

    private fun tokenGrant(f: Map<String, String>): MockResponse {
        val userId = when (f["grant_type"]) {
            "password" -> userByEmail(f["username"] ?: "")?.takeIf { passwords[it.email] == f["password"] }?.id
            "refresh_token" -> refreshTokens.remove(f["refresh_token"] ?: "")
            else -> return problem(400, "unsupported_grant_type", "The authorization grant type is not supported.")
        } ?: return problem(401, "invalid_grant", "The provided authorization grant is invalid, expired or revoked.")
        val token = Token(userId, newToken(), newToken(), System.currentTimeMillis() / 1000, TOKEN_LIFETIME)
        tokens[token.accessToken] = token
        refreshTokens[token.refreshToken] = userId
        return ok(token)
    }

    /** As OAuth revocation: always 200; the access token and its refresh token stop working. */
    private fun revoke(o: JsonObject): MockResponse {
        val t = o.str("token") ?: return problem(400, "invalid_request", "token is required")
        tokens.remove(t)?.let { refreshTokens.remove(it.refreshToken) }
        refreshTokens.remove(t)
        revokedTokens += t
        return ok(JsonObject())
    }

    /**
     * The app asks every system and goes on only if all answer 200, so an unknown e-mail gets 200
     * too, but only a known one gets a link (a one-time refresh token, see magicToken).
     */
    private fun magicSignIn(o: JsonObject): MockResponse {
        val email = o.str("email")?.trim().orEmpty()
        if (!email.contains("@")) return problem(422, "invalid_request", "A valid e-mail address is required")
        userByEmail(email)?.let {
            val token = newToken()
            refreshTokens[token] = it.id
            magicTokens[email.lowercase()] = token
        }
        return ok(JsonObject())
    }

    // ---- Users, groups, incidents

    private fun updateUser(user: User, o: JsonObject): MockResponse {
        if (listOf("do_not_disturb", "sound_for_push_notification", "critical_push_notification_volume").none { o.has(it) })
            return problem(422, "invalid_request", "No user attribute given")
        o.get("critical_push_notification_volume")?.asFloat?.let {
            if (it < 0f || it > 1f) return problem(422, "invalid_request", "Volume must be between 0 and 1")
            user.volume = it
        }
        o.get("do_not_disturb")?.let { user.doNotDisturb = it.asBoolean }
        o.str("sound_for_push_notification")?.let { user.sound = it }
        return ok(user)
    }

    private fun groupsOf(user: User) = user.memberships.mapNotNull { groups[it.groupId] }

    private fun visibleIncident(user: User, id: Int?): Incident? = incidents[id ?: -1]?.takeIf { inc ->
        inc.responses.any { it.userId == user.id } || user.memberships.any { it.groupId == inc.groupId }
    }

    private fun listIncidents(user: User, url: HttpUrl): MockResponse {
        val page = url.queryParameter("page")?.toIntOrNull() ?: 1
        val perPage = url.queryParameter("per_page")?.toIntOrNull() ?: 20
        val list = incidents.keys.mapNotNull { visibleIncident(user, it) }.sortedByDescending { it.createdAt }
        return ok(list.drop((page - 1).coerceAtLeast(0) * perPage).take(perPage))
    }

    private fun closeIncident(user: User, id: Int?): MockResponse {
        val inc = visibleIncident(user, id) ?: return notFound()
        if (inc.endTime == null) inc.endTime = Date()
        return ok(inc)
    }

    private fun ownResponse(user: User, id: Int?, rid: Int?): Pair<Incident, IncidentResponse>? {
        val inc = visibleIncident(user, id) ?: return null
        return inc.responses.find { it.id == rid && it.userId == user.id }?.let { inc to it }
    }

    private fun answer(user: User, id: Int?, rid: Int?, o: JsonObject): MockResponse {
        val (inc, resp) = ownResponse(user, id, rid) ?: return notFound()
        val status = o.str("status")
        if (status != "acknowledged" && status != "rejected")
            return problem(422, "invalid_request", "Status must be acknowledged or rejected")
        if (inc.endTime != null || resp.endTime != null || inc.canRespondUntil?.after(Date()) != true)
            return problem(422, "response_closed", "This incident can no longer be answered")
        val now = Date()
        resp.status = status
        resp.channel = o.str("channel")
        resp.respondedAt = now
        resp.startTime = if (status == "acknowledged") now else null
        return ok(resp)
    }

    private fun closeResponse(user: User, id: Int?, rid: Int?): MockResponse {
        val (_, resp) = ownResponse(user, id, rid) ?: return notFound()
        if (resp.endTime != null) return problem(422, "response_closed", "This response is already closed")
        resp.endTime = Date()
        return ok(user)
    }

    private fun confirmPush(user: User, id: Int?, o: JsonObject): MockResponse {
        val push = pushNotifications[id ?: -1]?.takeIf { it.userId == user.id } ?: return notFound()
        push.status = o.str("status") ?: return problem(422, "invalid_request", "status is required")
        return ok(push)
    }

    // ---- Mobile devices

    private fun registerDevice(user: User, body: String): MockResponse {
        val d = gson.fromJson(body, Device::class.java)
        if (d.token.isEmpty() || d.uuid.isEmpty()) return problem(422, "invalid_request", "token and uuid are required")
        // kill_session: this install's earlier registrations of the user end with the new one.
        if (d.killSession) devices.values.removeIf { it.userId == user.id && it.uuid == d.uuid }
        d.id = nextId++
        d.userId = user.id
        d.batteryLevel = null
        d.lastHeartbeatAt = null
        devices[d.id] = d
        return ok(d, 201)
    }

    /** Full device body: updates the device; {"battery_level": n}: records a heartbeat. */
    private fun updateDevice(user: User, id: Int?, body: String): MockResponse {
        var d = devices[id ?: -1]?.takeIf { it.userId == user.id } ?: return notFound()
        val o = json(body)
        if (!o.has("token") && !o.has("battery_level")) return problem(422, "invalid_request", "Nothing to update")
        if (o.has("token")) d = gson.fromJson(o, Device::class.java)
            .copy(id = d.id, userId = d.userId, batteryLevel = d.batteryLevel, lastHeartbeatAt = d.lastHeartbeatAt)
        if (o.has("battery_level")) {
            d.batteryLevel = o.get("battery_level").asInt
            d.lastHeartbeatAt = Date()
        }
        devices[d.id] = d
        return ok(d)
    }

    private fun deleteDevice(user: User, id: Int?): MockResponse {
        val d = devices[id ?: -1]?.takeIf { it.userId == user.id } ?: return notFound()
        devices.remove(d.id)
        return ok(d)
    }

    // ---- Helpers

    private fun userByEmail(email: String) = users.values.find { it.email.equals(email, ignoreCase = true) }

    private fun ok(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    /** Error body with the keys of the app's ApiError model. */
    private fun problem(code: Int, error: String, message: String) = ok(JsonObject().apply {
        addProperty("error", error)
        addProperty("error_description", message)
        addProperty("Message", message)
    }, code)

    private fun notFound() = problem(404, "not_found", "Not found")

    private fun json(body: String): JsonObject = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun form(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun utc(pattern: String) = SimpleDateFormat(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }

    companion object {
        /** Access tokens live 7 days, as the app's heartbeat refreshes them a day before expiry. */
        const val TOKEN_LIFETIME = 7 * 24 * 3600

        /** Start command: serves until the process is stopped and prints the base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = AlertingServer()
            println("Alerting server stand-in at ${s.start()}")
            s.users.values.sortedBy { it.id }.forEach { println("  user ${it.email} / ${s.passwords[it.email]}") }
            Thread.currentThread().join()
        }
    }
}
