/*
 * Lists the app's home-screen widgets as tappable cards and asks the launcher to pin the one
 * tapped. WIDGETS supplies one card per entry, in list order. A tap calls requestPin only when the
 * launcher reports pin support. If pinning is unsupported or the request is refused, a fallback
 * instruction is stored in the message state and shown under the cards. A successful request
 * clears that message, so only the latest tap's outcome stays visible.
 */
package ir.brasalio.present.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Each entry holds a display label, a size hint shown beneath it, and the Glance receiver class
 * whose component is handed to the pin request.
 */
private val WIDGETS: List<Triple<String, String, Class<out GlanceAppWidgetReceiver>>> = listOf(
    Triple("بگو، گوش می‌دم", "کوچک · ۲×۲", MicWidgetReceiver::class.java),
    Triple("برنامهٔ امروز", "کوچک · ۲×۲", TodayWidgetReceiver::class.java),
    Triple("برنامهٔ امروز و میکروفون", "متوسط · ۴×۲", AgendaWidgetReceiver::class.java),
    Triple("تقویم، برنامه و یادداشت", "بزرگ · ۴×۴", CalendarWidgetReceiver::class.java),
    Triple(
        "پنل شخصی",
        "ویجت پنل (هنوز پنلی ساخته نشده)",
        PanelWidgetReceiver::class.java,
    ),
)

/** فهرست ویجت‌ها با امکان افزودن هر کدام به صفحهٔ اصلی گوشی. */
@Composable
fun WidgetScreen() {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // An empty string means there is nothing to show; the text under the cards appears only while
    // this holds the fallback instruction.
    var message by remember { mutableStateOf("") }
    // Read once and kept for the composable's lifetime; it decides both whether taps try to pin
    // and whether each card shows its add badge.
    val canPin = remember {
        AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "ویجت‌ها روی صفحهٔ اصلی گوشی هستند. هر کدوم رو بزن تا به صفحهٔ اصلی اضافه بشه، یا خودت از فهرست ویجت‌های گوشی بردار.",
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )

        for ((label, hint, receiver) in WIDGETS) {
            // Keyed on context and receiver, so each card keeps the same click lambda across
            // recompositions.
            val add: () -> Unit = remember(context, receiver) {
                {
                    // Because && short-circuits, requestPin is never called when pinning is
                    // unsupported. A false result from the request also falls through to the
                    // fallback text, while a true result clears any earlier message.
                    message = when {
                        canPin && requestPin(context, receiver) -> ""
                        else -> "از فهرست ویجت‌های گوشی (نگه‌داشتن روی صفحهٔ اصلی) Cupi را اضافه کن."
                    }
                }
            }
            // clickable comes before border and padding, so the whole rounded card, padding
            // included, is the tap target, clipped to the same 16dp corners as the border.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(colors.surface)
                    .clickable(role = Role.Button, onClick = add)
                    .border(
                        0.8.dp,
                        colors.outlineVariant,
                        RoundedCornerShape(16.dp),
                    )
                    .padding(14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label column all the remaining width, which keeps the add
                // badge at the row's end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    Text(
                        text = hint,
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The badge only signals that pinning is available; the tap itself is handled by
                // the enclosing row.
                if (canPin) {
                    Text(
                        text = "افزودن",
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.primary.copy(alpha = 0.12f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = colors.primary,
                        style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }

        if (message.isNotEmpty()) {
            Text(
                text = message,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Builds the provider component from the receiver class and asks the system to pin it, with no
 * extras and no success callback. The returned flag only says whether the request was passed to
 * the launcher, not whether the user placed the widget.
 */
fun requestPin(context: Context, receiver: Class<*>): Boolean {
    val manager = AppWidgetManager.getInstance(context)
    val provider = ComponentName(context, receiver)
    return manager.requestPinAppWidget(provider, null, null)
}
