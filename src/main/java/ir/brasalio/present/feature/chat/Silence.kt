package ir.brasalio.present.feature.chat

/** Whether the voice arming threshold adapts to ambient noise. */
const val ADAPTIVE_VOICE_THRESHOLD_ENABLED = true
