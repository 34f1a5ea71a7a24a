package ir.brasalio.present.core.designsystem

/** The mascot's current activity. */
enum class OrbState { Idle, Blink, Listening, Thinking, Speaking }
