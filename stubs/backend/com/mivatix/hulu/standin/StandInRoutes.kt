// Stand-in: the stand-in backend's sign-in, catalogue (locations, categories, dictionaries), job
// browsing and account endpoints (messages, feedbacks, files, intentions, events, users/me).
package com.mivatix.hulu.standin

import org.json.JSONObject

fun MutableList<Route>.authRoutes(store: StandInStore) {
    fun signIn(identity: String, username: String, kind: String, email: String? = null): JSONObject {
        val isNew = store.users.values.none { it.identity == identity }
        val user = store.findOrCreateUser(identity, username, kind)
        if (user.email == null) user.email = email
        return obj("token" to store.newSession(user), "user_id" to user.id, "is_new_user" to isNew)
    }

    // The sign-in stand-ins hand out tokens that name the account; an e-mail-like one gives the address.
    fun accountName(token: String, kind: String): String =
        if ('@' in token) token.substringBefore('@') else kind + "_" + token.filter { it.isLetterOrDigit() }.take(16)

    api("POST", "/api/v1/auth/test-login", Auth.NONE) { c ->
        val username = c.str("username") ?: throw ApiError(400, "username is required")
        signIn("test:$username", username, "test")
    }
    api("POST", "/api/v1/auth/google", Auth.NONE) { c ->
        val token = c.str("id_token") ?: throw ApiError(400, "id_token is required")
        // Any non-empty id_token signs in here without being checked, whereas a real Google ID
        // token is a signed JWT that a backend checks against Google's keys; the token string
        // itself names the account, and a token containing '@' is also stored as the e-mail.
        signIn("google:$token", accountName(token, "google"), "google", token.takeIf { '@' in it })
    }
    api("POST", "/api/v1/auth/facebook", Auth.NONE) { c ->
        val token = c.str("access_token") ?: throw ApiError(400, "access_token is required")
        // The access_token is never sent to Facebook for checking: any non-empty string signs in,
        // and the token text itself becomes the account name.
        signIn("facebook:$token", accountName(token, "facebook"), "facebook", token.takeIf { '@' in it })
    }
    api("GET", "/api/v1/auth/telegram/start", Auth.NONE) { _ ->
        val startToken = newId("tg")
        store.telegramStarts += startToken
        obj("start_link" to "https://t.me/${store.telegramBot}?start=$startToken")
    }
    // The Telegram bot's side: the user pressed Start in the bot; the bot hands back a one-time code.
    api("POST", "/stand-in/telegram/confirm", Auth.NONE) { c ->
        val startToken = c.str("start_token") ?: throw ApiError(400, "start_token is required")
        val username = c.str("username")?.removePrefix("@") ?: throw ApiError(400, "username is required")
        if (!store.telegramStarts.remove(startToken)) throw ApiError(400, "unknown or used start_token")
        val code = newId("tgc")
        store.telegramCodes[code] = username
        obj("code" to code)
    }
    api("POST", "/api/v1/auth/telegram/callback", Auth.NONE) { c ->
        val code = c.str("code") ?: throw ApiError(400, "code is required")
        val username = store.telegramCodes.remove(code) ?: throw ApiError(400, "invalid or used code")
        signIn("telegram:$username", username, "telegram")
    }
    api("GET", "/api/v1/users/me") { c -> store.userJson(c.requireUser()) }
    api("PUT", "/api/v1/users/me") { c ->
        val user = c.requireUser()
        if (c.json.has("nickname")) user.nickname = c.str("nickname") ?: throw ApiError(400, "nickname must not be blank")
        if (c.json.has("phone")) {
            val phone = c.str("phone")
            if (phone != null && phone.filter { it.isDigit() }.length !in 8..15) throw ApiError(400, "phone is not valid")
            user.phone = phone
        }
        if (c.json.has("avatar_url")) user.avatarUrl = c.str("avatar_url")
        if (c.json.has("device_id")) user.deviceId = c.str("device_id")
        if (c.json.has("device_type")) user.deviceType = c.str("device_type")
        store.userJson(user)
    }
    api("GET", "/api/v1/app-config", Auth.NONE) { c ->
        val links = store.appConfig.optJSONArray("links").objects().map {
            obj("title" to I18n.of(it.optJSONObject("title")).get(c.lang), "url" to it.optString("url"))
        }
        obj("telegram_group_link" to store.appConfig.optString("telegram_group_link"), "links" to arr(links))
    }
}

fun MutableList<Route>.catalogueRoutes(store: StandInStore) {
    fun depth(nodes: List<LocationNode>): Int = nodes.maxOfOrNull { 1 + depth(it.children) } ?: 0

    api("GET", "/api/v1/locations", Auth.OPTIONAL) { c ->
        obj(
            "country_code" to store.countryCode, "country_name" to store.countryName.get(c.lang),
            "max_depth" to depth(store.locations), "items" to arr(store.locations.map { store.locationJson(it, c.lang, true) }),
        )
    }
    api("GET", "/api/v1/locations/hot", Auth.OPTIONAL) { c ->
        obj(
            "country_code" to store.countryCode, "country_name" to store.countryName.get(c.lang),
            "items" to arr(store.hotCityCodes.mapNotNull { store.locationIndex[it] }.map { store.locationJson(it, c.lang, false) }),
        )
    }
    api("GET", "/api/v1/job-position-categories", Auth.OPTIONAL) { c ->
        val groups = store.categories.map { group ->
            obj(
                "id" to group.id, "group_name" to group.name.toJson(), "sort_order" to group.sortOrder,
                "children" to arr(group.children.map { node ->
                    obj(
                        "id" to node.id, "name" to node.name.toJson(), "sort_order" to node.sortOrder,
                        "children" to arr(node.children.map { store.categoryDictJson(it, c.lang) }),
                    )
                }),
            )
        }
        obj("max_depth" to 3, "items" to arr(groups))
    }
    api("GET", "/api/v1/job-position-categories/hot", Auth.OPTIONAL) { _ ->
        val items = store.hotCategories.mapIndexed { i, hot ->
            val group = store.categoryIndex[hot.optString("parent_group_id")]
            obj(
                "id" to hot.getString("id"), "name" to (hot.optJSONObject("name") ?: JSONObject()),
                "level" to hot.optInt("level", 3), "sort_order" to i + 1, "parent_group_id" to group?.id,
                "parent_group_name" to group?.name?.toJson(), "collection_ids" to hot.optJSONArray("collection_ids"),
                "image_url" to hot.strOrNull("image_url"), "is_active" to hot.optBoolean("is_active", true),
            )
        }
        obj("items" to arr(items))
    }
    api("GET", "/api/v1/job-position-categories/hot-configs", Auth.OPTIONAL) { _ ->
        val items = store.hotCategoryConfigs.mapIndexed { i, config ->
            val category = store.categoryIndex.getValue(config.getString("category_id"))
            obj(
                "id" to category.id, "category_id" to category.id, "name" to category.name.toJson(),
                "image_url" to config.strOrNull("image_url"), "collection_ids" to arr(category.leaves()),
                "sort_order" to i + 1, "is_active" to config.optBoolean("is_active", true),
            )
        }
        obj("items" to arr(items))
    }
    api("GET", "/api/v1/dictionaries/config", Auth.OPTIONAL) { c ->
        val all = linkedMapOf<String, Pair<Int, List<JSONObject>>>()
        all["job_position"] = 2 to store.categories.flatMap { it.children }.map { store.categoryDictJson(it, c.lang) }
        all["job_location"] = 2 to store.locations.map { dictLocation(store, it, c.lang) }
        store.dictionaries.forEach { (key, entries) ->
            all[key] = 1 to entries.mapIndexed { i, e -> store.dictItemJson(e.code, e.name, c.lang, null, i + 1, arr(emptyList())) }
        }
        val keys = c.query["keys"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
        val chosen = if (keys.isNullOrEmpty()) all else all.filterKeys { it in keys }
        val data = obj("max_depth" to JSONObject().apply { chosen.forEach { (k, v) -> put(k, v.first) } })
        chosen.forEach { (k, v) -> data.put(k, arr(v.second)) }
        data
    }
}

private fun dictLocation(store: StandInStore, node: LocationNode, lang: String): JSONObject = store.dictItemJson(
    node.code, node.name, lang, node.parent?.code, node.parent?.children?.indexOf(node)?.plus(1) ?: (store.locations.indexOf(node) + 1),
    arr(node.children.map { dictLocation(store, it, lang) }),
)

/** Published jobs, and a signed-in owner's own jobs whatever their state. */
fun visibleJob(store: StandInStore, c: Call, id: String): Job {
    val job = store.jobs[id] ?: throw ApiError(404, "job not found")
    if (job.status != "published" && job.ownerId != c.user?.id) throw ApiError(404, "job not found")
    return job
}

fun MutableList<Route>.jobRoutes(store: StandInStore) {
    fun limit(c: Call) = c.queryInt("limit", 20).coerceAtMost(50)
    fun codes(raw: String?) = raw?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()

    fun haystack(job: Job): String {
        val company = store.company(job)
        val categoryNames = job.tags.flatMap { tag ->
            // Not the groups' names: "Sales & Marketing" would make every marketing job a sales job.
            generateSequence(store.categoryIndex[tag]) { it.parent }.filter { it.level > 1 }.flatMap { it.name.all() + it.keywords }.toList()
        }
        val placeNames = job.location?.let { store.locationIndex[it]?.path() }.orEmpty().flatMap { it.name.all() + it.aliases }
        return (listOfNotNull(
            job.title, company?.fullName, company?.shortName, job.description, job.requirements,
            job.responsibilities, job.benefits, job.address?.text,
        ) + categoryNames + placeNames).joinToString("\n").lowercase()
    }

    api("GET", "/api/v1/jds", Auth.OPTIONAL) { c ->
        val keywords = c.query["keyword"]?.lowercase()?.split(Regex("\\s+"))?.filter { it.isNotEmpty() }.orEmpty()
        val locations = codes(c.query["locations"])
        val tags = codes(c.query["job_position_tags"])
        val found = store.jobs.values.filter { job ->
            job.status == "published" &&
                (locations.isEmpty() || store.locationMatches(locations, job.location)) &&
                (tags.isEmpty() || store.categoryMatches(tags, job.tags)) &&
                (keywords.isEmpty() || haystack(job).let { text -> keywords.all { it in text } })
        }
        val (page, next) = cursorPage(found, { it.publishedAt ?: it.createdAt }, { it.id }, c.query["cursor"], limit(c))
        obj("list" to arr(page.map { store.jdJson(it, c.lang) }), "next_cursor" to next)
    }
    api("GET", "/api/v1/jds/{}", Auth.OPTIONAL) { c ->
        val job = visibleJob(store, c, c.params[0])
        c.user?.let { store.viewed.getOrPut(it.id) { linkedMapOf() }[job.id] = Interaction(job.id, now()) }
        store.jdJson(job, c.lang)
    }
    api("POST", "/api/v1/jds/{}/favorite") { c ->
        val job = visibleJob(store, c, c.params[0])
        val records = store.favorites.getOrPut(c.requireUser().id) { linkedMapOf() }
        if (job.id !in records) records[job.id] = Interaction(job.id, now())
        obj("is_favorited" to true)
    }
    api("DELETE", "/api/v1/jds/{}/favorite") { c ->
        store.favorites[c.requireUser().id]?.remove(c.params[0])
        obj("is_favorited" to false)
    }
    api("GET", "/api/v1/jds/{}/favorite-status") { c ->
        val job = store.jobs[c.params[0]] ?: throw ApiError(404, "job not found")
        obj("is_favorited" to (store.favorites[c.requireUser().id]?.containsKey(job.id) == true))
    }
    api("GET", "/api/v1/jds/{}/contact") { c ->
        val job = visibleJob(store, c, c.params[0])
        store.contacted.getOrPut(c.requireUser().id) { linkedMapOf() }[job.id] = Interaction(job.id, now())
        val phones = job.contactPhone?.split('/', ',', ';', '、')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        obj(
            "contact_name" to job.contactName, "contact_phone" to job.contactPhone, "contact_telegram" to job.contactTelegram,
            "contact_phone_operator_items" to arr(phones.map { obj("phone_number" to it) }),
        )
    }
    api("GET", "/api/v1/jds/interactions/counts") { c ->
        val id = c.requireUser().id
        fun count(map: Map<String, Map<String, Interaction>>) = map[id].orEmpty().keys.count { it in store.jobs }
        obj(
            "contacted_count" to count(store.contacted), "viewed_count" to count(store.viewed),
            "favorited_count" to count(store.favorites),
        )
    }
    api("GET", "/api/v1/jds/interactions/{}") { c ->
        val records = when (c.params[0]) {
            "contacted" -> store.contacted
            "viewed" -> store.viewed
            "favorited" -> store.favorites
            else -> throw ApiError(404, "unknown interaction type ${c.params[0]}")
        }[c.requireUser().id].orEmpty().values.filter { it.jobId in store.jobs }
        val (page, next) = cursorPage(records, { it.at }, { it.jobId }, c.query["cursor"], limit(c))
        val list = page.map { obj("job" to store.jdJson(store.jobs.getValue(it.jobId), c.lang), "interaction_at" to it.at.toString()) }
        obj("list" to arr(list), "next_cursor" to next)
    }
}

fun MutableList<Route>.accountRoutes(store: StandInStore) {
    api("GET", "/api/v1/messages") { c ->
        val user = c.requireUser()
        val isRead = when (c.query["is_read"]) {
            null, "" -> null
            "true" -> true
            "false" -> false
            else -> throw ApiError(400, "is_read must be true or false")
        }
        val current = c.queryInt("current", 1)
        val pageSize = c.queryInt("pageSize", 20).coerceAtMost(100)
        val mine = store.messages.filter { it.userId == user.id && (isRead == null || it.isRead == isRead) }
            .sortedWith(compareByDescending<Message> { it.createdAt }.thenByDescending { it.id })
        val page = mine.drop((current - 1) * pageSize).take(pageSize)
        obj("list" to arr(page.map(store::messageJson)), "total" to mine.size, "current" to current, "pageSize" to pageSize)
    }
    api("POST", "/api/v1/messages/read-all") { c ->
        val user = c.requireUser()
        val at = now()
        val unread = store.messages.filter { it.userId == user.id && !it.isRead }
        unread.forEach { it.isRead = true; it.readAt = at; it.updatedAt = at }
        obj("updated_count" to unread.size)
    }
    api("POST", "/api/v1/messages/{}/read") { c ->
        val user = c.requireUser()
        val message = store.messages.firstOrNull { it.id == c.params[0] && it.userId == user.id }
            ?: throw ApiError(404, "message not found")
        if (!message.isRead) {
            val at = now()
            message.isRead = true
            message.readAt = at
            message.updatedAt = at
        }
        store.messageJson(message)
    }
    api("POST", "/api/v1/feedbacks") { c ->
        val user = c.requireUser()
        val category = c.str("category") ?: throw ApiError(400, "category is required")
        val content = c.str("content").orEmpty()
        val feedback = when (category) {
            "general" -> {
                if (content.isEmpty()) throw ApiError(400, "content is required")
                Feedback(newId("f_"), user.id, category, content, null, null, null, now())
            }
            "jd_complaint" -> {
                if (c.str("target_type") != "jd") throw ApiError(400, "target_type must be jd")
                val jobId = c.str("target_id") ?: throw ApiError(400, "target_id is required")
                if (jobId !in store.jobs) throw ApiError(404, "job not found")
                val type = c.str("complaint_type_code") ?: throw ApiError(400, "complaint_type_code is required")
                if (store.dictionaries["jd_complaint_type"].orEmpty().none { it.code == type }) {
                    throw ApiError(400, "unknown complaint_type_code $type")
                }
                Feedback(newId("f_"), user.id, category, content, "jd", jobId, type, now())
            }
            else -> throw ApiError(400, "unknown category $category")
        }
        store.feedbacks += feedback
        obj("id" to feedback.id, "created_at" to feedback.createdAt.toString())
    }
    api("POST", "/api/v1/files/upload-url") { c ->
        val user = c.requireUser()
        val businessType = c.str("business_type") ?: throw ApiError(400, "business_type is required")
        val filename = c.str("filename") ?: throw ApiError(400, "filename is required")
        val maxSize = c.json.optLong("max_size", 10L * 1024 * 1024).takeIf { it > 0 } ?: throw ApiError(400, "max_size must be positive")
        val fileId = newId("")
        val safeName = filename.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val filePath = listOfNotNull(businessType, c.str("custom_prefix"), user.id, fileId, safeName).joinToString("/")
        val upload = Upload(fileId, user.id, businessType, filename, filePath, maxSize, newId("p"))
        store.uploads[fileId] = upload
        obj(
            "file_id" to fileId, "upload_url" to "${store.baseUrl}/stand-in/uploads", "file_path" to filePath,
            "file_url" to "${store.baseUrl}/files/$filePath", "form_data" to obj("key" to filePath, "policy" to upload.policy),
        )
    }
    // The presigned POST: form fields key and policy, then the file.
    raw("POST", "/stand-in/uploads") { c ->
        val parts = parseMultipart(c.headers.getFirst("Content-Type"), c.body)
        val key = parts.firstOrNull { it.name == "key" }?.bytes?.toString(Charsets.UTF_8)
        val policy = parts.firstOrNull { it.name == "policy" }?.bytes?.toString(Charsets.UTF_8)
        val file = parts.firstOrNull { it.name == "file" } ?: throw ApiError(400, "file part missing")
        // An S3 presigned POST carries a signed, base64-encoded policy of conditions that the
        // service checks; here the policy is only a random id that must equal the one handed out
        // for the same key, and max_size is the only condition enforced.
        val upload = store.uploads.values.firstOrNull { it.filePath == key && it.policy == policy }
            ?: throw ApiError(403, "upload not authorised")
        if (file.bytes.size > upload.maxSize) throw ApiError(400, "file larger than ${upload.maxSize} bytes")
        upload.bytes = file.bytes
        upload.contentType = file.contentType ?: "application/octet-stream"
        Reply(204, "text/plain", ByteArray(0))
    }
    raw("GET", "/files/(.+)") { c ->
        val upload = store.uploads.values.firstOrNull { it.filePath == c.params[0] && it.bytes != null }
            ?: throw ApiError(404, "file not found")
        Reply(200, upload.contentType!!, upload.bytes!!)
    }
    fun saveIntention(c: Call, create: Boolean): JSONObject {
        val user = c.requireUser()
        if (create && user.id in store.intentions) throw ApiError(409, "intention already exists")
        val positions = c.strings("expected_positions").orEmpty()
        positions.firstOrNull { it !in store.categoryIndex }?.let { throw ApiError(400, "unknown position $it") }
        val min = c.int("expected_salary_min")
        val max = c.int("expected_salary_max")
        if (min != null && max != null && min > max) throw ApiError(400, "expected_salary_min is above expected_salary_max")
        val location = c.str("expected_location")
        if (location != null && location !in store.locationIndex) throw ApiError(400, "unknown location $location")
        val intention = store.intentions.getOrPut(user.id) { Intention(newId("i_"), user.id, emptyList(), null, null, null) }
        intention.positions = positions
        intention.salaryMin = min
        intention.salaryMax = max
        intention.location = location
        return store.intentionJson(intention)
    }
    api("GET", "/api/v1/job_intentions/me") { c -> store.intentions[c.requireUser().id]?.let(store::intentionJson) }
    api("PUT", "/api/v1/job_intentions/me") { c -> saveIntention(c, create = false) }
    api("POST", "/api/v1/job_intentions/me") { c -> saveIntention(c, create = true) }
    api("POST", "/api/v1/user-behaviors/events") { c ->
        val user = c.requireUser()
        val terminal = c.str("terminal_type")
        if (terminal != "android" && terminal != "app") throw ApiError(422, "terminal_type must be android or app")
        val name = c.str("event_name") ?: throw ApiError(422, "event_name is required")
        val params = c.json.optJSONObject("params")?.let { p -> p.keys().asSequence().associateWith { p.opt(it) } }.orEmpty()
        store.events += BehaviorEvent(user.id, terminal, name, c.str("target_id"), params, now())
        obj("recorded" to true)
    }
}
