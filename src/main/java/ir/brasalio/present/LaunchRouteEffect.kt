/*
 * Routes a launch request, made of a key and an optional argument, to a screen action. Every key
 * except a missing launch is then acknowledged through onLaunchHandled.
 */
package ir.brasalio.present

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ir.brasalio.present.feature.chat.ChatComposerActions
import kotlinx.coroutines.CoroutineScope

/**
 * Dispatches a launch route to Chat, voice input, Tasks or Home, then reports it handled.
 * `task`/`tasks` bump [taskRefresh] before opening Tasks.
 */
internal suspend fun launchRouteEffect(
    launch: Pair<String, String?>?,
    composer: ChatComposerActions,
    onLaunchHandled: () -> Unit,
    taskRefresh: MutableIntState,
    destination: MutableState<Destination?>,
    scope: CoroutineScope,
    pager: PagerState,
) {
    // A null launch matches the null branch, so onLaunchHandled is not called and the request
    // stays pending.
    when (launch?.first) {
        null -> Unit
        "chat" -> {
            goTo(scope, pager, Tab.Chat)
            // The second value is parsed as a Long session id. A missing or non-numeric value such
            // as "abc" skips showSession, but Chat still opens.
            launch?.second?.toLongOrNull()?.let { composer.showSession(it) }
            onLaunchHandled()
        }
        "talk" -> {
            goTo(scope, pager, Tab.Chat)
            composer.listen()
            onLaunchHandled()
        }
        "tasks",
        "task",
        -> {
            // The increment changes the counter even if Tasks is already the destination, for
            // example 3 becomes 4.
            taskRefresh.intValue = taskRefresh.intValue + 1
            destination.value = Destination.Tasks
            onLaunchHandled()
        }
        else -> {
            // Any other key falls back to the Home tab.
            goTo(scope, pager, Tab.Home)
            onLaunchHandled()
        }
    }
}
