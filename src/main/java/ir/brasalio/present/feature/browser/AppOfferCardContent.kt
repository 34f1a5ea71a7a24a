/*
 * Draws the body of a card offering to finish a payment in another app, laid out inside a column
 * its caller supplies. The card shows the page's host and the offer's target, then two buttons
 * that hand the user's choice to the BrowserRelayExecutor. The hint state is shared between the
 * text that shows it and the open action that writes it, so a failed open shows its message on the
 * next recomposition.
 */
package ir.brasalio.present.feature.browser

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import ir.brasalio.present.core.designsystem.PresentIcon
import ir.brasalio.present.core.designsystem.PresentTokens
import ir.brasalio.present.core.designsystem.PrimaryButton
import ir.brasalio.present.core.designsystem.SecondaryButton
import ir.brasalio.present.core.designsystem.ShellIcon
import ir.brasalio.present.core.designsystem.StatusPill

// Content of the app-offer card: an icon with the title and host, the
// description, an optional hint, and the open and decline buttons.
@Composable
internal fun AppOfferCardContent(offer: AppOffer, colors: ColorScheme, hint: MutableState<String>, executor: BrowserRelayExecutor, context: Context, col: ColumnScope) {
            // The middle column's weight of 1 takes all the width the icon and the status pill
            // leave, so the pill stays at the row's far end.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)){
                Box(modifier = Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(colors.primary), contentAlignment = Alignment.Center){
                    ShellIcon(icon = PresentIcon.Bag, tint = colors.onPrimary, size = 18.dp)
                }
                Column(modifier = Modifier.weight(1f)){
                    Text("پرداخت با اپ بانک؟", style = MaterialTheme.typography.titleSmall)
                    // An empty host falls back to a fixed label. Forcing left-to-right direction
                    // keeps a host name readable inside a right-to-left layout, and the single
                    // line stops a long host from growing the row.
                    Text(offer.host.ifEmpty { "درگاه پرداخت" }, style = MaterialTheme.typography.labelMedium.copy(textDirection = TextDirection.Ltr), color = colors.onSurfaceVariant, maxLines = 1)
                }
                StatusPill(label = "منتظر شما", color = PresentTokens.wait)
            }
            // Description of what will happen: the payment page wants to open another app.
            Text("صفحهٔ پرداخت می‌خواهد یک اپ را باز کند: ${offer.target}", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium.copy(textDirection = TextDirection.Ltr))
            Text("پرداخت را در خود اپ بانک انجام دهید؛ Cupi در اپ بانک چیزی نمی‌بیند و کاری نمی‌کند.", modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
            // The hint starts empty, so this red line appears only after the open action has
            // written into it.
            if (hint.value.isNotEmpty()){
                Text(hint.value, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelMedium, color = PresentTokens.bad)
            }
            Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top){
                // Keying remember on the executor, context and hint keeps the same lambda across
                // recompositions and rebuilds it only when one of them changes.
                val openApp = remember(executor, context, hint) {
                    {
                        val opened = executor.openAppOffer(context)
                        // openAppOffer reports whether the app opened. Only false writes the hint;
                        // true leaves any earlier text as it was.
                        if (!opened) hint.value = "این اپ روی گوشی باز نشد."
                    }
                }
                // The two buttons have equal weight, so they split the row evenly. Their test tags
                // let UI tests find them.
                PrimaryButton(text = "باز کردن اپ", onClick = openApp, modifier = Modifier.weight(1f).testTag("browser-app-open"))
                // The method reference is created again only when the executor changes.
                val decline = remember(executor) {
                    executor::declineAppOffer
                }
                SecondaryButton(text = "انصراف", onClick = decline, modifier = Modifier.weight(1f).testTag("browser-app-decline"))
            }
        }
