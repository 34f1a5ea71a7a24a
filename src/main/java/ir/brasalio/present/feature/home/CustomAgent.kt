package ir.brasalio.present.feature.home

/** A user-defined agent: its key, name, icon, instructions and sites. */
data class CustomAgent(
    val id: Long = 0L,
    val name: String = "",
    val icon: String = "",
    val instructions: String = "",
    val sites: List<String> = emptyList(),
)
