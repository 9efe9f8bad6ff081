// Stand-in for the app's backend API server: an in-memory HTTP JSON server (JDK HttpServer + Gson)
// doing the real work of each endpoint that ApiClient's service declares. No SMS or mail service
// exists, so the login codes it issues are read with lastCode(phoneOrEmail) and printed.
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.random.Random

class ApiServer(port: Int = 0) {
    class ApiError(val status: Int, message: String, vararg val extra: Pair<String, Any>) : Exception(message)

    /** A request: query, form and JSON body fields in one object, the session token, {name} path parts. */
    inner class Req(val params: JsonObject, val token: String?, val deviceId: String?, val path: Map<String, String>, val bytes: ByteArray = ByteArray(0)) {
        val user get() = token?.let { tokens[it] }?.let { users[it] }
        fun me() = user ?: throw ApiError(401, "Not logged in")
        fun str(name: String, from: JsonObject = params) = from.str(name)
    }

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://localhost:${http.address.port}/"
    private val routes = ArrayList<Triple<String, List<String>, (Req) -> Any?>>()

    private val codes = HashMap<String, String>() // phone or email -> the code last sent there
    private val identities = HashMap<String, Long>() // "provider:phone, email or token" -> user id
    private val tokens = HashMap<String, Long>() // session token -> user id
    /** Users by id, in the server's JSON form. */
    val users = LinkedHashMap<Long, JsonObject>()
    /** The push token last sent for each device uid, and how many times one was sent. */
    val pushTokens = HashMap<String, String>()
    var pushTokenSends = 0
    var newestVersion = 1
    var loginMethods = listOf("phone", "email", "google", "facebook")
    /** Chats by id: groups in the form the app reads, directs as {id, "type": "direct", user_ids}. */
    val channels = LinkedHashMap<Long, JsonObject>()
    /** Who is in which chat (user id to channel id), in the order they joined. */
    val memberships = ArrayList<Pair<Long, Long>>()
    /** Reports on users: {id, user_id, reason, updated_at, reporter}. */
    val reports = ArrayList<JsonObject>()
    /** Each user's devices {uid, platform, model, os_version, logged_in_at}, in the order they first logged in. */
    val devices = HashMap<Long, ArrayList<JsonObject>>()
    /** The apps on the platform: {id, name, url}. */
    val apps = LinkedHashMap<Long, JsonObject>()
    /** Posts in the form the app reads, oldest first (see addPost), and the articles they open, by id. */
    val posts = ArrayList<JsonObject>()
    val articles = HashMap<Long, JsonObject>()
    /** Who did what to which post: (like, dislike, bookmark or viewed; user id; post id). */
    val postMarks = HashSet<Triple<String, Long, Long>>()
    /** A membership's own fields (muted, pinned, ban_type, read_serial, joined_at), by user and channel id. */
    val membershipData = HashMap<Pair<Long, Long>, JsonObject>()
    /** Each chat's messages in serial order, in the form the app reads ("type": "content" or "event"). */
    val messages = HashMap<Long, ArrayList<JsonObject>>()
    private var lastMessageId = 0L
    /** Media files by name, served at files/{name}, e.g. the photos of messages. */
    val files = HashMap<String, ByteArray>()
    /** The pictures that the web image search finds, {title, url, thumb_url} (a test adds them, as the web holds them). */
    val webImages = ArrayList<JsonObject>()
    /** The ids of the users the app's owners recommend to everyone (a test sets them, as the owners would). */
    val recommended = LinkedHashSet<Long>()
    /** Requests to join private groups, oldest first: {channel_id, user_id, requested_at} (a test adds them, as users would). */
    val joinRequests = ArrayList<JsonObject>()
    /** The categories of the app's posts: {id, name}. */
    val categories = ArrayList<JsonObject>()
    /** The ids of the public groups the app's owners recommend to everyone. */
    val recommendedGroups = LinkedHashSet<Long>()

    init {
        route("POST", "codes/phone") { issue(phone(it.params)) }
        route("POST", "codes/email") { issue(email(it.params)) }
        route("POST", "login", ::login)
        route("POST", "logout") { r -> r.token?.let { tokens -= it } }
        route("GET", "sync_data") { r -> mapOf("user" to r.token?.let { r.me() }, "newest_version" to newestVersion, "login_methods" to loginMethods) + chatsOf(r.user) }
        route("POST", "devices/push_token") { pushTokenSends++; pushTokens[it.str("device_uid")] = it.str("token") }
        route("POST", "inviter") { it.me().addProperty("inviter_id", it.str("inviter_id").toLong()) }
        // Profile: a user, the groups they are in (paged), reports on them, direct chats
        route("GET", "users/{id}") { userById(it) }
        route("GET", "users/{id}/groups") { r ->
            val id = userById(r)["id"].asLong
            val limit = r.str("limit").toInt()
            memberships.filter { it.first == id && channels[it.second]?.get("type")?.asString == "group" && channels[it.second]?.get("privacy")?.asString != "personal" }
                .drop((r.str("page").toInt() - 1) * limit).take(limit)
                .map { (_, channel) -> mapOf("channel" to channels[channel]!!.deepCopy().apply { addProperty("members_count", memberships.count { it.second == channel }) }) }
        }
        route("POST", "users/{id}/report") { r ->
            val reporter = r.me()
            reports += JsonObject().apply {
                addProperty("id", reports.size + 1L)
                addProperty("user_id", userById(r)["id"].asLong)
                addProperty("reason", r.str("reason"))
                addProperty("updated_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
                add("reporter", reporter)
            }
        }
        route("POST", "directs") { r ->
            val me = r.me()["id"].asLong
            val other = users[r.str("user_id").toLong()] ?: throw ApiError(404, "User not found")
            val ids = setOf(me, other["id"].asLong)
            val id = channels.values.firstOrNull { it["type"]?.asString == "direct" && it["user_ids"].asJsonArray.map { u -> u.asLong }.toSet() == ids }?.get("id")?.asLong
                ?: ((channels.keys.maxOrNull() ?: 0) + 1).also { id ->
                    channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "direct"); add("user_ids", gson.toJsonTree(ids)) }
                    ids.forEach { memberships += it to id }
                }
            mapOf("id" to id, "type" to "direct", "user" to other)
        }

        // App administration: the app's users, paged and filtered by name, for the app's owner and
        // admins; only the owner makes a user an admin or a member again (a test sets the owner
        // through users[id].addProperty("app_role", "owner")).
        route("GET", "app/users") { r ->
            if (r.me()["app_role"]?.asString !in setOf("owner", "admin")) throw ApiError(403, "Only the app's owner and admins may do this")
            val query = r.params["query"]?.asString.orEmpty().trim().lowercase()
            val limit = r.str("limit").toInt()
            users.values.filter { it["full_name"].asString.lowercase().contains(query) }.drop((r.str("page").toInt() - 1) * limit).take(limit)
        }
        val setAppRole = { r: Req, role: String ->
            if (r.me()["app_role"]?.asString != "owner") throw ApiError(403, "Only the app's owner may do this")
            val user = users[r.path.getValue("id").toLong()] ?: throw ApiError(404, "No such user")
            if (user["app_role"]?.asString == "owner") throw ApiError(422, "The owner's role can't change")
            user.addProperty("app_role", role)
        }
        route("POST", "app/admins/{id}") { setAppRole(it, "admin") }
        route("DELETE", "app/admins/{id}") { setAppRole(it, "no_role") }
        // App administration, for the app's owner and admins: block and verify users, the mandatory
        // group, reported users and groups, article authors, unregistered users and app contacts.
        val staff = { r: Req -> r.me().also { if (it["app_role"]?.asString !in setOf("owner", "admin")) throw ApiError(403, "Only the app's owner and admins may do this") } }
        fun <T> List<T>.page(r: Req) = r.str("limit").toInt().let { drop((r.str("page").toInt() - 1) * it).take(it) }
        fun appUser(r: Req) = staff(r).let { userById(r) }
        route("POST", "app/users/{id}/verify") { appUser(it).addProperty("verified", true) }
        route("DELETE", "app/users/{id}/verify") { appUser(it).addProperty("verified", false) }
        route("POST", "app/users/{id}/block") { r ->
            if (appUser(r)["app_role"]?.asString == "owner") throw ApiError(422, "The owner can't be blocked")
            userById(r).addProperty("status", "blocked")
        }
        route("DELETE", "app/users/{id}/block") { appUser(it).addProperty("status", "active") }
        route("GET", "app/users/blocked") { r -> staff(r); users.values.filter { it["status"]?.asString == "blocked" }.page(r) }
        route("POST", "groups") { r ->
            val me = r.me()["id"].asLong
            val privacy = r.params["privacy"]?.asString ?: "public"
            // The mandatory group, one at most, holds every user.
            val everyone = privacy == "mandatory"
            if (everyone && staff(r).let { channels.values.any { it["privacy"]?.asString == "mandatory" } }) throw ApiError(422, "There is a mandatory group already")
            val id = (channels.keys.maxOrNull() ?: 0) + 1
            channels[id] = JsonObject().apply {
                addProperty("id", id); addProperty("type", "group"); addProperty("privacy", privacy); addProperty("owner_id", me)
                addProperty("name", r.params["name"]?.asString ?: if (everyone) "Everyone" else "")
            }
            (if (everyone) users.keys.toList() else listOf(me)).forEach { memberships += it to id }
            mapOf("channel" to channels[id]!!.deepCopy().apply { addProperty("members_count", memberships.count { it.second == id }) })
        }
        route("DELETE", "groups/{id}") { r ->
            val id = r.path.getValue("id").toLong()
            val group = channels[id]?.takeIf { it["type"]?.asString == "group" } ?: throw ApiError(404, "No such group")
            if (group["privacy"]?.asString == "mandatory") staff(r)
            else if (group["owner_id"]?.asLong != r.me()["id"].asLong) throw ApiError(403, "Only the group's owner may delete it")
            channels -= id
            memberships.removeAll { it.second == id }
        }
        // Reports on users carry user_id, reports on groups group_id.
        fun reported(key: String) = reports.filter { it.has(key) }.groupBy { it[key].asLong }.entries.sortedByDescending { it.value.size }
        fun reportedItems(key: String, title: (Long) -> Pair<String, String?>) = reported(key).map { (id, list) ->
            title(id).let { (name, thumb) -> mapOf("id" to id, "title" to name, "avatar_thumb" to thumb, "reports" to list) }
        }
        route("GET", "app/reported_users") { r -> staff(r); reportedItems("user_id") { id -> users[id]!!.let { it["full_name"].asString to it["avatar_thumb"]?.asString } } }
        route("GET", "app/reported_groups") { r -> staff(r); reportedItems("group_id") { id -> (channels[id]?.get("name")?.asString ?: "") to null } }
        // The owner's and admins' counts of reported users and groups come with their data sync.
        val syncIndex = routes.indexOfFirst { it.first == "GET" && it.second == listOf("sync_data") }
        val sync = routes[syncIndex].third
        routes[syncIndex] = Triple("GET", listOf("sync_data")) { r ->
            r.user?.takeIf { it["app_role"]?.asString in setOf("owner", "admin") }?.apply {
                addProperty("reported_users_count", reported("user_id").size)
                addProperty("reported_groups_count", reported("group_id").size)
            }
            sync(r)
        }
        // Article authors: the unregistered users made for them and the users marked "article_author".
        route("GET", "app/article_authors") { r -> staff(r); users.values.filter { u -> listOf("article_author", "unregistered").any { u[it]?.asBoolean == true } }.page(r) }
        route("GET", "app/unregistered_users") { r ->
            staff(r)
            val query = r.params["query"]?.asString?.trim()?.lowercase()
            users.values.filter { u -> u["unregistered"]?.asBoolean == true && (query == null || listOf("full_name", "description").any { u[it]?.asString?.lowercase()?.contains(query) == true }) }.page(r)
        }
        val setUnregistered = { r: Req, user: JsonObject ->
            user.addProperty("full_name", r.str("full_name").trim())
            listOf("description", "contact_phone").forEach { user.addProperty(it, r.params[it]?.asString) }
            user
        }
        route("POST", "app/unregistered_users") { r ->
            staff(r)
            val id = users.size + 1L
            users[id] = setUnregistered(r, JsonObject().apply { addProperty("id", id); addProperty("unregistered", true) })
            users[id]
        }
        route("PUT", "app/unregistered_users/{id}") { r ->
            val user = appUser(r).takeIf { it["unregistered"]?.asBoolean == true } ?: throw ApiError(422, "Only an unregistered user can be edited")
            setUnregistered(r, user)
        }
        route("GET", "app/contacts") { r -> staff(r); users.values.filter { it["app_contact"]?.asBoolean == true }.map { it["id"] } }
        route("POST", "app/contacts/{id}") { appUser(it).addProperty("app_contact", true) }
        route("DELETE", "app/contacts/{id}") { appUser(it).addProperty("app_contact", false) }

        // Settings: the app's contact and jobs users (ids 1 and 2, as the app's resources name
        // them), the user's devices (viewing them clears the new-devices count), merchant accounts,
        // and the platform's other apps.
        listOf("Support", "Careers").forEach { name -> (users.size + 1L).let { id -> users[id] = JsonObject().apply { addProperty("id", id); addProperty("full_name", name) } } }
        route("GET", "devices") { devices[it.me()["id"].asLong].orEmpty() }
        route("POST", "devices/seen") { it.me().apply { addProperty("new_devices_count", 0) } }
        route("GET", "merchant_accounts") { it.me()["merchant_accounts"] ?: JsonArray() }
        route("GET", "apps/{id}/similar") { r -> apps.values.filter { it["id"].asString != r.path["id"] } }
        // Posts: the Posts tab (newest first, paged), their articles, reactions, saves, views and comments chats
        fun postOf(r: Req, p: JsonObject?) = p?.deepCopy()?.apply {
            val id = p["id"].asLong
            listOf("like" to "likes_count", "dislike" to "dislikes_count", "viewed" to "views_count")
                .forEach { (kind, count) -> addProperty(count, postMarks.count { it.first == kind && it.third == id }) }
            r.user?.get("id")?.asLong?.let { me -> listOf("like" to "liked", "dislike" to "disliked", "viewed" to "viewed")
                .forEach { (kind, flag) -> addProperty(flag, Triple(kind, me, id) in postMarks) } }
        } ?: throw ApiError(404, "No such post")
        route("GET", "posts") { r ->
            val limit = r.str("limit").toInt()
            posts.reversed().drop((r.str("page").toInt() - 1) * limit).take(limit).map { postOf(r, it) }
        }
        route("GET", "posts/serial/{serial}") { r -> postOf(r, posts.firstOrNull { it["serial"].asString == r.path["serial"] }) }
        route("GET", "articles/{id}") { articles[it.path.getValue("id").toLong()] ?: throw ApiError(404, "No such article") }
        val post = { r: Req -> posts.firstOrNull { it["id"].asString == r.path["id"] } ?: throw ApiError(404, "No such post") }
        val mark = { r: Req, kind: String, on: Boolean ->
            val key = Triple(kind, r.me()["id"].asLong, post(r)["id"].asLong)
            if (on) postMarks += key else postMarks -= key
        }
        listOf("like", "dislike").forEach { kind ->
            route("POST", "messages/{id}/$kind") { mark(it, kind, true) }
            route("DELETE", "messages/{id}/$kind") { mark(it, kind, false) }
        }
        route("POST", "messages/{id}/bookmark") { mark(it, "bookmark", true) }
        route("POST", "messages/{id}/viewed") { mark(it, "viewed", true) }
        route("GET", "messages/{id}/comments_channel") { r ->
            val p = post(r)
            channels[p["comments_channel_id"]?.asLong ?: ((channels.keys.maxOrNull() ?: 0) + 1).also { id ->
                channels[id] = JsonObject().apply { addProperty("id", id); addProperty("type", "group"); addProperty("name", p["title"].asString) }
                p.addProperty("comments_channel_id", id)
            }]
        }


        // Chat list item menu: mute, pin and leave change the session user's membership of a chat
        val setFlag = { r: Req, name: String, on: Boolean -> membershipOf(r).addProperty(name, on) }
        route("POST", "channels/{id}/mute") { setFlag(it, "muted", true) }
        route("DELETE", "channels/{id}/mute") { setFlag(it, "muted", false) }
        route("POST", "channels/{id}/pin") { setFlag(it, "pinned", true) }
        route("DELETE", "channels/{id}/pin") { setFlag(it, "pinned", false) }
        route("DELETE", "channels/{id}/membership") { r -> membershipOf(r); memberships -= r.me()["id"].asLong to r.path.getValue("id").toLong() }
        // Chat messages, a page at a time, and sending a text message
        route("GET", "channels/{id}/messages") { r ->
            val list = messagesOf(r)
            val limit = r.str("limit").toInt()
            r.params["after"]?.let { after -> list.filter { it["serial"].asLong > after.asLong }.take(limit) }
                ?: list.filter { m -> r.params["before"]?.let { m["serial"].asLong < it.asLong } ?: true }.takeLast(limit)
        }
        route("POST", "channels/{id}/messages") { r ->
            addMessage(r.path.getValue("id").toLong(), JsonObject().apply { addProperty("text", r.str("text")); add("user", r.me()) }.also { messagesOf(r) })
        }
        http.createContext("/files/") { ex ->
            val bytes = synchronized(this) { files[ex.requestURI.path.removePrefix("/files/")] }
            ex.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> bytes?.let { out.write(it) } }
        }
        // Explore and find people, invite friends: everyone but the session user; phone numbers
        // compared by their digits.
        val others = { r: Req -> users.values.filter { it["id"].asLong != r.user?.get("id")?.asLong } }
        val paged = { r: Req, list: List<JsonObject> -> r.str("limit").toInt().let { list.drop((r.str("page").toInt() - 1) * it).take(it) } }
        val digits = { phone: String? -> phone.orEmpty().filter { it.isDigit() } }
        route("GET", "explore/users/counts") { r ->
            val me = r.user?.get("id")?.asLong ?: 0
            mapOf("defined" to others(r).count { it["id"].asLong in recommended }, "new" to others(r).count { it["id"].asLong > me })
        }
        route("GET", "explore/users/recommended") { r -> others(r).filter { it["id"].asLong in recommended } }
        route("GET", "explore/users/new") { r -> paged(r, others(r).reversed()) }
        route("GET", "explore/users/search") { r ->
            val query = r.str("query").trim().lowercase()
            paged(r, others(r).filter { it["full_name"].asString.lowercase().contains(query) })
        }
        route("POST", "contacts/match") { r ->
            val phones = r.params["phones"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { digits(it.asString) }?.filter { it.isNotEmpty() }?.toSet()
                ?: throw ApiError(422, "Missing phones")
            others(r).filter { digits(it["contact_phone"]?.takeIf { p -> p.isJsonPrimitive }?.asString) in phones }
        }
        // Search messages, group info and management. A group's owner is its owner_id, an admin has
        // "role": "admin" in the membership fields, a banned member "ban_type": "banned" there (with
        // banned_at, unban_at, none for ever, and banner_name). Only the owner and admins manage a group.
        fun roleOf(userId: Long?, channelId: Long) = if (userId != null && channels[channelId]?.get("owner_id")?.asLong == userId) "owner"
            else membershipData[userId to channelId]?.get("role")?.asString ?: "no_role"
        val group = { r: Req -> r.path.getValue("id").toLong().also { if (channels[it]?.get("type")?.asString != "group") throw ApiError(404, "No such group") } }
        val manager = { r: Req -> group(r).also { if (roleOf(r.me()["id"].asLong, it) == "no_role") throw ApiError(403, "Only the group's owner and admins may do this") } }
        fun member(userId: Long, channelId: Long) = JsonObject().apply {
            addProperty("id", userId); add("user", users[userId]); addProperty("role", roleOf(userId, channelId))
            membershipData[userId to channelId]?.entrySet()?.filter { it.key in setOf("ban_type", "banned_at", "unban_at", "banner_name") }?.forEach { add(it.key, it.value) }
        }
        val target = { r: Req, id: Long -> r.path.getValue("user_id").toLong().also { if (it to id !in memberships) throw ApiError(404, "Not a member of this group") } }
        route("GET", "channels/{id}/messages/search") { r ->
            val query = r.params["query"]?.asString?.lowercase()
            val filters = r.params["filters"]?.let { if (it.isJsonArray) it.asJsonArray.map { f -> f.asString } else listOf(it.asString) }
            messagesOf(r).filter { m ->
                m["type"].asString == "content" && (query == null || m["text"]?.asString?.lowercase()?.contains(query) == true) &&
                    (filters == null || m["attachments"]?.asJsonArray?.any { it.asJsonObject["type"]?.asString in filters } == true)
            }.let { if (r.params["sort_by"]?.asString == "likes_count") it.sortedByDescending { m -> m["likes_count"]?.asInt ?: 0 } else it.reversed() }.page(r)
        }
        route("GET", "channels/{id}/members") { r ->
            val id = group(r)
            val query = r.params["query"]?.asString.orEmpty().trim().lowercase()
            memberships.filter { it.second == id && users[it.first]?.get("full_name")?.asString.orEmpty().lowercase().contains(query) }
                .map { member(it.first, id) }.sortedBy { listOf("owner", "admin").indexOf(it["role"].asString).let { i -> if (i < 0) 2 else i } }.page(r)
        }
        val setRole = { r: Req, role: String ->
            val id = manager(r)
            val user = target(r, id)
            if (roleOf(user, id) == "owner") throw ApiError(422, "The owner's role can't change")
            membership(user, id).addProperty("role", role)
            member(user, id)
        }
        route("POST", "channels/{id}/admins/{user_id}") { setRole(it, "admin") }
        route("DELETE", "channels/{id}/admins/{user_id}") { setRole(it, "no_role") }
        route("GET", "channels/{id}/join_requests") { r ->
            val id = manager(r)
            joinRequests.filter { it["channel_id"].asLong == id }.map { mapOf("user" to users[it["user_id"].asLong], "requested_at" to it["requested_at"]) }
        }
        val answer = { r: Req, accepted: Boolean ->
            val id = manager(r)
            val user = r.path.getValue("user_id").toLong()
            if (!joinRequests.removeIf { it["channel_id"].asLong == id && it["user_id"].asLong == user }) throw ApiError(404, "No such request")
            if (accepted && user to id !in memberships) memberships += user to id
        }
        route("POST", "channels/{id}/join_requests/{user_id}") { answer(it, true) }
        route("DELETE", "channels/{id}/join_requests/{user_id}") { answer(it, false) }
        route("GET", "channels/{id}/banned_members") { r ->
            val id = manager(r)
            memberships.filter { it.second == id && membershipData[it]?.get("ban_type")?.asString == "banned" }.map { member(it.first, id) }.page(r)
        }
        route("DELETE", "channels/{id}/banned_members/{user_id}") { r ->
            val id = manager(r)
            membership(target(r, id), id).apply { listOf("ban_type", "banned_at", "unban_at", "banner_name").forEach { remove(it) } }
        }
        fun groupReports(id: Long) = reports.filter { rep -> rep["user_id"]?.asLong?.let { it to id in memberships } == true }
        route("GET", "channels/{id}/reports") { r -> groupReports(manager(r)) }
        // A member's role comes with the data sync, and the owner's and admins' counts of requests and reported members.
        val syncAt = routes.indexOfFirst { it.first == "GET" && it.second == listOf("sync_data") }
        val synced = routes[syncAt].third
        routes[syncAt] = Triple("GET", listOf("sync_data")) { r ->
            synced(r).also { out ->
                ((out as Map<*, *>)["memberships"] as? List<*>)?.filterIsInstance<JsonObject>()?.forEach { m ->
                    val id = m["channel_id"].asLong
                    m.addProperty("role", roleOf(r.user?.get("id")?.asLong, id))
                    if (m["role"].asString != "no_role") {
                        m.addProperty("requests_count", joinRequests.count { it["channel_id"].asLong == id })
                        m.addProperty("spammers_count", groupReports(id).map { it["user_id"].asLong }.distinct().size)
                    }
                }
            }
        }
        // App administration: the categories of posts (a test sets them, as the owners would); explore and find groups
        route("GET", "app/categories") { r -> staff(r); categories }
        val publicGroups = { channels.values.filter { it["type"]?.asString == "group" && it["privacy"]?.asString == "public" }
            .map { c -> c.deepCopy().apply { addProperty("members_count", memberships.count { it.second == c["id"].asLong }) } } }
        val joinedAt = { r: Req -> memberships.firstOrNull { it.first == r.user?.get("id")?.asLong }?.second ?: 0 } // the personal chat made at sign-up
        route("GET", "explore/groups/counts") { r ->
            publicGroups().let { all -> mapOf("recommended" to all.count { it["id"].asLong in recommendedGroups }, "new" to all.count { it["id"].asLong > joinedAt(r) }, "popular" to all.size) }
        }
        route("GET", "explore/groups/{kind}") { r ->
            val all = publicGroups()
            paged(r, when (r.path["kind"]) {
                "recommended" -> all.filter { it["id"].asLong in recommendedGroups }
                "new" -> all.reversed()
                "popular" -> all.sortedByDescending { it["members_count"].asInt }
                "search" -> r.str("query").trim().lowercase().let { q -> all.filter { it["name"].asString.lowercase().contains(q) } }
                else -> throw ApiError(404, "No such list")
            })
        }
        // Share a group or forward a post: one message carrying it (a group, or the post as an article) in each chat named
        route("POST", "messages/share") { r ->
            val me = r.me()
            val ids = r.params["channel_ids"]?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asLong } ?: throw ApiError(422, "Missing channel_ids")
            if (ids.any { (me["id"].asLong to it) !in memberships }) throw ApiError(403, "Not a member of every chat")
            val groupId = r.params["group_id"]?.asLong
            val attachment = if (groupId != null) JsonObject().apply {
                addProperty("type", "group")
                add("group", channels[groupId]?.deepCopy()?.apply { addProperty("members_count", memberships.count { it.second == groupId }) } ?: throw ApiError(404, "No such group"))
            } else posts.firstOrNull { it["id"].asLong == r.params["post_id"]?.asLong }?.let { p -> JsonObject().apply {
                addProperty("type", "article")
                addProperty("url", "${url}posts/${p["id"]}")
                add("image_url", p["image_url"])
            } } ?: throw ApiError(404, "No such post")
            ids.forEach { addMessage(it, JsonObject().apply { add("user", me); add("attachments", JsonArray().apply { add(attachment.deepCopy()) }) }) }
        }
        // Attach and send media, edit my profile and picture: uploads stored under a name not taken yet
        // and served at files/{name}; messages with uploaded media; web image search;
        // the session user's name and picture.
        val held = { url: String? -> url?.takeIf { it.startsWith(this.url + "files/") && it.removePrefix(this.url + "files/") in files } }
        route("PUT", "uploads/{name}") { r ->
            r.me()
            val name = r.path.getValue("name").takeIf { it.matches(Regex("[A-Za-z0-9._-]+")) } ?: throw ApiError(422, "Invalid name")
            if (name in files) throw ApiError(409, "The name is taken")
            if (r.bytes.isEmpty()) throw ApiError(422, "Empty file")
            files[name] = r.bytes
            mapOf("url" to "${url}files/$name")
        }
        route("POST", "channels/{id}/media_messages") { r ->
            val list = r.params["attachments"]?.takeIf { it.isJsonArray }?.asJsonArray?.takeIf { it.size() > 0 } ?: throw ApiError(422, "Missing attachments")
            val attachments = JsonArray()
            list.map { it.asJsonObject }.forEach { a ->
                attachments.add(JsonObject().apply {
                    when (val type = a["type"]?.asString) {
                        "image", "video" -> {
                            addProperty("type", type)
                            addProperty("media_url", held(a["media_url"]?.asString) ?: throw ApiError(422, "The media is not uploaded"))
                            addProperty("thumb_url", held(a["thumb_url"]?.asString) ?: throw ApiError(422, "The media is not uploaded"))
                            listOf("width", "height").forEach { addProperty(it, a[it]?.asFloat ?: 0f) }
                        }
                        "contact" -> listOf("type", "name", "phone").forEach { addProperty(it, a[it]?.asString) }
                        else -> throw ApiError(422, "Unknown attachment $type")
                    }
                })
            }
            addMessage(r.path.getValue("id").toLong(), JsonObject().apply {
                r.params["text"]?.asString?.trim()?.takeIf { it.isNotEmpty() }?.let { addProperty("text", it) }
                add("attachments", attachments); add("user", r.me())
            }.also { messagesOf(r) })
        }
        route("GET", "images/search") { r ->
            val words = r.str("query").lowercase().split(Regex("\\s+"))
            webImages.filter { image -> words.all { image["title"].asString.lowercase().contains(it) } }
        }
        route("PUT", "profile") { r ->
            val me = r.me()
            r.params["full_name"]?.let { me.addProperty("full_name", r.str("full_name").trim()) }
            r.params["avatar"]?.asString?.let { avatar ->
                val picture = if (avatar.isEmpty()) null else held(avatar) ?: throw ApiError(422, "The picture is not uploaded")
                me.addProperty("avatar", picture); me.addProperty("avatar_thumb", picture)
            }
            me
        }
        http.createContext("/") { handle(it) }
    }

    /** Adds an endpoint; a path part in braces, e.g. "users/{id}", matches any value. */
    fun route(method: String, path: String, handler: (Req) -> Any?) { routes += Triple(method, path.split('/'), handler) }

    fun start() = http.start()
    fun stop() = http.stop(0)

    private fun messagesOf(r: Req) = r.path.getValue("id").toLong().let { id ->
        if (channels[id] == null) throw ApiError(404, "No such chat")
        messages.getOrPut(id) { ArrayList() }
    }

    /** Stores a message (content unless it names its type) as the chat's newest, numbering it, and returns it. */
    @Synchronized fun addMessage(channelId: Long, message: JsonObject): JsonObject {
        val list = messages.getOrPut(channelId) { ArrayList() }
        return message.apply {
            addProperty("id", ++lastMessageId)
            addProperty("serial", (list.lastOrNull()?.get("serial")?.asLong ?: 0) + 1)
            addProperty("channel_id", channelId)
            if (!has("type")) addProperty("type", "content")
            if (!has("created_at")) addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            if (get("type").asString == "content" && !has("status")) addProperty("status", "sent")
        }.also { list += it }
    }

    @Synchronized fun lastCode(phoneOrEmail: String) = codes[phoneOrEmail]

    private var lastPostId = 0L

    /** Adds a post, given in the app's form without id, serial and date, and returns it. */
    @Synchronized fun addPost(post: JsonObject) = post.apply {
        // An id is given once, so a removed post's marks stay its own.
        val id = ++lastPostId
        addProperty("id", id)
        addProperty("serial", id)
        addProperty("type", "post")
        addProperty("created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        posts += this
    }

    /** The user who logs in with this phone ("+" code and number) or email. */
    @Synchronized fun user(phoneOrEmail: String) = identities.entries.firstOrNull { it.key.substringAfter(':') == phoneOrEmail }?.let { users[it.value] }

    /** The fields of a user's membership of a chat, made on first use. */
    fun membership(userId: Long, channelId: Long): JsonObject = membershipData.getOrPut(userId to channelId) { JsonObject() }

    private fun membershipOf(r: Req): JsonObject {
        val key = r.me()["id"].asLong to (r.path["id"]?.toLongOrNull() ?: 0)
        if (key !in memberships) throw ApiError(404, "Not a member of this chat")
        return membership(key.first, key.second)
    }

    /**
     * The user's chats for sync_data: each chat (a group with its member count, a direct with the other
     * user), the membership with its unread count (others' messages after read_serial) and the last message.
     */
    private fun chatsOf(user: JsonObject?): Map<String, Any> {
        val me = user?.get("id")?.asLong ?: return emptyMap()
        val ids = memberships.filter { it.first == me }.map { it.second }.filter { it in channels }
        val byChannel = messages
        return mapOf(
            "channels" to ids.map { id ->
                val c = channels.getValue(id)
                if (c["type"]?.asString == "direct") JsonObject().apply {
                    addProperty("id", id); addProperty("type", "direct")
                    add("user", users[c["user_ids"].asJsonArray.map { it.asLong }.firstOrNull { it != me } ?: me])
                } else c.deepCopy().apply { addProperty("members_count", memberships.count { it.second == id }) }
            },
            "memberships" to ids.map { id ->
                membership(me, id).deepCopy().apply {
                    addProperty("channel_id", id)
                    val read = get("read_serial")?.asLong ?: 0
                    addProperty("unread_count", byChannel[id].orEmpty().count { it["serial"].asLong > read && it["user"]?.asJsonObject?.get("id")?.asLong != me })
                }
            },
            "last_messages" to ids.mapNotNull { id -> byChannel[id]?.maxByOrNull { it["serial"].asLong } })
    }

    private fun userById(r: Req) = r.path["id"]?.toLongOrNull()?.let { users[it] } ?: throw ApiError(404, "User not found")

    private fun JsonObject.str(name: String) =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } ?: throw ApiError(422, "Missing $name")

    private fun phone(p: JsonObject) = ("+" + p.str("phone_code").trimStart('+') + p.str("phone_number"))
        .takeIf { it.matches(Regex("\\+\\d{7,16}")) } ?: throw ApiError(422, "Invalid phone number")

    private fun email(p: JsonObject) = p.str("email").trim().lowercase()
        .takeIf { it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) } ?: throw ApiError(422, "Invalid email address")

    private fun issue(to: String) {
        codes[to] = "%04d".format(Random.nextInt(10000))
        println("ApiServer: login code for $to is ${codes[to]}")
    }

    private fun login(r: Req): Any {
        val provider = r.str("provider")
        val key = when (provider) {
            "phone", "email" -> {
                val auth = r.params["auth_by"]?.takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiError(422, "Missing auth_by")
                val to = if (provider == "phone") phone(auth) else email(auth)
                if (codes[to] != auth.str("code")) throw ApiError(401, "Wrong code")
                to
            }
            "google", "facebook" -> r.str("auth_by")
            else -> throw ApiError(422, "Unknown provider $provider")
        }
        val id = identities["$provider:$key"] ?: run {
            val given = r.params["user"]?.takeIf { it.isJsonObject }?.asJsonObject
            if (given == null && r.params["skip_create_user"]?.asBoolean == true)
                throw ApiError(404, "User does not exist", "user_exists" to false)
            val first = given?.get("first_name")?.asString
            val name = listOfNotNull(first, given?.get("last_name")?.asString).joinToString(" ").trim()
            // A Google ID token names its user in its claims.
            val claimed = runCatching { JsonParser.parseString(String(Base64.getUrlDecoder().decode(key.split('.')[1]))).asJsonObject["name"].asString }
            val newId = users.size + 1L
            val user = JsonObject().apply {
                addProperty("id", newId)
                addProperty("full_name", name.ifEmpty { claimed.getOrNull() ?: "" })
                addProperty("first_name", first)
                if (provider == "phone") addProperty("contact_phone", key)
                if (provider == "email") addProperty("email", key)
            }
            users[newId] = user
            identities["$provider:$key"] = newId
            val personal = (channels.keys.maxOrNull() ?: 0) + 1
            channels[personal] = JsonObject().apply { addProperty("id", personal); addProperty("type", "group"); addProperty("name", "My saves"); addProperty("privacy", "personal") }
            memberships += newId to personal
            newId
        }
        codes.remove(key)
        r.params["device"]?.takeIf { it.isJsonObject }?.asJsonObject?.let { addDevice(id, it) }
        val token = UUID.randomUUID().toString()
        tokens[token] = id
        return mapOf("token" to token, "user" to users[id], "device_id" to (r.deviceId ?: UUID.randomUUID().toString()))
    }

    /** A device new to a user who already has one counts as a new device until they view their devices. */
    private fun addDevice(userId: Long, device: JsonObject) {
        val list = devices.getOrPut(userId) { ArrayList() }
        if (list.any { it["uid"]?.asString == device["uid"]?.asString }) return
        if (list.isNotEmpty()) users[userId]!!.addProperty("new_devices_count", (users[userId]!!["new_devices_count"]?.asInt ?: 0) + 1)
        list += device.deepCopy().apply { addProperty("logged_in_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()) }
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val out: Any = try {
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            val raw = ex.requestBody.readBytes()
            val body = raw.toString(Charsets.UTF_8)
            val params = if (type.contains("json") && body.isNotBlank()) JsonParser.parseString(body).asJsonObject else JsonObject()
            listOfNotNull(ex.requestURI.rawQuery, body.takeIf { type.contains("form") }).flatMap { it.split('&') }.filter { it.isNotEmpty() }.forEach {
                val (k, v) = (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }
                // A name given again (e.g. filters=a&filters=b) makes a list.
                params[k]?.let { params.add(k, (if (it.isJsonArray) it.asJsonArray else JsonArray().apply { add(it) }).apply { add(v) }) } ?: params.addProperty(k, v)
            }
            val parts = ex.requestURI.path.trim('/').split('/')
            val vars = HashMap<String, String>()
            val handler = routes.firstOrNull { (method, path) ->
                vars.clear()
                method == ex.requestMethod && path.size == parts.size && path.indices.all { i ->
                    if (path[i].startsWith('{')) { vars[path[i].trim('{', '}')] = parts[i]; true } else path[i] == parts[i]
                }
            }?.third ?: throw ApiError(404, "No endpoint ${ex.requestMethod} ${ex.requestURI.path}")
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            synchronized(this) { handler(Req(params, token, ex.requestHeaders.getFirst("X-Device-Id"), vars, raw)) }
                ?.takeUnless { it is Unit } ?: JsonObject()
        } catch (e: Exception) {
            status = (e as? ApiError)?.status ?: 500
            mapOf<String, Any>("error" to (e.message ?: "$e")) + ((e as? ApiError)?.extra ?: emptyArray())
        }
        val bytes = gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Starts the server on the port given (8080 by default) and prints its URL. */
fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toInt() ?: 8080)
    server.start()
    println(server.url)
}
