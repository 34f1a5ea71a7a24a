package ir.brasalio.present.feature.browser

// یک گزینهٔ قیمت
data class RideOption(
    val id: Int,
    val name: String,
    val toman: Long?,            // قیمت نهایی (تومان)
    val etaMinutes: Int?,        // null = نامشخص
    val available: Boolean,
    val reason: String,
    val beforeDiscount: Long? = null,
    val key: String = "",        // کلید گزینه
    val tab: Int = 0,            // ایندکس تب
    val note: String = "",       // یادداشت داخل تب
    val steps: List<Long> = emptyList(),
)
