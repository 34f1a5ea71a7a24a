package ir.brasalio.present.feature.notify

/** What a notification is allowed / styled as. */
enum class NotifyKind { Event, Ask, Result }
