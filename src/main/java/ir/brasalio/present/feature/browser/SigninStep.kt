package ir.brasalio.present.feature.browser

// مرحلهٔ فعلیِ صفحهٔ ورود
enum class SigninStep { Number, Code, Other }
