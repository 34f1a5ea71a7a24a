/*
 * Builds a notification settings screen whose switches and lead-time picker edit one NotifyPrefs
 * value held in Compose state. Every edit goes through the local save function, which replaces the
 * state, persists it through NotifyStore, asks for the notification permission when needed, then
 * calls NotifyControl to re-apply the persistent notification and replan scheduled ones before
 * reporting to the caller. The previews at the top are static mock-ups, except that the top one
 * swaps on the current alwaysOn flag. A final button posts Notifier.testSamples one at a time on
 * the main looper.
 */
package ir.brasalio.present.feature.notify

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.persianDigits

/**
 * Notification settings screen. Every change is saved and applied at once;
 * a button at the end sends a series of test notifications.
 */
@Composable
fun NotifyScreen(onChanged: (NotifyPrefs) -> Unit = {}) {
    val ctx = LocalContext.current
    // The store is remembered so recomposition reuses one instance, and the state is seeded from
    // it only on first composition.
    val store = remember { NotifyStore(ctx) }
    var p by remember { mutableStateOf(store.prefs()) }

    // The callback reads prefs back from the store rather than the state, which works because save
    // persists the new value before it launches the request.
    val permissionRequest = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) NotifyControl.applyAlwaysOn(ctx, store.prefs())
    }

    // The order matters: the state and store are updated first so the permission callback and
    // NotifyControl see the new values, and onChanged runs last with the same object.
    fun save(next: NotifyPrefs) {
        p = next
        store.save(next)
        // The prompt is shown only on API 33+, only while posting is not allowed, and only if at
        // least one of alwaysOn, event, ask or result is on; changing sound, vibration, quiet
        // hours or lead time alone never prompts.
        if (Build.VERSION.SDK_INT >= 33 && !Notifier.canPost(ctx) &&
            (next.alwaysOn || next.event || next.ask || next.result)
        ) {
            permissionRequest.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        // Both NotifyControl calls run on every save, whether or not the permission prompt was
        // shown or answered.
        NotifyControl.applyAlwaysOn(ctx, next)
        NotifyControl.replan(ctx)
        onChanged(next)
    }

    val c = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .testTag("notify-screen"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "این‌طوری Cupi بهت خبر می‌ده. هر چی اینجا عوض کنی همون لحظه اعمال می‌شه.",
            style = MaterialTheme.typography.labelLarge, color = c.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 2.dp, vertical = 4.dp)
        )

        // With alwaysOn on, the row of shortcut icons is shown; otherwise a card with a bell says
        // the persistent notification is off.
        if (p.alwaysOn) AlwaysOnPreview() else Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(c.surface)
                .border(0.8.dp, c.outlineVariant, RoundedCornerShape(20.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(30.dp).clip(RoundedCornerShape(10.dp))
                    .background(c.onSurfaceVariant.copy(alpha = .08f)),
                Alignment.Center
            ) { ShellIcon(PresentIcon.Bell, c.onSurfaceVariant, 16.dp) }
            Column(Modifier.weight(1f)) {
                Text("اعلان ثابت خاموشه", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
                Text("از همین صفحه روشنش کن", style = MaterialTheme.typography.labelSmall, color = c.onSurfaceVariant)
            }
        }

        EventPreview()

        NotifyHeader("اعلان ثابت")
        NotifyGroup {
            // Each handler copies the current prefs with one field flipped, so the other settings
            // are kept.
            Toggle("میکروفون Cupi همیشه توی مرکز اعلان‌ها باشه", p.alwaysOn, "toggle-always") {
                save(p.copy(alwaysOn = it))
            }
        }

        NotifyHeader("Cupi این‌ها رو اعلام کنه")
        NotifyGroup {
            Toggle("یادآوری برنامه‌ها", p.event, "toggle-event") { save(p.copy(event = it)) }
            HorizontalDivider(color = c.outlineVariant)
            Toggle("کار منتظر جواب یا تأیید توئه", p.ask, "toggle-ask") { save(p.copy(ask = it)) }
            HorizontalDivider(color = c.outlineVariant)
            Toggle("نتیجهٔ کارها (انجام شد یا ناموفق)", p.result, "toggle-result") { save(p.copy(result = it)) }
        }

        NotifyHeader("یادآوری برنامه‌ها")
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(c.surface)
                .border(0.8.dp, c.outlineVariant, RoundedCornerShape(14.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Behaves as a single-choice segmented control: a segment is selected when p.lead
            // equals its value, and tapping one saves it even if it is already selected. For m =
            // 10 the tag is "lead-10" and the label's digits are converted by persianDigits.
            NotifyPrefs.LEADS.forEach { m ->
                val on = p.lead == m
                // weight(1f) gives every LEADS option an equal share of the row's width.
                Box(
                    Modifier.weight(1f)
                        .height(34.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (on) c.secondaryContainer else c.surface)
                        .clickable(role = Role.RadioButton) { save(p.copy(lead = m)) }
                        .testTag("lead-$m")
                        .semantics { selected = on },
                    Alignment.Center
                ) {
                    Text(
                        "$m دقیقه قبل".persianDigits(),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                        color = if (on) c.onSecondaryContainer else c.onSurfaceVariant,
                        maxLines = 1
                    )
                }
            }
        }

        NotifyHeader("صدا و لرزش")
        NotifyGroup {
            Toggle("صدا", p.sound, "toggle-sound") { save(p.copy(sound = it)) }
            HorizontalDivider(color = c.outlineVariant)
            Toggle("لرزش", p.vibrate, "toggle-vibrate") { save(p.copy(vibrate = it)) }
            HorizontalDivider(color = c.outlineVariant)
            Toggle("ساعت سکوت · ۲۳:۰۰ تا ۷:۰۰ (بی‌صدا، فقط توی فهرست)", p.quiet, "toggle-quiet") { save(p.copy(quiet = it)) }
        }

        Spacer(Modifier.height(8.dp))
        PrimaryButton("فرستادن اعلان آزمایشی", {
            // This check does not wait for the user's answer, so the samples are scheduled
            // straight away either way.
            if (Build.VERSION.SDK_INT >= 33 && !Notifier.canPost(ctx)) {
                permissionRequest.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
            // Samples are posted one after another, 1.7 s apart
            Notifier.testSamples.forEachIndexed { i, (kind, title, line) ->
                Handler(Looper.getMainLooper()).postDelayed({
                    // p is a delegated state variable, so it is read when each runnable runs; a
                    // setting changed mid-sequence applies to the samples that follow.
                    Notifier.showEvent(ctx, p, kind, title, line, "chat", "", 7300 + i, true)
                }, i * 1700L)
            }
        }, Modifier.fillMaxWidth().testTag("notify-test"))
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Section caption above each group, set in the muted onSurfaceVariant colour.
 */
@Composable private fun NotifyHeader(text: String) = Text(
    text,
    modifier = Modifier.padding(start = 4.dp, top = 10.dp),
    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
    color = MaterialTheme.colorScheme.onSurfaceVariant
)

/**
 * Clipping comes before the background so the fill and the children stay inside the 16 dp rounded
 * corners.
 */
@Composable private fun NotifyGroup(content: @Composable () -> Unit) {
    val c = MaterialTheme.colorScheme
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.surface)
            .border(0.8.dp, c.outlineVariant, RoundedCornerShape(16.dp))
    ) { content() }
}

/**
 * The whole row is toggleable, so a tap on the label flips the switch too, and onChange receives
 * the negated value.
 */
@Composable
private fun Toggle(
    label: String, on: Boolean, tag: String, onChange: (Boolean) -> Unit
) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(on, role = Role.Switch, onValueChange = onChange)
            .testTag(tag)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        CompactSwitch(on)
    }
}

/**
 * Draws a switch without the Material component; it only mirrors its on value and handles no
 * input.
 */
@Composable private fun CompactSwitch(on: Boolean) {
    val c = MaterialTheme.colorScheme
    // The knob slides over 180 ms between x = 2 dp and x = 15 dp; at 15 dp the 15 dp knob ends at
    // 30 dp, leaving the same 2 dp margin on the right of the 32 dp track as on the left.
    val knob by animateDpAsState(
        if (on) 15.dp else 2.dp,
        tween(180),
        label = "notification switch"
    )
    Box(
        Modifier.size(width = 32.dp, height = 19.dp)
            .clip(CircleShape)
            .background(if (on) c.primary else c.onSurfaceVariant.copy(alpha = .28f)),
        Alignment.TopStart
    ) {
        // y = 2 dp centres the 15 dp knob in the 19 dp track, leaving 2 dp above and below.
        Box(
            Modifier.offset(x = knob, y = 2.dp)
                .size(15.dp)
                .clip(CircleShape)
                .background(Color.White)
        )
    }
}

@Composable
private fun AlwaysOnPreview() {
    val c = MaterialTheme.colorScheme
    // Each pair couples a drawable with the label spoken by accessibility services.
    val icons = listOf(
        R.drawable.ic_nt_cal to "تقویم",
        R.drawable.ic_nt_note to "یادداشت جدید",
        R.drawable.ic_nt_mic to "صحبت با Cupi",
        R.drawable.ic_nt_task to "کارها",
        R.drawable.ic_nt_chat to "گفتگو"
    )
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(26.dp))
            .background(c.surface)
            .border(0.8.dp, c.outlineVariant, RoundedCornerShape(26.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .testTag("always-on-preview"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        icons.forEach { (res, label) ->
            val mic = res == R.drawable.ic_nt_mic
            // The mic button is larger (52 dp vs 42 dp) with a solid primary fill; the others get
            // a faint primary tint.
            Box(
                Modifier.size(if (mic) 52.dp else 42.dp)
                    .clip(CircleShape)
                    .background(if (mic) c.primary else c.primary.copy(alpha = .09f))
                    .semantics { contentDescription = label; role = Role.Image },
                Alignment.Center
            ) {
                Image(
                    painterResource(res), null,
                    Modifier.size(if (mic) 26.dp else 21.dp),
                    colorFilter = if (mic) null else ColorFilter.tint(c.primary)
                )
            }
        }
    }
}

/**
 * Fixed sample of an event reminder; its title, time text and "now" label are constants and do not
 * follow the prefs.
 */
@Composable
private fun EventPreview() {
    val c = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.surface)
            .border(0.8.dp, c.outlineVariant, RoundedCornerShape(18.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            Modifier.size(34.dp).clip(CircleShape).background(c.primary),
            Alignment.Center
        ) {
            Image(painterResource(R.drawable.ic_notify_face), null, Modifier.size(24.dp))
        }
        Column(Modifier.weight(1f)) {
            Text("جلسهٔ طراحی", maxLines = 1, style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold))
            Text("۱۰ دقیقه دیگه · ۱۰:۳۰", maxLines = 1, style = MaterialTheme.typography.labelSmall, color = c.onSurfaceVariant)
        }
        Text("الان", style = MaterialTheme.typography.labelSmall, color = c.onSurfaceVariant)
    }
}
