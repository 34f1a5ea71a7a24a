package ir.brasalio.present.feature.chat

/** A created panel: its id and title. */
data class CreatedPanel(val id: Long, val title: String)
