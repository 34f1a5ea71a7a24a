/*
 * Fetches the task list with a null argument and returns only its rows.
 */
package ir.brasalio.present

import ir.brasalio.present.feature.tasks.TaskRow

internal suspend fun taskRows(sources: NotifyBackground.Sources): List<TaskRow> =
    sources.tasks.list(null).rows
