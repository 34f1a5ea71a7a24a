package ir.brasalio.present.feature.browser

/** What the app did about a page's link to another app. */
enum class AppLinkKind {
    /** A recognised bank link. */
    BANK,

    /** Any other non-web link the page reached for. */
    REFUSED,
}
