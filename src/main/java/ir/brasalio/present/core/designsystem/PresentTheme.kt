/*
 * Builds the app's Compose theme: a right-to-left Material theme with light and dark color
 * schemes, Vazirmatn typography and a page background that depends on the selected style. The dark
 * flag and page style live in process-wide Compose state. Each is loaded once from the
 * "present_ui" SharedPreferences on its first composable read and written back by its setter, so
 * any reader recomposes when it changes. PresentTheme publishes the dark flag through
 * LocalPresentDark, and the page helpers read it to choose Classic or Fiber colors.
 */
package ir.brasalio.present.core.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp

/**
 * Outside a PresentTheme this stays false, so the page helpers fall back to light colors there.
 */
val LocalPresentDark: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * User-selected theme, persisted via SharedPreferences so it survives restarts.
 * Initialised from storage on first read; null = no saved choice (light).
 */
private val darkChoice = androidx.compose.runtime.mutableStateOf<Boolean?>(null)
/**
 * This is top-level, so the stored choices are read once per process, not once per composition;
 * later reads come only from darkChoice.
 */
private var darkChoiceLoaded = false

private fun themePrefs(context: android.content.Context) =
    context.getSharedPreferences("present_ui", android.content.Context.MODE_PRIVATE)

@Composable
fun rememberDarkTheme(): Boolean {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The flag is set before the read so that recompositions never hit storage again, even when
    // nothing was saved.
    if (!darkChoiceLoaded) {
        darkChoiceLoaded = true
        val prefs = themePrefs(context)
        // When no key is saved, darkChoice stays null and the return below turns it into false
        // (light).
        if (prefs.contains("dark")) darkChoice.value = prefs.getBoolean("dark", false)
    }
    return darkChoice.value ?: false
}

fun setDarkTheme(context: android.content.Context, dark: Boolean) {
    // The state is updated first so readers recompose right away; apply() then persists the value
    // asynchronously.
    darkChoice.value = dark
    themePrefs(context).edit().putBoolean("dark", dark).apply()
}

private val pageChoice = androidx.compose.runtime.mutableStateOf(PageStyle.Fiber)
private var pageChoiceLoaded = false

@Composable
fun rememberPageStyle(): PageStyle {
    val context = androidx.compose.ui.platform.LocalContext.current
    if (!pageChoiceLoaded) {
        pageChoiceLoaded = true
        // A saved name that matches no current entry is ignored, which keeps the Fiber default.
        themePrefs(context).getString("page", null)?.let { saved ->
            PageStyle.entries.firstOrNull { it.name == saved }?.let { pageChoice.value = it }
        }
    }
    return pageChoice.value
}

fun setPageStyle(context: android.content.Context, style: PageStyle) {
    pageChoice.value = style
    // The style is stored by enum name, and rememberPageStyle matches that name back, so renaming
    // an entry drops users' saved choice.
    themePrefs(context).edit().putString("page", style.name).apply()
}

/** Active page-background color stops. */
@Composable
fun presentPageColors(dark: Boolean = LocalPresentDark.current): List<Color> =
    when (rememberPageStyle()) {
        // The dark parameter defaults to LocalPresentDark, but a caller can pass another value to
        // get the other palette.
        PageStyle.Classic -> if (dark) PresentTokens.darkPage else PresentTokens.lightPage
        PageStyle.Fiber -> if (dark) FiberDark else FiberLight
    }

/** Active page-background brush — Classic uses a vertical gradient, Fiber a FiberBrush. */
@Composable
fun presentPageBrush(): Brush {
    val dark = LocalPresentDark.current
    return when (rememberPageStyle()) {
        // Classic builds a new vertical gradient on each call, while Fiber returns one of the
        // shared brushes built once below.
        PageStyle.Classic -> Brush.verticalGradient(
            colors = if (dark) PresentTokens.darkPage else PresentTokens.lightPage,
        )
        PageStyle.Fiber -> if (dark) fiberDarkBrush else fiberLightBrush
    }
}

/**
 * The darkTheme default is evaluated in the caller's composition, so a setDarkTheme call
 * recomposes the theme unless the caller passes its own value.
 */
@Composable
fun PresentTheme(
    darkTheme: Boolean = rememberDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Layout is right-to-left whatever the device locale, and everything inside sees the same dark
    // flag as the color scheme.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalPresentDark provides darkTheme,
    ) {
        MaterialTheme(
            colorScheme = if (darkTheme) dark else light,
            typography = type,
            content = content,
        )
    }
}

// region Color schemes

private val light = lightColorScheme(
    primary = PresentTokens.accent,
    onPrimary = Color.White,
    secondaryContainer = Color.White,
    onSecondaryContainer = PresentTokens.lightText,
    onTertiaryContainer = Color(0xFF2A455E),
    background = PresentTokens.lightBackground,
    onBackground = PresentTokens.lightText,
    surface = Color(0xE6FFFFFF),
    onSurface = PresentTokens.lightText,
    onSurfaceVariant = PresentTokens.lightMuted,
    outlineVariant = Color(0x20181847),
    surfaceContainer = Color(0xB8FFFFFF),
    surfaceContainerHigh = Color(0xFFDBD3F1),
    surfaceContainerLow = Color(0xD6FFFFFF),
)

/**
 * Both schemes share the accent as primary; any slot not listed keeps its Material default for
 * that mode.
 */
private val dark = darkColorScheme(
    primary = PresentTokens.accent,
    onPrimary = Color.White,
    secondaryContainer = Color(0xFFE9EEF5),
    onSecondaryContainer = PresentTokens.lightText,
    onTertiaryContainer = Color(0xFFE5E5FB),
    background = PresentTokens.darkBackground,
    onBackground = PresentTokens.darkText,
    surface = Color(0xE61B2A3B),
    onSurface = PresentTokens.darkText,
    onSurfaceVariant = PresentTokens.darkMuted,
    outlineVariant = Color(0x26C7C7F3),
    surfaceContainer = Color(0xCC203143),
    surfaceContainerHigh = Color(0xFF251F45),
    surfaceContainerLow = Color(0xDF203143),
)

// endregion

// region Fonts — bundled Vazirmatn

private val vazirmatn = FontFamily(
    Font(R.font.vazirmatn_regular, FontWeight.Normal),
    Font(R.font.vazirmatn_bold, FontWeight.Bold),
)

/**
 * Some sizes come from PresentTokens and others are fixed here; any style not listed keeps the
 * Material default size with the default font family.
 */
private val type = Typography(
    headlineSmall = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Bold, fontSize = PresentTokens.headlineSize, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Bold, fontSize = 17.sp, lineHeight = 26.sp),
    titleMedium = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Bold, fontSize = PresentTokens.titleSize, lineHeight = 24.sp),
    titleSmall = TextStyle(fontFamily = vazirmatn, fontWeight = FontWeight.Bold, fontSize = 13.sp, lineHeight = 20.sp),
    bodyLarge = TextStyle(fontFamily = vazirmatn, fontSize = PresentTokens.bodySize, lineHeight = 21.sp),
    bodyMedium = TextStyle(fontFamily = vazirmatn, fontSize = 13.sp, lineHeight = 21.sp),
    bodySmall = TextStyle(fontFamily = vazirmatn, fontSize = 11.sp, lineHeight = 17.sp),
    labelLarge = TextStyle(fontFamily = vazirmatn, fontSize = PresentTokens.labelSize, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = vazirmatn, fontSize = PresentTokens.captionSize, lineHeight = 18.sp),
    labelSmall = TextStyle(fontFamily = vazirmatn, fontSize = 10.5.sp, lineHeight = 16.sp),
)

// endregion

// region Fiber background

private val FiberLight = listOf(Color(0xFF8A86D8), Color(0xFF939DDB), Color(0xFF9DB3DE))
private val FiberDark = listOf(Color(0xFF2A2766), Color(0xFF262C5E), Color(0xFF1E2E52))

/**
 * The light and dark brushes combine the matching stop list with their own tint color and two
 * numeric settings.
 */
private val fiberLightBrush =
    FiberBrush(FiberLight, Color(0xFF6C5CE7), 0.55f, 0.14f)
private val fiberDarkBrush =
    FiberBrush(FiberDark, Color(0xFF7C6CF6), 0.45f, 0.06f)

// endregion

// region Persian digit utils

/** Maps ASCII and Arabic-Indic digits to Persian digits; other characters are kept. */
fun String.persianDigits(): String = buildString(length) {
    for (ch in this@persianDigits) {
        // For example, '7' - '0' gives 7 and appends '۷'. Characters outside '0'..'9' give an
        // index out of range and go on to the Arabic-Indic check, where '٣' (U+0663) maps to '۳'.
        // Digits that are already Persian and all other characters are appended unchanged.
        val i = ch - '0'
        if (i in 0..9) append('۰' + i) else if (ch in '\u0660'..'\u0669') append('۰' + (ch - '\u0660')) else append(ch)
    }
}

// endregion
