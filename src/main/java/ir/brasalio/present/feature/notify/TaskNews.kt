/*
 * Holds one task update: the task id, a notification kind, a title and a line of text.
 */
package ir.brasalio.present.feature.notify

data class TaskNews(val taskId: Long, val kind: NotifyKind, val title: String, val line: String)
