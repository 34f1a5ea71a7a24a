/*
 * The Agents tab: the user's own agents from the backend, each with chat, edit and delete, and a
 * form that creates or edits one (name, icon, instructions, sites).
 */
package ir.brasalio.present

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PanelCard
import ir.brasalio.present.core.designsystem.PresentField
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.feature.home.AgentsSource
import ir.brasalio.present.feature.home.CustomAgent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Holds the loaded agents, the agent being edited (null while the list is shown) and the last
 * error text in composition state. Every backend call goes through run, which keeps failures on
 * this page. While editing is non-null the form replaces the new-agent button, and the list stays
 * visible below it.
 */
@Composable
internal fun AgentsPage(source: AgentsSource, onChat: (CustomAgent) -> Unit) {
    val scope = rememberCoroutineScope()
    var agents by remember { mutableStateOf<List<CustomAgent>>(emptyList()) }
    var editing by remember { mutableStateOf<CustomAgent?>(null) }
    var message by remember { mutableStateOf("") }

    // The launched coroutine belongs to the composition scope, so it is cancelled when the page
    // leaves composition. Cancellation is rethrown so it never shows as an error. Any other
    // exception shows the fixed error text, and an action that completes clears any earlier error.
    fun run(action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
                message = ""
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = "ارتباط با ایجنت‌ها برقرار نشد؛ وارد حساب شو و دوباره امتحان کن."
            }
        }
    }
    // Keyed on source, so a different source reloads the list. If the load fails, the list keeps
    // its previous value, which is empty on first entry.
    LaunchedEffect(source) { run { agents = source.list() } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp).testTag("agents"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Copied to a local because a delegated var cannot be smart-cast to non-null.
        val current = editing
        if (current != null) {
            AgentForm(current, onCancel = { editing = null }) { agent ->
                run {
                    val saved = source.save(agent)
                    // Merges by id the agent that save returns. With [a1, a2], saving an edited a2
                    // gives [a1, a2'] in place, and a saved agent whose id is a3 gives [a3, a1,
                    // a2]. If save throws, editing stays set, so the form stays open with its
                    // inputs.
                    agents = if (agents.any { it.id == saved.id }) agents.map { if (it.id == saved.id) saved else it } else listOf(saved) + agents
                    editing = null
                }
            }
        } else {
            // A new agent starts the form from a CustomAgent built with its default values.
            PrimaryButton("ایجنت تازه", { editing = CustomAgent() }, Modifier.fillMaxWidth().testTag("agent-new"))
        }
        if (message.isNotEmpty()) Text(message, color = PresentTokens.bad)
        for (agent in agents) {
            PanelCard(Modifier.fillMaxWidth().testTag("agent-${agent.id}")) {
                // The trim drops the leading space when the icon is empty.
                Text("${agent.icon} ${agent.name}".trim(), style = MaterialTheme.typography.titleMedium)
                if (agent.instructions.isNotEmpty()) Text(agent.instructions, maxLines = 3, style = MaterialTheme.typography.bodyMedium)
                if (agent.sites.isNotEmpty()) Text(agent.sites.joinToString("، "), style = MaterialTheme.typography.labelMedium)
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton("گفتگو", { onChat(agent) })
                    SecondaryButton("ویرایش", { editing = agent })
                    // The entry leaves the list only after source.delete returns, and the first
                    // entry equal to agent is the one removed. A failed delete leaves the list
                    // unchanged.
                    SecondaryButton("حذف", { run { source.delete(agent.id); agents = agents - agent } }, color = PresentTokens.bad)
                }
            }
        }
    }
}

/**
 * Each field's state is keyed on agent, so opening a different agent resets all four inputs. Save
 * copies agent, so fields the form does not edit, such as id, pass through unchanged.
 */
@Composable
private fun AgentForm(agent: CustomAgent, onCancel: () -> Unit, onSave: (CustomAgent) -> Unit) {
    var name by remember(agent) { mutableStateOf(agent.name) }
    var icon by remember(agent) { mutableStateOf(agent.icon) }
    var instructions by remember(agent) { mutableStateOf(agent.instructions) }
    // Sites are edited as one comma-separated string and parsed back on save.
    var sites by remember(agent) { mutableStateOf(agent.sites.joinToString(", ")) }
    PanelCard(Modifier.fillMaxWidth()) {
        PresentField(name, { name = it }, "نام", modifier = Modifier.fillMaxWidth().testTag("agent-name"))
        PresentField(icon, { icon = it }, "نماد", modifier = Modifier.fillMaxWidth().testTag("agent-icon"))
        PresentField(instructions, { instructions = it }, "دستورها", modifier = Modifier.fillMaxWidth().testTag("agent-instructions"), singleLine = false)
        PresentField(sites, { sites = it }, "سایت‌ها (با ویرگول)", modifier = Modifier.fillMaxWidth().testTag("agent-sites"))
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PrimaryButton("ذخیره", {
                // The sites string is split on both the Latin and the Arabic comma, each part is
                // trimmed, and empty parts are dropped. For example, "a.com، b.com, ," becomes
                // [a.com, b.com]. Save stays disabled while the name is blank.
                onSave(agent.copy(name = name.trim(), icon = icon.trim(), instructions = instructions.trim(),
                    sites = sites.split(',', '،').map { it.trim() }.filter { it.isNotEmpty() }))
            }, Modifier.testTag("agent-save"), enabled = name.isNotBlank())
            SecondaryButton("انصراف", onCancel)
        }
    }
}
