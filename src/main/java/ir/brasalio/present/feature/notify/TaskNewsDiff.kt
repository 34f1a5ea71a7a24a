/*
 * Turns successive reads of watched tasks into announcements by comparing each task's state with
 * the map from the previous call. The caller must pass that returned map back in as previous,
 * since it is the only state kept between calls.
 */
package ir.brasalio.present.feature.notify

/**
 * Decides what counts as news among the watched tasks since the last look.
 *
 * Pure function of (previous seen-map, current tasks) → (news, new seen-map):
 *  - `previous == null` ⇒ first read: seed the seen-map, emit nothing
 *  - otherwise any task whose state differs from its previous entry is news
 *    if its state is one that gets announced:
 *    ok / ask → [NotifyKind.Ask], done / fail → [NotifyKind.Result]
 */
fun taskNews(previous: Map<Long, String>?, current: List<WatchedTask>): Pair<List<TaskNews>, Map<Long, String>> {
    // Built from current alone, so tasks that disappeared drop out; with duplicate ids the last
    // entry wins.
    val seen = current.associate { it.id to it.state }
    if (previous == null) return emptyList<TaskNews>() to seen   // first read: seed only
    // A task missing from previous reads null there, so a newly seen task in an announced state is
    // news too.
    val changed = current.filter { previous[it.id] != it.state }
    val news = changed.mapNotNull { t ->
        when (t.state) {
            "ok" -> TaskNews(t.id, NotifyKind.Ask, "کار منتظر تأیید توئه", t.title)
            "ask" -> TaskNews(
                t.id, NotifyKind.Ask, "Cupi یه سؤال داره",
                t.title + if (t.prompt.isNotBlank()) " · " + t.prompt else "",
            )
            "done" -> TaskNews(t.id, NotifyKind.Result, "کار انجام شد", t.title)
            "fail" -> TaskNews(
                t.id, NotifyKind.Result, "کار ناموفق بود",
                t.title + if (t.failure.isNotBlank()) " · " + t.failure else "",
            )
            else -> null   // any other state is not announced
        }
    }
    return news to seen
}
