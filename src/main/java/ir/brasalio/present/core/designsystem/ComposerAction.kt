package ir.brasalio.present.core.designsystem

/** The action the composer's action button would perform next. */
enum class ComposerAction { StopListening, Send, StopRun, Mic }
