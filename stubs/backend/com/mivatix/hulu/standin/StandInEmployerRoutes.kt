// Stand-in: the stand-in backend's employer endpoints: companies, publishing with a plain review rule
// (every new or edited job waits for review), my posted jobs, counts, unpublish, delete, and the
// reviewer's side (POST /stand-in/jds/{id}/review).
package com.mivatix.hulu.standin

private fun parseAddress(c: Call): Address? {
    val a = c.json.optJSONObject("address") ?: return null
    val s = a.optJSONObject("structured")
    return Address(
        a.strOrNull("source"), a.strOrNull("text"), s?.strOrNull("formatted_address"), s?.strOrNull("place_id"),
        c.double("latitude", s), c.double("longitude", s),
    )
}

private fun ownJob(store: StandInStore, c: Call): Job =
    store.jobs[c.params[0]]?.takeIf { it.ownerId == c.requireUser().id } ?: throw ApiError(404, "job not found")

fun MutableList<Route>.employerRoutes(store: StandInStore) {
    api("GET", "/api/v1/companies/me") { c ->
        val user = c.requireUser()
        val current = c.queryInt("current", 1)
        val pageSize = c.queryInt("pageSize", 20).coerceAtMost(100)
        val mine = store.companies.values.filter { it.ownerId == user.id }.sortedBy { it.createdAt }
        obj(
            "list" to arr(mine.drop((current - 1) * pageSize).take(pageSize).map(store::companyJson)),
            "total" to mine.size, "current" to current, "pageSize" to pageSize,
        )
    }
    api("POST", "/api/v1/companies") { c ->
        val user = c.requireUser()
        val existing = c.str("id")?.let { id ->
            store.companies[id]?.takeIf { it.ownerId == user.id } ?: throw ApiError(404, "company not found")
        }
        val fullName = c.str("full_name") ?: throw ApiError(400, "full_name is required")
        val location = c.str("location")
        if (location != null && location !in store.locationIndex) throw ApiError(400, "unknown location $location")
        val at = now()
        val company = existing ?: Company(id = newId("c_"), ownerId = user.id, fullName = fullName, createdAt = at, updatedAt = at)
            .also { store.companies[it.id] = it }
        company.fullName = fullName
        company.shortName = c.str("short_name")
        company.scale = c.str("scale")
        company.contactName = c.str("contact_name")
        company.contactPosition = c.str("contact_position")
        company.contactPhone = c.str("contact_phone")
        company.telegramUsername = c.str("telegram_username")?.removePrefix("@")
        company.logoUrl = c.str("logo_url")
        company.description = c.str("description")
        company.location = location
        company.address = parseAddress(c)
        company.updatedAt = at
        store.companyJson(company)
    }
    api("GET", "/api/v1/jds/my-posted") { c ->
        val user = c.requireUser()
        val statuses = when (val s = c.query["status"]?.trim().orEmpty()) {
            "" -> null
            "published" -> setOf("published")
            "reviewing", "pending" -> setOf("pending")
            "closed" -> setOf("offline", "rejected")
            "rejected", "offline" -> setOf(s)
            else -> throw ApiError(400, "unknown status $s")
        }
        val current = c.queryInt("current", 1)
        val pageSize = c.queryInt("pageSize", 20).coerceAtMost(100)
        val mine = store.jobs.values.filter { it.ownerId == user.id && (statuses == null || it.status in statuses) }
            .sortedWith(compareByDescending<Job> { it.updatedAt }.thenByDescending { it.id })
        val list = mine.drop((current - 1) * pageSize).take(pageSize).map { job ->
            val (contacted, viewed, favorited) = store.counts(job)
            obj(
                "id" to job.id, "title" to job.title, "company_id" to job.companyId,
                "company_name" to store.company(job)?.fullName, "status" to job.status,
                "contacted_count" to contacted, "viewed_count" to viewed, "favorited_count" to favorited,
                "rejection_reason_codes" to arr(job.rejectionReasonCodes),
                "created_at" to job.createdAt.toString(), "updated_at" to job.updatedAt.toString(),
            )
        }
        obj("list" to arr(list), "total" to mine.size, "current" to current, "pageSize" to pageSize)
    }
    api("GET", "/api/v1/jds/my-published/counts") { c ->
        val mine = store.jobs.values.filter { it.ownerId == c.requireUser().id }
        obj(
            "posted_jd_count" to mine.size,
            "pending_review_count" to mine.count { it.status == "pending" },
            "approved_review_count" to mine.count { it.status == "published" },
            "rejected_review_count" to mine.count { it.status == "rejected" },
        )
    }
    api("POST", "/api/v1/jds/publish") { c ->
        val user = c.requireUser()
        val title = c.str("title") ?: throw ApiError(400, "title is required")
        val existing = c.str("id")?.let { id ->
            store.jobs[id]?.takeIf { it.ownerId == user.id } ?: throw ApiError(404, "job not found")
        }
        val company = c.str("company_id")?.let { id ->
            store.companies[id]?.takeIf { it.ownerId == user.id } ?: throw ApiError(404, "company not found")
        } ?: existing?.let { store.company(it) }
            ?: store.companies.values.firstOrNull { it.ownerId == user.id }
            ?: throw ApiError(400, "create a company first")
        val min = c.int("salary_min")
        val max = c.int("salary_max")
        if ((min ?: 0) < 0 || (max ?: 0) < 0) throw ApiError(400, "salary must not be negative")
        if (min != null && max != null && min > max) throw ApiError(400, "salary_min is above salary_max")
        val location = c.str("location")
        if (location != null && location !in store.locationIndex) throw ApiError(400, "unknown location $location")
        val tags = c.strings("job_position_tags").orEmpty()
        tags.firstOrNull { it !in store.categoryIndex }?.let { throw ApiError(400, "unknown job position tag $it") }
        val at = now()
        val job = existing ?: Job(
            id = newId("jd_"), jobNo = store.nextJobNo(), ownerId = user.id, companyId = company.id, title = title,
            createdAt = at, updatedAt = at,
        ).also { store.jobs[it.id] = it }
        job.companyId = company.id
        job.title = title
        job.salaryMin = min
        job.salaryMax = max
        job.salaryTimeUnit = c.str("salary_time_unit")
        job.salarySettlementUnit = c.str("salary_settlement_unit")
        job.employmentType = c.str("employment_type")
        job.location = location
        job.educationLevel = c.str("education_level")
        job.tags = tags
        job.address = parseAddress(c)
        job.requirements = c.str("requirements")
        job.responsibilities = c.str("responsibilities")
        job.benefits = c.str("benefits")
        job.contactName = c.str("contact_name")
        job.contactPhone = c.str("contact_phone")
        job.contactTelegram = c.str("contact_telegram")?.removePrefix("@")
        // The review rule: whatever its state, a new or edited job waits for review.
        job.status = "pending"
        job.rejectionReasonCodes = emptyList()
        job.updatedAt = at
        store.publishedJobJson(job, c.lang)
    }
    api("POST", "/api/v1/jds/{}/unpublish") { c ->
        val job = ownJob(store, c)
        if (job.status != "published" && job.status != "pending") throw ApiError(400, "job is not online")
        job.status = "offline"
        job.updatedAt = now()
        store.publishedJobJson(job, c.lang)
    }
    api("DELETE", "/api/v1/jds/{}") { c ->
        val job = ownJob(store, c)
        store.jobs.remove(job.id)
        obj("id" to job.id, "deleted" to true)
    }
    // The reviewer's side, for tests and the start command: {approved, reason_codes?, reviewer?}.
    api("POST", "/stand-in/jds/{}/review", Auth.NONE) { c ->
        if (!c.json.has("approved")) throw ApiError(400, "approved is required")
        val job = store.review(
            c.params[0], c.json.optBoolean("approved"), c.strings("reason_codes").orEmpty(), c.str("reviewer") ?: "Reviewer",
        )
        store.publishedJobJson(job, c.lang)
    }
}

/** Keeps only the most specific of nested matches (a district over its city). */
fun <T> mostSpecific(found: List<T>, parentOf: (T) -> T?): List<T> =
    found.filter { candidate -> found.none { other -> other != candidate && generateSequence(parentOf(other), parentOf).any { it == candidate } } }
