/*
 * Shared building blocks of the screens: buttons, cards, pills, a text field, icons drawn from
 * PresentIcon, and the LocalOpenPage route for in-app links. Colours come from the Material colour
 * scheme set by PresentTheme and from PresentTokens; every shape is rounded.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon as MaterialIcon

/**
 * Opens a link inside the app; returns true when it handled the link. Null (the default) or false
 * means the caller falls back to the system opener.
 */
val LocalOpenPage: ProvidableCompositionLocal<((String) -> Boolean)?> =
    staticCompositionLocalOf { null }

private val ButtonShape = RoundedCornerShape(14.dp)

/** The Material icon drawn for each PresentIcon; mirrored ones flip in right-to-left layouts. */
internal val PresentIcon.vector: ImageVector
    get() = when (this) {
        PresentIcon.Add -> Icons.Default.Add
        PresentIcon.Attach -> Icons.Default.AttachFile
        PresentIcon.Mic -> Icons.Default.Mic
        PresentIcon.Send -> Icons.AutoMirrored.Filled.Send
        PresentIcon.Back -> Icons.AutoMirrored.Filled.ArrowBack
        PresentIcon.Expand -> Icons.Default.ExpandMore
        PresentIcon.History -> Icons.Default.History
        PresentIcon.Close -> Icons.Default.Close
        PresentIcon.Delete -> Icons.Default.Delete
        PresentIcon.Note -> Icons.AutoMirrored.Filled.Note
        PresentIcon.Check -> Icons.Default.Check
        PresentIcon.Bag -> Icons.Default.ShoppingBag
        PresentIcon.Chevron -> Icons.AutoMirrored.Filled.KeyboardArrowRight
        PresentIcon.User -> Icons.Default.Person
        PresentIcon.Globe -> Icons.Default.Public
        PresentIcon.Bell -> Icons.Default.Notifications
        PresentIcon.Grid -> Icons.Default.GridView
        PresentIcon.Shield -> Icons.Default.Shield
        PresentIcon.Key -> Icons.Default.Key
        PresentIcon.Card -> Icons.Default.CreditCard
    }

/** A PresentIcon drawn like Material's Icon. */
@Composable
fun Icon(
    icon: PresentIcon,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) {
    MaterialIcon(icon.vector, contentDescription, modifier, tint)
}

/** A decorative PresentIcon of a given size and colour. */
@Composable
fun ShellIcon(
    icon: PresentIcon,
    tint: Color = LocalContentColor.current,
    size: Dp = 20.dp,
) {
    Icon(icon, contentDescription = null, modifier = Modifier.size(size), tint = tint)
}

/** Filled accent button showing its text. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = MaterialTheme.colorScheme
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.primary,
            contentColor = colors.onPrimary,
            disabledContainerColor = colors.onSurface.copy(alpha = 0.12f),
            disabledContentColor = colors.onSurface.copy(alpha = 0.38f),
        ),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Outlined button showing its text; color tints the text and border (accent by default). */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = ButtonShape,
        border = BorderStroke(1.dp, color.copy(alpha = if (enabled) 0.5f else 0.15f)),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = color,
            disabledContentColor = color.copy(alpha = 0.38f),
        ),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/** Rounded surface card laying its content out in a column; accent faintly tints it. */
@Composable
fun PanelCard(
    modifier: Modifier = Modifier,
    radius: Dp = PresentTokens.panelRadius,
    padding: PaddingValues = PaddingValues(16.dp),
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val surface = MaterialTheme.colorScheme.surface
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(radius),
        color = accent?.copy(alpha = 0.06f)?.compositeOver(surface) ?: surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(Modifier.padding(padding), content = content)
    }
}

/** Round icon button; filled draws a container behind the icon, pulsing breathes while on. */
@Composable
fun CircleIconButton(
    icon: PresentIcon,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    enabled: Boolean = true,
    filled: Boolean = true,
    pulsing: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val pulse = if (pulsing) {
        val transition = rememberInfiniteTransition(label = "pulse")
        val scale by transition.animateFloat(
            initialValue = 1f,
            targetValue = 1.1f,
            animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
            label = "pulse-scale",
        )
        scale
    } else 1f
    val background = when {
        pulsing -> colors.primary
        filled -> colors.surfaceContainer
        else -> Color.Transparent
    }
    val tint = when {
        pulsing -> colors.onPrimary
        filled -> colors.onSurface
        else -> colors.onSurfaceVariant
    }
    Box(
        modifier = modifier
            .size(size)
            .scale(pulse)
            .clip(CircleShape)
            .background(background)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription }
            .alpha(if (enabled) 1f else 0.38f),
        contentAlignment = Alignment.Center,
    ) {
        ShellIcon(icon, tint, size * 0.5f)
    }
}

/** Small rounded label in a colour, on a faint wash of the same colour. */
@Composable
fun StatusPill(label: String, color: Color) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/** Full-width outlined text field with a label; secret masks the text. */
@Composable
fun PresentField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    secret: Boolean = false,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = if (placeholder.isEmpty()) null else { { Text(placeholder) } },
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = singleLine,
        shape = ButtonShape,
    )
}

/** Full-width rounded note in the accent's faint wash. */
@Composable
fun TipCard(text: String) {
    val colors = MaterialTheme.colorScheme
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.primary.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        color = colors.onSurface,
        style = MaterialTheme.typography.bodyMedium,
    )
}
