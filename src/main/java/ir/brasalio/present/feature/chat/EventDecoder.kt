/*
 * Builds stream records from event-stream lines. Field lines update a pending id, type and data,
 * and a blank line emits a record and resets them. All lines of one stream must go in order to the
 * same instance, because these fields carry over between calls.
 */
package ir.brasalio.present.feature.chat

/** Turns the stream's event, data and id lines into records, emitted at the
 * blank line that ends an event. */
internal class EventDecoder {

    private var id: Long? = null

    private var type = ""

    private val data = StringBuilder()

    @Throws(ChatStreamInterrupted::class)
    fun consume(line: String): StreamRecord? {
        if (line.isEmpty()) {
            val eventId = id
            // An event that lacks an id, a type or any data yields no record, but the pending
            // fields are still cleared.
            val record = if (eventId != null && type.isNotEmpty() && data.isNotEmpty()) {
                StreamRecord(eventId, type, data.toString())
            } else {
                null
            }
            id = null
            type = ""
            data.clear()
            return record
        }
        // A line without a colon is read as a field with an empty value, so a bare `id` clears the
        // pending id.
        val value = line.substringAfter(':', "").removePrefix(" ")
        when (line.substringBefore(':')) {
            "event" -> type = value
            "data" -> {
                // An event's data is capped at 128 KiB; going past it
                // interrupts the stream.
                if (data.length + value.length > EVENT_BOUND) {
                    throw ChatStreamInterrupted()
                }
                // Several data lines are joined with newlines, so `a` then `b` make `a\nb`.
                if (data.isNotEmpty()) {
                    data.append('\n')
                }
                data.append(value)
            }
            "id" -> id = value.toLongOrNull()
        }
        return null
    }

    private companion object {
        const val EVENT_BOUND = 128 * 1024
    }
}
