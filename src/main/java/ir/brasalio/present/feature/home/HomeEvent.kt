/*
 * Holds one event's title, description, minute and duration, optional id, and recurrence and edit
 * flags.
 */
package ir.brasalio.present.feature.home

data class HomeEvent(
    val title: String,
    val description: String,
    val minute: Int,
    val duration: Int,
    val id: Long? = null,
    val recurring: Boolean = false,
    val editable: Boolean = false
)
