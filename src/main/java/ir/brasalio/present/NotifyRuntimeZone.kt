package ir.brasalio.present

import java.time.ZoneId

/** Fixed Tehran zone for the runtime's date and time math. */
internal val tehran = ZoneId.of("Asia/Tehran")
