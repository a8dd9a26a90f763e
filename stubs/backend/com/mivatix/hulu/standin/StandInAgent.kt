// Stand-in: the stand-in backend's AI job agent (chat -> task -> polling -> recommendations) and the
// employer's quick extract (extract-fields), as plain rules over the text and the stored data: city
// and category names are looked up in the seed's trees, numbers, phones and Telegram names by pattern.
package com.mivatix.hulu.standin

import org.json.JSONObject

/** City codes named in [text], the most specific of nested ones first in tree order. */
fun citiesIn(store: StandInStore, text: String): List<LocationNode> {
    val lower = text.lowercase()
    val found = store.locationIndex.values.filter { node ->
        (node.name.all() + node.aliases).any { name -> name.length >= 2 && name.lowercase() in lower }
    }
    return mostSpecific(found) { it.parent }
}

/** Job categories named in [text] by name or keyword, the most specific of nested ones. */
fun categoriesIn(store: StandInStore, text: String): List<CategoryNode> {
    val lower = text.lowercase()
    val found = store.categoryIndex.values.filter { node ->
        node.level > 1 && (node.name.all() + node.keywords).any { name -> name.length >= 2 && name.lowercase() in lower }
    }
    return mostSpecific(found) { it.parent }
}

private val moneyPattern = Regex("(?:\\$|usd|美金|美元)\\s*(\\d{2,5})|(\\d{2,5})\\s*(?:\\$|usd|美金|美元|刀)", RegexOption.IGNORE_CASE)

private fun agentText(lang: String, zh: String, en: String, km: String) = when (lang) {
    "en_US" -> en
    "km_KH" -> km
    else -> zh
}

fun MutableList<Route>.agentRoutes(store: StandInStore) {
    fun names(criteria: AgentCriteria, lang: String): Pair<List<String>, List<String>> =
        criteria.cities.mapNotNull { store.locationIndex[it]?.name?.get(lang) } to
            criteria.tags.mapNotNull { store.categoryIndex[it]?.name?.get(lang) }

    fun salaryLabel(criteria: AgentCriteria) = criteria.minSalary?.let { "\$$it+" }

    api("POST", "/api/v1/job-agent/chat") { c ->
        val user = c.requireUser()
        val sessionId = c.str("session_id") ?: throw ApiError(400, "session_id is required")
        val message = c.str("message") ?: throw ApiError(400, "message is required")
        val session = store.agentSessions.getOrPut(sessionId) { AgentSession(sessionId, user.id) }
        if (session.userId != user.id) throw ApiError(403, "not your session")
        session.messages += AgentMessage(newId("am_"), "user", message, now())
        // What this message names replaces what the session knew on that point; the rest stays.
        val cities = citiesIn(store, message).map { it.code }
        val tags = categoriesIn(store, message).map { it.id }
        val salary = moneyPattern.findAll(message).mapNotNull { m -> (m.groupValues[1].ifEmpty { m.groupValues[2] }).toIntOrNull() }.maxOrNull()
        val criteria = AgentCriteria(
            cities.ifEmpty { session.criteria.cities }, tags.ifEmpty { session.criteria.tags }, salary ?: session.criteria.minSalary,
        )
        session.criteria = criteria
        val (cityNames, typeNames) = names(criteria, c.lang)
        val reply: String
        val phase: String
        var taskId: String? = null
        if (criteria.cities.isEmpty() && criteria.tags.isEmpty()) {
            phase = "need_more_info"
            val city = store.hotCityCodes.firstOrNull()?.let { store.locationIndex[it]?.name?.get(c.lang) }.orEmpty()
            val type = store.categories.firstOrNull()?.children?.firstOrNull()?.name?.get(c.lang).orEmpty()
            reply = agentText(
                c.lang,
                "请告诉我您想找什么工作、在哪个城市，例如：$city $type",
                "Tell me what kind of job you want and in which city, for example: $type in $city",
                "សូមប្រាប់ខ្ញុំពីការងារដែលអ្នកចង់បាន និងទីក្រុង ឧទាហរណ៍៖ $type នៅ $city",
            )
        } else {
            phase = "searching"
            store.agentProfiles[user.id] = criteria
            val task = AgentTask(newId("t_"), user.id, sessionId, criteria, System.currentTimeMillis())
            store.agentTasks[task.id] = task
            taskId = task.id
            val what = (cityNames + typeNames + listOfNotNull(salaryLabel(criteria))).joinToString(" · ")
            reply = agentText(c.lang, "好的，正在为您查找：$what", "OK, looking for: $what", "យល់ព្រម កំពុងស្វែងរក៖ $what")
        }
        session.messages += AgentMessage(newId("am_"), "assistant", reply, now())
        obj("session_id" to sessionId, "phase" to phase, "task_id" to taskId, "assistant_message" to reply)
    }
    api("GET", "/api/v1/job-agent/tasks/{}") { c ->
        val user = c.requireUser()
        val task = store.agentTasks[c.params[0]]?.takeIf { it.userId == user.id } ?: throw ApiError(404, "task not found")
        if (task.result == null && System.currentTimeMillis() - task.createdAt < store.agentTaskMillis) {
            return@api obj("task_id" to task.id, "status" to "processing", "phase" to "searching")
        }
        val criteria = task.criteria
        val lang = c.lang
        val result = task.result ?: run {
            fun matched(job: Job): List<String> = listOfNotNull(
                job.location?.let { code -> criteria.cities.firstOrNull { store.locationMatches(listOf(it), code) } }
                    ?.let { store.locationIndex[it]?.name?.get(lang) },
                criteria.tags.firstOrNull { store.categoryMatches(listOf(it), job.tags) }?.let { store.categoryIndex[it]?.name?.get(lang) },
                criteria.minSalary?.takeIf { min ->
                    job.salaryTimeUnit in setOf(null, "month") && (job.salaryMax ?: job.salaryMin ?: 0) >= min
                }?.let { salaryLabel(criteria) },
            )
            val wanted = listOf(criteria.cities.isNotEmpty(), criteria.tags.isNotEmpty(), criteria.minSalary != null).count { it }
            val scored = store.jobs.values.filter { it.status == "published" }.map { it to matched(it) }.filter { it.second.isNotEmpty() }
                .sortedWith(compareByDescending<Pair<Job, List<String>>> { it.second.size }.thenByDescending { it.first.publishedAt })
            val strict = scored.filter { it.second.size == wanted }
            val picked = strict.ifEmpty { scored }.take(5)
            val count = picked.size
            val text = when {
                count == 0 -> agentText(lang, "暂时没有找到匹配的职位，换个城市或职位试试", "No matching jobs yet. Try another city or job type.", "មិនទាន់មានការងារត្រូវគ្នាទេ។ សូមសាកទីក្រុង ឬប្រភេទការងារផ្សេង។")
                strict.isEmpty() -> agentText(lang, "没有完全匹配的职位，这 $count 个比较接近", "No exact match. Closest jobs: $count", "មិនមានការងារត្រូវគ្នាពិតប្រាកដទេ ការងារ $count នេះជិតស្និទ្ធ។")
                else -> agentText(lang, "为您找到 $count 个匹配的职位", "Matching jobs found: $count", "រកឃើញការងារត្រូវគ្នា $count សម្រាប់អ្នក។")
            }
            store.agentSessions[task.sessionId]?.messages?.add(AgentMessage(newId("am_"), "assistant", text, now()))
            picked.map { (job, reasons) -> job.id to reasons.joinToString(" · ") }.also { task.result = it }
        }
        val jobs = result.mapNotNull { (id, reason) -> store.jobs[id]?.let { store.jdJson(it, lang).put("reason", reason) } }
        val text = store.agentSessions[task.sessionId]?.messages?.lastOrNull { it.role == "assistant" }?.text
        obj("task_id" to task.id, "status" to "completed", "phase" to "completed", "assistant_message" to text, "recommendations" to arr(jobs))
    }
    api("GET", "/api/v1/job-agent/profile/me") { c ->
        val criteria = store.agentProfiles[c.requireUser().id] ?: return@api null
        val (cityNames, typeNames) = names(criteria, c.lang)
        val keywords = listOfNotNull(salaryLabel(criteria))
        val summary = agentText(
            c.lang,
            "想在${cityNames.joinToString("、").ifEmpty { "任意城市" }}找${typeNames.joinToString("、").ifEmpty { "各类" }}工作" +
                (criteria.minSalary?.let { "，期望月薪\$${it}以上" } ?: ""),
            "Looking for ${typeNames.joinToString(", ").ifEmpty { "any" }} jobs in ${cityNames.joinToString(", ").ifEmpty { "any city" }}" +
                (criteria.minSalary?.let { ", from \$$it a month" } ?: ""),
            "កំពុងរកការងារ ${typeNames.joinToString(", ")} នៅ ${cityNames.joinToString(", ")}" + (criteria.minSalary?.let { " ចាប់ពី \$$it ក្នុងមួយខែ" } ?: ""),
        )
        obj("cities" to arr(cityNames), "job_types" to arr(typeNames), "keywords" to arr(keywords), "summary" to summary)
    }
    api("GET", "/api/v1/job-agent/sessions/{}/messages") { c ->
        val user = c.requireUser()
        val limit = c.queryInt("limit", 20)
        val session = store.agentSessions[c.params[0]]?.takeIf { it.userId == user.id }
        val list = session?.messages.orEmpty().takeLast(limit).map {
            obj("id" to it.id, "role" to it.role, "text" to it.text, "created_at" to it.at.toString())
        }
        obj("messages" to arr(list))
    }
    api("POST", "/api/v1/jds/extract-fields") { c ->
        c.requireUser()
        val content = c.json.optString("content").trim()
        if (content.isEmpty()) {
            return@api obj(
                "extracted" to false, "fields" to null, "candidates" to arr(emptyList()),
                "reason_codes" to arr(listOf("empty_content")), "error_message" to "content is empty",
            )
        }
        // Several postings in one paste are separated by a line of dashes or two blank lines.
        val candidates = content.split(Regex("\\n\\s*-{3,}\\s*\\n|\\n\\s*\\n\\s*\\n"))
            .map { extractFields(store, it.trim()) }.filter { it.strOrNull("title") != null }
        val fields = candidates.firstOrNull()
        val reasons = if (fields == null) listOf("title_missing") else listOfNotNull(
            "salary_missing".takeIf { fields.isNull("salary_min") && fields.isNull("salary_max") },
            "contact_missing".takeIf { fields.isNull("contact_phone") && fields.isNull("contact_telegram") },
            "location_missing".takeIf { fields.isNull("location") },
        )
        obj(
            "extracted" to (fields != null), "fields" to fields, "candidates" to arr(candidates),
            "reason_codes" to arr(reasons), "error_message" to if (fields == null) "no job title found" else null,
        )
    }
}

private val sectionHeaders = linkedMapOf(
    "requirements" to Regex("^(任职要求|岗位要求|招聘要求|要求|requirements?|qualifications?)\\s*[:：]?\\s*(.*)$", RegexOption.IGNORE_CASE),
    "responsibilities" to Regex("^(岗位职责|工作职责|工作内容|职责|responsibilities|duties)\\s*[:：]?\\s*(.*)$", RegexOption.IGNORE_CASE),
    "benefits" to Regex("^(福利待遇|福利|benefits?)\\s*[:：]?\\s*(.*)$", RegexOption.IGNORE_CASE),
)

private fun labelled(lines: List<String>, vararg labels: String): String? {
    val pattern = Regex("^(?:${labels.joinToString("|")})\\s*[:：]\\s*(.+)$", RegexOption.IGNORE_CASE)
    return lines.firstNotNullOfOrNull { pattern.find(it)?.groupValues?.get(1)?.trim() }
}

/** The F object of extract-fields, read from one posting by plain rules. */
fun extractFields(store: StandInStore, text: String): JSONObject {
    val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val sections = linkedMapOf<String, MutableList<String>>()
    var open: String? = null
    val plain = mutableListOf<String>()
    lines.forEach { line ->
        val header = sectionHeaders.entries.firstOrNull { it.value.matches(line) }
        if (header != null) {
            open = header.key
            val rest = header.value.find(line)!!.groupValues[2].trim()
            sections.getOrPut(header.key) { mutableListOf() }.apply { if (rest.isNotEmpty()) add(rest) }
        } else if (open != null && !Regex("^[^:：]{1,8}[:：]").containsMatchIn(line)) {
            sections.getValue(open!!) += line
        } else {
            open = null
            plain += line
        }
    }
    val title = labelled(plain, "急招", "招聘", "诚聘", "职位", "岗位", "招聘岗位", "now hiring", "hiring", "job title", "position", "title")
        ?: plain.firstOrNull { !Regex("^[^:：]{1,8}[:：]").containsMatchIn(it) }
            ?.replace(Regex("^(急招|招聘|诚聘|hiring|we are hiring|now hiring)\\s*[:：]?\\s*(an?\\s+)?", RegexOption.IGNORE_CASE), "")
            ?.split(Regex("[.。,，;；!！]"))?.first()
            ?.trim('【', '】', '[', ']', ' ')?.take(60)?.takeIf { it.isNotEmpty() }
    val company = labelled(plain, "公司", "公司名称", "company", "employer")
        ?: plain.firstOrNull { Regex("有限公司|co\\.,?\\s*ltd", RegexOption.IGNORE_CASE).containsMatchIn(it) }
    val salaryLine = lines.firstOrNull { Regex("薪|工资|待遇|salary|\\$|usd|美金|美元", RegexOption.IGNORE_CASE).containsMatchIn(it) && Regex("\\d").containsMatchIn(it) }
    val salaries = salaryLine?.let { line ->
        Regex("(\\d{2,5})").findAll(line.replace(",", "")).map { it.value.toInt() }.filter { it >= 5 }.take(2).toList()
    }.orEmpty()
    val unit = salaryLine?.let {
        when {
            Regex("小时|时薪|hour", RegexOption.IGNORE_CASE).containsMatchIn(it) -> "hour"
            Regex("/天|每天|日薪|一天|day|daily", RegexOption.IGNORE_CASE).containsMatchIn(it) -> "day"
            else -> "month"
        }
    }
    val settlement = when {
        Regex("日结|paid daily", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "daily"
        Regex("周结|paid weekly", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "weekly"
        Regex("月结|paid monthly", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "monthly"
        else -> null
    }
    // Not in the salary line, whose "1000-1500" would pass for a number.
    val phone = Regex("\\+?\\d[\\d -]{6,16}\\d").findAll(lines.filter { it != salaryLine }.joinToString("\n"))
        .map { it.value.trim() }.firstOrNull { it.count(Char::isDigit) in 8..12 }
    val telegram = labelled(lines, "telegram", "tg", "飞机", "纸飞机")?.removePrefix("@")?.substringBefore(' ')
        ?: Regex("(?:t\\.me/|@)([A-Za-z][A-Za-z0-9_]{3,31})").find(text)?.groupValues?.get(1)
    val contactName = labelled(plain, "联系人", "contact person", "contact")
        ?.replace(Regex("\\+?\\d[\\d\\s-]{6,}"), "")?.trim()?.takeIf { it.isNotEmpty() }
    val education = when {
        Regex("本科|bachelor", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "bachelor"
        Regex("大专|college|diploma", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "college"
        Regex("高中|high school", RegexOption.IGNORE_CASE).containsMatchIn(text) -> "high_school"
        else -> null
    }
    val city = citiesIn(store, text).firstOrNull()
    val categories = categoriesIn(store, listOfNotNull(title, text).joinToString("\n")).map { it.id }
    return obj(
        "title" to title, "company_name" to company,
        "salary_min" to salaries.firstOrNull(), "salary_max" to (salaries.getOrNull(1) ?: salaries.firstOrNull()),
        "salary_time_unit" to unit.takeIf { salaries.isNotEmpty() }, "salary_settlement_unit" to settlement,
        "employment_type" to if (Regex("兼职|part[- ]time", RegexOption.IGNORE_CASE).containsMatchIn(text)) "part_time" else "full_time",
        "education_level" to education, "location" to city?.code,
        "address" to labelled(plain, "地址", "工作地点", "工作地址", "address", "location"),
        "job_position_tags" to arr(categories), "description" to null,
        "requirements" to sections["requirements"]?.joinToString("\n"),
        "responsibilities" to sections["responsibilities"]?.joinToString("\n"),
        "benefits" to sections["benefits"]?.joinToString("\n"),
        "contact_name" to contactName, "contact_phone" to phone, "contact_telegram" to telegram,
    )
}
