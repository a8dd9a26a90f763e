// Stand-in: the in-memory state of the stand-in backend, loaded fresh from stubs/backend/seed.json on
// every start, and the JSON shapes the app's parsers read (core/**). Not the real backend.
package com.mivatix.hulu.standin

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID

/** A text in the app's three languages. */
data class I18n(val zh: String, val en: String, val km: String) {
    fun get(lang: String): String = when (lang) {
        "en_US" -> en
        "km_KH" -> km
        else -> zh
    }.ifBlank { en.ifBlank { zh } }

    fun all(): List<String> = listOf(zh, en, km).filter { it.isNotBlank() }

    fun toJson(): JSONObject = obj("zh_CN" to zh, "en_US" to en, "km_KH" to km)

    /** I18nText: {content, translations}. */
    fun toText(lang: String): JSONObject = obj("content" to get(lang), "translations" to toJson())

    companion object {
        fun of(o: JSONObject?): I18n = I18n(
            o?.optString("zh_CN").orEmpty(), o?.optString("en_US").orEmpty(), o?.optString("km_KH").orEmpty(),
        )
    }
}

class LocationNode(
    val code: String,
    val name: I18n,
    val aliases: List<String>,
    val placeId: String?,
    val parent: LocationNode?,
    val level: Int,
) {
    val children = mutableListOf<LocationNode>()

    fun path(): List<LocationNode> = (parent?.path() ?: emptyList()) + this

    fun covers(code: String?): Boolean = code != null && (this.code == code || children.any { it.covers(code) })
}

/** A job category: a group (level 1), a category (level 2) or a job type (level 3, the tag codes). */
class CategoryNode(
    val id: String,
    val name: I18n,
    val keywords: List<String>,
    val parent: CategoryNode?,
    val level: Int,
    val sortOrder: Int,
) {
    val children = mutableListOf<CategoryNode>()

    fun leaves(): List<String> = if (children.isEmpty()) listOf(id) else children.flatMap { it.leaves() }
}

class DictEntry(val code: String, val name: I18n, val children: List<DictEntry>)

data class Place(
    val id: String,
    val name: I18n,
    val address: I18n,
    val latitude: Double,
    val longitude: Double,
    val location: String?,
    val types: List<String>,
)

data class User(
    val id: String,
    var username: String,
    val identity: String,
    var email: String? = null,
    var phone: String? = null,
    var nickname: String? = null,
    var avatarUrl: String? = null,
    var identities: List<String> = emptyList(),
    var status: String = "active",
    var birthDate: String? = null,
    var city: String? = null,
    var language: String? = null,
    var deviceId: String? = null,
    var deviceType: String? = null,
)

data class Company(
    val id: String,
    val ownerId: String,
    var fullName: String,
    var shortName: String? = null,
    var scale: String? = null,
    var contactName: String? = null,
    var contactPosition: String? = null,
    var contactPhone: String? = null,
    var telegramUsername: String? = null,
    var logoUrl: String? = null,
    var description: String? = null,
    var location: String? = null,
    var address: Address? = null,
    val createdAt: OffsetDateTime,
    var updatedAt: OffsetDateTime,
)

data class Address(
    val source: String?,
    val text: String?,
    val formattedAddress: String?,
    val placeId: String?,
    val latitude: Double?,
    val longitude: Double?,
)

data class Job(
    val id: String,
    val jobNo: String,
    val ownerId: String,
    var companyId: String,
    var title: String,
    var salaryMin: Int? = null,
    var salaryMax: Int? = null,
    var salaryTimeUnit: String? = null,
    var salarySettlementUnit: String? = null,
    var employmentType: String? = "full_time",
    var location: String? = null,
    var address: Address? = null,
    var educationLevel: String? = null,
    var tags: List<String> = emptyList(),
    var description: String? = null,
    var requirements: String? = null,
    var responsibilities: String? = null,
    var benefits: String? = null,
    var contactName: String? = null,
    var contactPhone: String? = null,
    var contactTelegram: String? = null,
    /** pending (under review), published, rejected, offline. */
    var status: String = "pending",
    var rejectionReasonCodes: List<String> = emptyList(),
    var reviewedBy: String? = null,
    var publishedAt: OffsetDateTime? = null,
    val createdAt: OffsetDateTime,
    var updatedAt: OffsetDateTime,
)

data class Message(
    val id: String,
    val userId: String,
    val type: String,
    val title: String,
    val content: String,
    val relatedType: String?,
    val relatedId: String?,
    var isRead: Boolean = false,
    var readAt: OffsetDateTime? = null,
    val createdAt: OffsetDateTime,
    var updatedAt: OffsetDateTime,
)

data class Feedback(
    val id: String,
    val userId: String,
    val category: String,
    val content: String,
    val targetType: String?,
    val targetId: String?,
    val complaintTypeCode: String?,
    val createdAt: OffsetDateTime,
)

data class BehaviorEvent(
    val userId: String,
    val terminalType: String,
    val eventName: String,
    val targetId: String?,
    val params: Map<String, Any?>,
    val at: OffsetDateTime,
)

data class Upload(
    val fileId: String,
    val userId: String,
    val businessType: String,
    val filename: String,
    val filePath: String,
    val maxSize: Long,
    val policy: String,
    var bytes: ByteArray? = null,
    var contentType: String? = null,
)

data class Intention(
    val id: String,
    val userId: String,
    var positions: List<String>,
    var salaryMin: Int?,
    var salaryMax: Int?,
    var location: String?,
)

/** Someone's record of a job: viewed, contacted or favourited, at a time. */
data class Interaction(val jobId: String, val at: OffsetDateTime)

data class AgentMessage(val id: String, val role: String, val text: String, val at: OffsetDateTime)

/** One chat with the job agent: its messages and what it has understood so far. */
class AgentSession(val id: String, val userId: String) {
    val messages = mutableListOf<AgentMessage>()
    var criteria = AgentCriteria()
}

/** What the job agent has understood of what a user looks for. */
data class AgentCriteria(
    val cities: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val minSalary: Int? = null,
)

class AgentTask(
    val id: String,
    val userId: String,
    val sessionId: String,
    val criteria: AgentCriteria,
    val createdAt: Long,
    /** Job id to reason; null while processing. */
    var result: List<Pair<String, String>>? = null,
)

data class RecordedRequest(val method: String, val path: String, val query: Map<String, String>, val userId: String?, val targetLang: String?)

fun now(): OffsetDateTime = OffsetDateTime.now(ZoneOffset.ofHours(7)).truncatedTo(ChronoUnit.SECONDS)

fun newId(prefix: String): String = prefix + UUID.randomUUID().toString().replace("-", "").take(12)

class StandInStore(seedFile: File, val baseUrl: String) {
    val countryCode: String
    val countryName: I18n
    val telegramBot: String
    val appConfig: JSONObject
    val locations = mutableListOf<LocationNode>()
    val locationIndex = linkedMapOf<String, LocationNode>()
    val hotCityCodes: List<String>
    val categories = mutableListOf<CategoryNode>()
    val categoryIndex = linkedMapOf<String, CategoryNode>()
    val hotCategories: List<JSONObject>
    val hotCategoryConfigs: List<JSONObject>
    val dictionaries = linkedMapOf<String, List<DictEntry>>()
    val places = linkedMapOf<String, Place>()

    val users = linkedMapOf<String, User>()
    val sessions = linkedMapOf<String, String>()
    val companies = linkedMapOf<String, Company>()
    val jobs = linkedMapOf<String, Job>()
    val favorites = hashMapOf<String, LinkedHashMap<String, Interaction>>()
    val viewed = hashMapOf<String, LinkedHashMap<String, Interaction>>()
    val contacted = hashMapOf<String, LinkedHashMap<String, Interaction>>()
    val messages = mutableListOf<Message>()
    val feedbacks = mutableListOf<Feedback>()
    val events = mutableListOf<BehaviorEvent>()
    val uploads = linkedMapOf<String, Upload>()
    val intentions = linkedMapOf<String, Intention>()
    val agentSessions = hashMapOf<String, AgentSession>()
    val agentProfiles = hashMapOf<String, AgentCriteria>()
    val agentTasks = linkedMapOf<String, AgentTask>()
    val telegramStarts = hashSetOf<String>()
    val telegramCodes = hashMapOf<String, String>()
    val requests = mutableListOf<RecordedRequest>()
    var agentTaskMillis: Long = 300
    private var jobSeq = 100000

    init {
        val seed = JSONObject(seedFile.readText())
        val country = seed.getJSONObject("country")
        countryCode = country.getString("code")
        countryName = I18n.of(country.optJSONObject("name"))
        telegramBot = seed.getString("telegram_bot")
        appConfig = seed.getJSONObject("app_config")
        seed.optJSONArray("locations").objects().forEach { locations += readLocation(it, null, 1) }
        hotCityCodes = seed.optJSONArray("hot_cities").strings()
        seed.optJSONArray("job_categories").objects().forEach { categories += readCategory(it, null, 1, 0) }
        hotCategories = seed.optJSONArray("hot_categories").objects()
        hotCategoryConfigs = seed.optJSONArray("hot_category_configs").objects()
        seed.optJSONObject("dictionaries")?.let { d ->
            d.keys().forEach { key -> dictionaries[key] = d.optJSONArray(key).objects().map(::readDict) }
        }
        seed.optJSONArray("places").objects().forEach {
            val loc = it.getJSONObject("location")
            val place = Place(
                it.getString("id"), I18n.of(it.optJSONObject("name")), I18n.of(it.optJSONObject("address")),
                loc.getDouble("latitude"), loc.getDouble("longitude"), it.strOrNull("location_code"),
                it.optJSONArray("types").strings(),
            )
            places[place.id] = place
        }
        val start = now()
        val userIds = hashMapOf<String, String>()
        seed.optJSONArray("users").objects().forEach {
            val user = findOrCreateUser("test:" + it.getString("username"), it.getString("username"), "test")
            user.nickname = it.strOrNull("nickname")
            user.phone = it.strOrNull("phone")
            user.language = it.strOrNull("language")
            userIds[user.username] = user.id
        }
        seed.optJSONArray("companies").objects().forEach {
            val created = start.minusDays(it.optLong("age_days", 30))
            val place = it.strOrNull("place")?.let { id -> places[id] }
            val company = Company(
                id = it.getString("id"), ownerId = userIds.getValue(it.getString("owner")),
                fullName = it.getString("full_name"), shortName = it.strOrNull("short_name"), scale = it.strOrNull("scale"),
                contactName = it.strOrNull("contact_name"), contactPosition = it.strOrNull("contact_position"),
                contactPhone = it.strOrNull("contact_phone"), telegramUsername = it.strOrNull("telegram_username"),
                description = it.strOrNull("description"), location = it.strOrNull("location") ?: place?.location,
                address = place?.let { p -> placeAddress(p, "google_maps") }, createdAt = created, updatedAt = created,
            )
            companies[company.id] = company
        }
        seed.optJSONArray("jobs").objects().forEach {
            val company = companies.getValue(it.getString("company"))
            val at = start.minusHours(it.optLong("age_hours", 24))
            val status = it.optString("status", "published")
            val place = it.strOrNull("place")?.let { id -> places[id] }
            val job = Job(
                id = it.getString("id"), jobNo = nextJobNo(), ownerId = company.ownerId, companyId = company.id,
                title = it.getString("title"), salaryMin = it.optInt("salary_min").takeIf { _ -> it.has("salary_min") },
                salaryMax = it.optInt("salary_max").takeIf { _ -> it.has("salary_max") },
                salaryTimeUnit = it.strOrNull("salary_time_unit"), salarySettlementUnit = it.strOrNull("salary_settlement_unit"),
                location = it.strOrNull("location") ?: place?.location,
                address = place?.let { p -> placeAddress(p, "google_maps") },
                educationLevel = it.strOrNull("education_level"), tags = it.optJSONArray("tags").strings(),
                description = it.strOrNull("description"), requirements = it.strOrNull("requirements"),
                responsibilities = it.strOrNull("responsibilities"), benefits = it.strOrNull("benefits"),
                contactName = it.strOrNull("contact_name") ?: company.contactName,
                contactPhone = it.strOrNull("contact_phone") ?: company.contactPhone,
                contactTelegram = it.strOrNull("contact_telegram") ?: company.telegramUsername,
                status = status, rejectionReasonCodes = it.optJSONArray("rejection_reason_codes").strings(),
                reviewedBy = it.strOrNull("reviewed_by"),
                publishedAt = if (status == "published" || status == "offline") at else null,
                createdAt = at, updatedAt = at,
            )
            jobs[job.id] = job
        }
        seed.optJSONArray("review_messages").objects().forEach {
            val job = jobs.getValue(it.getString("job"))
            val message = reviewMessage(job, it.getBoolean("approved"), now().minusHours(it.optLong("age_hours", 1)))
            if (it.optBoolean("read")) {
                message.isRead = true
                message.readAt = message.createdAt
            }
        }
    }

    private fun readLocation(o: JSONObject, parent: LocationNode?, level: Int): LocationNode {
        val node = LocationNode(
            o.getString("code"), I18n.of(o.optJSONObject("name")), o.optJSONArray("aliases").strings(),
            o.strOrNull("place_id"), parent, level,
        )
        locationIndex[node.code] = node
        o.optJSONArray("children").objects().forEach { node.children += readLocation(it, node, level + 1) }
        return node
    }

    private fun readCategory(o: JSONObject, parent: CategoryNode?, level: Int, sort: Int): CategoryNode {
        val node = CategoryNode(
            o.getString("id"), I18n.of(o.optJSONObject("name")), o.optJSONArray("keywords").strings(), parent, level, sort,
        )
        categoryIndex[node.id] = node
        o.optJSONArray("children").objects().forEachIndexed { i, child -> node.children += readCategory(child, node, level + 1, i + 1) }
        return node
    }

    private fun readDict(o: JSONObject): DictEntry =
        DictEntry(o.getString("code"), I18n.of(o.optJSONObject("name")), o.optJSONArray("children").objects().map(::readDict))

    fun nextJobNo(): String = "J" + (++jobSeq)

    fun placeAddress(place: Place, source: String): Address =
        Address(source, place.address.en, place.address.en, place.id, place.latitude, place.longitude)

    // ---- users and sessions

    fun findOrCreateUser(identity: String, username: String, kind: String): User {
        users.values.firstOrNull { it.identity == identity }?.let { return it }
        val user = User(id = newId("u_"), username = username, identity = identity, nickname = username, identities = listOf(kind))
        users[user.id] = user
        return user
    }

    fun newSession(user: User): String {
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user.id
        return token
    }

    // ---- lookups

    fun dictLabel(key: String, code: String?, lang: String): String? =
        code?.let { c -> dictionaries[key].orEmpty().firstOrNull { it.code == c }?.name?.get(lang) }

    /** The job's tags plus every category above them, for filters given at any level. */
    fun categoryMatches(requested: Collection<String>, tags: List<String>): Boolean {
        val leaves = requested.flatMap { categoryIndex[it]?.leaves() ?: listOf(it) }.toSet()
        return tags.any { it in leaves }
    }

    fun locationMatches(requested: Collection<String>, code: String?): Boolean =
        requested.any { r -> locationIndex[r]?.covers(code) ?: (r == code) }

    fun company(job: Job): Company? = companies[job.companyId]

    fun counts(job: Job): Triple<Int, Int, Int> = Triple(
        contacted.values.count { job.id in it },
        viewed.values.count { job.id in it },
        favorites.values.count { job.id in it },
    )

    // ---- review messages

    fun reviewMessage(job: Job, approved: Boolean, at: OffsetDateTime = now()): Message {
        val lang = users[job.ownerId]?.language ?: "zh_CN"
        val reasons = job.rejectionReasonCodes.map { dictLabel("jd_reject_reason", it, lang) ?: it }
        val title: String
        val content: String
        when (lang) {
            "en_US" -> {
                title = if (approved) "Job approved" else "Job not approved"
                content = if (approved) "Your job \"${job.title}\" passed review and is now online."
                else "Your job \"${job.title}\" did not pass review: ${reasons.joinToString("; ")}. Edit it and submit again."
            }
            "km_KH" -> {
                title = if (approved) "ការងារត្រូវបានអនុម័ត" else "ការងារមិនត្រូវបានអនុម័ត"
                content = if (approved) "ការងារ \"${job.title}\" របស់អ្នកត្រូវបានអនុម័ត ហើយបានបង្ហាញហើយ។"
                else "ការងារ \"${job.title}\" របស់អ្នកមិនត្រូវបានអនុម័ត៖ ${reasons.joinToString("; ")}។ សូមកែ ហើយដាក់ស្នើម្តងទៀត។"
            }
            else -> {
                title = if (approved) "职位审核通过" else "职位审核未通过"
                content = if (approved) "您发布的职位「${job.title}」已通过审核，现已上线。"
                else "您发布的职位「${job.title}」未通过审核：${reasons.joinToString("；")}。请修改后重新提交。"
            }
        }
        val message = Message(
            id = newId("m_"), userId = job.ownerId, type = if (approved) "jd_review_approved" else "jd_review_rejected",
            title = title, content = content, relatedType = "jd", relatedId = job.id, createdAt = at, updatedAt = at,
        )
        messages += message
        return message
    }

    fun review(jobId: String, approved: Boolean, reasonCodes: List<String>, reviewer: String): Job {
        val job = jobs[jobId] ?: throw ApiError(404, "job not found")
        if (job.status != "pending") throw ApiError(400, "job is not waiting for review")
        val at = now()
        if (approved) {
            job.status = "published"
            job.rejectionReasonCodes = emptyList()
            job.publishedAt = at
        } else {
            if (reasonCodes.isEmpty()) throw ApiError(400, "reason_codes are required to reject")
            job.status = "rejected"
            job.rejectionReasonCodes = reasonCodes
        }
        job.reviewedBy = reviewer
        job.updatedAt = at
        reviewMessage(job, approved, at)
        return job
    }

    // ---- JSON shapes read by the app

    fun locationJson(node: LocationNode, lang: String, withChildren: Boolean): JSONObject {
        val o = obj(
            "code" to node.code, "text" to node.name.toText(lang), "parent_code" to node.parent?.code,
            "level" to node.level, "place_id" to node.placeId,
        )
        if (withChildren) o.put("children", arr(node.children.map { locationJson(it, lang, true) }))
        return o
    }

    fun dictItemJson(code: String, name: I18n, lang: String, parent: String?, sort: Int, children: JSONArray): JSONObject = obj(
        "code" to code, "value" to name.en, "text" to name.toText(lang), "parent_id" to parent, "sort_order" to sort,
        "extra" to obj("assets" to JSONArray()), "children" to children,
    )

    fun categoryDictJson(node: CategoryNode, lang: String): JSONObject = dictItemJson(
        node.id, node.name, lang, node.parent?.id, node.sortOrder, arr(node.children.map { categoryDictJson(it, lang) }),
    )

    fun addressJson(address: Address?, location: String?, lang: String): JSONObject? {
        if (address == null) return null
        val path = location?.let { locationIndex[it]?.path() }.orEmpty()
        val structured = obj(
            "name" to address.placeId?.let { places[it]?.name?.get(lang) },
            "formatted_address" to address.formattedAddress,
            "place_id" to address.placeId,
            "latitude" to address.latitude,
            "longitude" to address.longitude,
            "country" to countryName.get(lang),
            "locality" to path.getOrNull(0)?.name?.get(lang),
            "sublocality" to path.getOrNull(1)?.name?.get(lang),
        )
        return obj(
            "text" to address.text, "source" to address.source,
            "structured" to structured, "is_verified" to (address.placeId != null),
        )
    }

    /** The Jd object (JobsApi.2.kt toJdResponse). */
    fun jdJson(job: Job, lang: String): JSONObject {
        val company = company(job)
        return obj(
            "id" to job.id, "job_no" to job.jobNo, "title" to job.title,
            "company_id" to job.companyId, "company_name" to company?.fullName, "company_logo" to company?.logoUrl,
            "salary_min" to job.salaryMin, "salary_max" to job.salaryMax,
            "salary_time_unit" to job.salaryTimeUnit, "salary_settlement_unit" to job.salarySettlementUnit,
            "employment_type" to job.employmentType, "location" to job.location,
            "address" to addressJson(job.address, job.location, lang),
            "education_level" to job.educationLevel, "job_position_tags" to arr(job.tags),
            "description" to job.description, "requirements" to job.requirements,
            "responsibilities" to job.responsibilities, "benefits" to job.benefits,
            "publish_status" to job.status, "published_at" to job.publishedAt?.toString(),
            "contact_name" to job.contactName, "contact_phone" to job.contactPhone, "contact_telegram" to job.contactTelegram,
            "share_info" to obj(
                "share_link" to "$baseUrl/share/jds/${job.id}",
                "share_title" to listOfNotNull(job.title, company?.fullName).joinToString(" - "),
            ),
            "reviewed_by_nickname" to job.reviewedBy,
            "created_at" to job.createdAt.toString(), "updated_at" to job.updatedAt.toString(),
        )
    }

    /** The published-job object (EmployerApi.2.kt toEmployerPublishedJob). */
    fun publishedJobJson(job: Job, lang: String): JSONObject = jdJson(job, lang).apply {
        put("salary_time_unit_label", dictLabel("salary_time_unit", job.salaryTimeUnit, lang) ?: JSONObject.NULL)
        put("salary_settlement_unit_label", dictLabel("salary_settlement_unit", job.salarySettlementUnit, lang) ?: JSONObject.NULL)
    }

    /** Unset strings go out as "", since the app reads this object's strings with optString. */
    fun companyJson(company: Company): JSONObject = obj(
        "id" to company.id, "full_name" to company.fullName, "short_name" to company.shortName.orEmpty(),
        "scale" to company.scale.orEmpty(), "contact_name" to company.contactName.orEmpty(),
        "contact_position" to company.contactPosition.orEmpty(), "contact_phone" to company.contactPhone.orEmpty(),
        "telegram_username" to company.telegramUsername.orEmpty(), "logo_url" to company.logoUrl.orEmpty(),
        "description" to company.description.orEmpty(), "location" to company.location.orEmpty(),
        "address" to company.address?.let {
            obj(
                "source" to it.source, "text" to it.text.orEmpty(),
                "structured" to obj(
                    "formatted_address" to it.formattedAddress.orEmpty(), "place_id" to it.placeId.orEmpty(),
                    "latitude" to it.latitude, "longitude" to it.longitude,
                ),
            )
        },
    )

    fun messageJson(m: Message): JSONObject = obj(
        "id" to m.id, "user_id" to m.userId, "message_type" to m.type, "title" to m.title, "content" to m.content,
        "related_type" to m.relatedType, "related_id" to m.relatedId, "is_read" to m.isRead,
        "read_at" to m.readAt?.toString(), "created_at" to m.createdAt.toString(), "updated_at" to m.updatedAt.toString(),
    )

    fun userJson(u: User): JSONObject = obj(
        "id" to u.id, "username" to u.username, "email" to u.email, "phone" to u.phone, "nickname" to u.nickname,
        "avatar_url" to u.avatarUrl, "identities" to arr(u.identities), "status" to u.status,
        "birth_date" to u.birthDate, "city" to u.city,
    )

    fun intentionJson(i: Intention): JSONObject = obj(
        "id" to i.id, "expected_positions" to arr(i.positions), "expected_salary_min" to i.salaryMin,
        "expected_salary_max" to i.salaryMax, "expected_location" to i.location,
    )
}

/**
 * Cursor paging over items sorted newest first: the cursor names the last item sent ("millis:id"),
 * so a page starts right after it even when items came or went in between.
 */
fun <T> cursorPage(
    items: List<T>,
    time: (T) -> OffsetDateTime,
    id: (T) -> String,
    cursor: String?,
    limit: Int,
): Pair<List<T>, String?> {
    val sorted = items.sortedWith(compareByDescending<T> { time(it).toInstant() }.thenByDescending { id(it) })
    val rest = if (cursor.isNullOrBlank()) sorted else {
        val millis = cursor.substringBefore(':').toLongOrNull() ?: throw ApiError(400, "bad cursor")
        val lastId = cursor.substringAfter(':')
        sorted.filter {
            val t = time(it).toInstant().toEpochMilli()
            t < millis || (t == millis && id(it) < lastId)
        }
    }
    val page = rest.take(limit)
    val next = if (rest.size > limit) page.last().let { "${time(it).toInstant().toEpochMilli()}:${id(it)}" } else null
    return page to next
}
