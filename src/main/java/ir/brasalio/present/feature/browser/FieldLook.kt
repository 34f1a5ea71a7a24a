package ir.brasalio.present.feature.browser

import androidx.compose.ui.text.input.KeyboardType

/**
 * How a captured field is shown: its label, its keyboard and whether the
 * input is hidden.
 */
internal data class FieldLook(
    val label: String,
    val keyboard: KeyboardType,
    val secret: Boolean,
)
