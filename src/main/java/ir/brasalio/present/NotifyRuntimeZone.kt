package ir.brasalio.present

import java.time.ZoneId

/** Fixed Tehran zone for the runtime's date and time math. */
private val tehran = ZoneId.of("Asia/Tehran")
