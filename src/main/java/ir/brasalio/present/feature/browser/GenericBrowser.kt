/*
 * Classifies URLs and builds the JavaScript that the native browser runs inside a page to read it
 * and act on it. The URL checks decide three things: whether a link is a plain https page on a
 * public host, whether it lies on a payment or bank host, and whether it names an action such as
 * paying or signing out. The snapshot script lists headings, text and controls, and stamps each
 * listed control with a data-present-ref attribute of the form seq:ref. The look, type, enter,
 * click, select and fill scripts find their targets only through that stamp, and most of them also
 * check a matching name. So they must run after a snapshot with the same seq, and they answer
 * stale_ref when the page has changed since then. Each page script splices in the shared
 * classifyJs helpers for sensitive fields, visibility and naming, and returns a string that the
 * native side reads as a status word or as JSON.
 */
package ir.brasalio.present.feature.browser

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

// Hosts of payment gateways and banks, matched with their subdomains.
private val paymentHosts =
    listOf(
        "shaparak.ir",
        "",
        "",
        "sadadpsp.ir",
        "irankish.com",
        "zarinpal.com",
        "idpay.ir",
        "pay.ir",
        "nextpay.org",
        "payping.ir",
        "asanpardakht.ir",
        "",
        "",
        "sizpay.ir",
        "vandar.io",
        "jibit.ir",
        "digipay.ir",
        "",
        "bankmellat.ir",
        "banksepah.ir",
        "",
        "tejaratbank.ir",
        "",
        "bank-maskan.ir",
        "postbank.ir",
        "enbank.ir",
        "",
        "",
        "refah-bank.ir",
        "edbi.ir",
        "",
        "paypal.com",
        "stripe.com",
        "checkout.stripe.com",
    )

val signinKinds = setOf("phone", "email", "username", "password", "")

/**
 * The match is unanchored and case-insensitive, so any name containing one of these words hits;
 * for example "Payment" hits on pay. The snapshot script's orderish test spells out the same
 * alternation inside JavaScript, so the two lists are kept apart and must be changed together.
 */
val orderWords =
    Regex(
        "پرداخت|سفارش|خرید|رزرو|درخواست|نهایی|انتقال|حذف|لغو|pay|checkout|order|buy|purchase|reserve|transfer|delete|cancel",
        RegexOption.IGNORE_CASE,
    )

val knownHosts = listOf("snapp.taxi", "snappfood.ir", "snapp.market", "google.com", "", "digikala.com", "torob.com")

val payKinds = setOf("card", "expiry", "month", "year", "", "pin")

// Host suffixes of local and private networks.
private val localSuffixes = listOf(".localhost", ".local", ".internal", "", ".home", ".arpa")

/**
 * genericBrowserUrl calls matches here, not containsMatchIn, so the whole lower-cased host must
 * fit this pattern before the localhost and local-suffix checks are even reached.
 */
private val hostPattern = Regex("")

// Visiting the cart or checkout is not changing it. A URL with no query or fragment whose path names nothing but
// these, cart or basket among them, is a view; a path naming anything else (cart/remove, cart/clear) stays an action.
private val VIEW_CART_WORDS = setOf("checkout", "cart", "basket")

// Words that mark an action in a URL, each matched alone or glued to the word after it.
private val ACTION_WORDS =
    setOf(
        "logout",
        "signout",
        "logoff",
        "delete",
        "remove",
        "cancel",
        "unsubscribe",
        "confirm",
        "approve",
        "pay",
        "payment",
        "checkout",
        "purchase",
        "transfer",
        "add",
        "addtocart",
        "submit",
        "send",
        "vote",
        "follow",
        "unfollow",
        "reserve",
        "buy",
        "subscribe",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

// Query parameter names whose value is read for [ACTION_WORDS].
private val ACTION_KEYS = setOf("action", "", "", "cmd", "method", "task", "act", "route", "", "mode")

/**
 * actionUrl splits lower-cased paths, fragments and decoded query parts at this pattern to get the
 * words it compares, whole, against VIEW_CART_WORDS and ACTION_WORDS.
 */
private val WORD_BREAK = Regex("")
/**
 * This pattern is replaced with "$1 $2", so it needs two capture groups. A space is put between
 * them before lower-casing and splitting, which turns a camel-case run into separate words.
 */
private val CAMEL_BREAK = Regex("")

/** Whether [url] is on a payment gateway or bank host, or a subdomain of one. */
fun paymentPage(url: String): Boolean {
    // runCatching turns a malformed URL, which would make URI throw, into null. A URI with no
    // server authority also has a null host. In both cases the answer is false, not an exception.
    // Lower-casing makes the match below case-insensitive.
    val host = runCatching { URI(url).host }.getOrNull()?.lowercase()?.trimEnd(*charArrayOf()) ?: return false
    // A host counts only on an exact match or when it ends with a dot followed by a listed host.
    // So shop.pay.ir matches pay.ir, while ebpay.ir does not, because it lacks the dot before
    // pay.ir. A stripe host such as checkout.stripe.com is caught both by its own entry and by
    // stripe.com.
    return paymentHosts.any { host == it || host.endsWith(".$it") }
}

/** Whether a control's name carries an order word or a submit, send or remove word. */
fun controlWords(name: String): Boolean = orderWords.containsMatchIn(name) || Regex("ثبت|ارسال|book|submit|send|remove", RegexOption.IGNORE_CASE).containsMatchIn(name)

/**
 * The value is in milliseconds, so 9_000L is nine seconds.
 */
const val SNAPSHOT_BUDGET_MS = 9_000L

// Key in a snapshot result that asks for one retry, with its reason.
const val SNAPSHOT_RETRY = "_retry"

// A page script that throws, says so instead of looking like an empty page.
const val SCRIPT_ERROR = "__script_error"

const val PAY_FACTS_JS = ""

// The values in the page's fields and editable boxes, 3 characters or more, at most 50.
const val TYPED_VALUES_JS =
    """
JSON.stringify([...document.querySelectorAll('input,textarea,[contenteditable]')].map(el =>
    el.isContentEditable && !(el instanceof HTMLInputElement || el instanceof HTMLTextAreaElement) ? el.innerText : el.value)
    .filter(v => v && v.trim().length >= 3).slice(0, 50))
"""

// An https URL with no port or user info whose host is a public name, else null.
fun genericBrowserUrl(url: String): URI? {
    // A string that java.net.URI cannot parse gives null rather than throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    // The scheme comparison is case-sensitive, since URI keeps the scheme as written. Any explicit
    // port is refused, even 443, because only -1 means none was given. Any user-info part, such as
    // user@ before the host, is refused too.
    if (uri.scheme != "https" || uri.port != -1 || uri.rawUserInfo != null) return null
    // URI leaves host null for opaque URIs and for authorities it cannot read as a server name, so
    // those URLs return null here.
    val host = uri.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return null
    // On success the caller gets back the same parsed URI, not a rebuilt one. Only the checks use
    // the lower-cased host.
    return uri.takeIf {
        // A host is refused when it is exactly localhost or ends with any entry of localSuffixes.
        // For example, printer.local ends with .local and gives null, even when it fits
        // hostPattern.
        host.matches(hostPattern) && host != "localhost" && localSuffixes.none { s ->
            host.endsWith(
                s
            )
        }
    }
}

/** Whether [uri] names an action (signing out, deleting, paying...) in its path, fragment or query, not a page to view. */
fun actionUrl(uri: URI): Boolean {
    // This is the cart-view exception, and all four tests must hold. The path must have at least
    // one word, there must be no query or fragment, every word must be in VIEW_CART_WORDS, and at
    // least one word must be cart or basket. Words checkout and cart pass. A path whose only word
    // is checkout has no cart word, so it falls through and is later caught by checkout in
    // ACTION_WORDS. Adding any query, even ?ref=x, also makes the URL fall through.
    if (uri.path.orEmpty().lowercase().split(WORD_BREAK).any { it.isNotEmpty() } &&
        uri.rawQuery == null && uri.rawFragment == null &&
        uri.path.orEmpty().lowercase().split(WORD_BREAK).filter { it.isNotEmpty() }.all { it in VIEW_CART_WORDS } &&
        uri.path.orEmpty().lowercase().split(WORD_BREAK).any { it == "cart" || it == "basket" }
    ) {
        // This returns before any action word is looked at, so a cart view is not reported as an
        // action even though checkout is itself an action word.
        return false
    }
    // A part is split into words in two steps: first a space goes in at camel breaks, then the
    // text is lower-cased and split at WORD_BREAK. Each word is tested alone and also glued to the
    // word after it, and the last word is glued to an empty string. For example, the words sign
    // and out give signout, which is in ACTION_WORDS. Comparison is of whole words, unlike the
    // unanchored orderWords regex.
    fun named(part: String?): Boolean = part.orEmpty().replace(CAMEL_BREAK, "$1 $2").lowercase().split(WORD_BREAK).let { words -> words.indices.any { words[it] in ACTION_WORDS || words[it] + words.getOrElse(it + 1) { "" } in ACTION_WORDS } }
    // Each query part is split into at most two pieces, a name and a value, and each piece is
    // URL-decoded as UTF-8. A piece whose decoding throws, such as a bad percent escape, keeps its
    // raw text instead of failing the whole check.
    val params = uri.rawQuery.orEmpty().split(*charArrayOf()).map { pair -> pair.split(*charArrayOf(), limit = 2).map { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) } }
    // java.net.URI returns path and fragment already decoded, and the query was decoded per part
    // above. So all three are compared in decoded form, and the URL counts as an action when any
    // one of them names an action.
    return named(uri.path) || named(uri.fragment) ||
        params.any { pair ->
            val value = pair.getOrElse(1) { "" }
            // pair[0] always exists, because String.split returns at least one element. A
            // parameter name is always tested. A value is tested only when its name is one of
            // ACTION_KEYS (in any case), when it starts with a slash, or when it holds "://". So
            // ?action=delete and ?next=/account/logout are actions, while ?q=delete is not.
            named(pair[0]) || ((pair[0].lowercase() in ACTION_KEYS || value.startsWith("/") || value.contains("://")) && named(value))
        }
}

/** Same document modulo the fragment: a `#anchor` click is not navigation. */
fun sameDocument(
    href: String,
    current: String,
): Boolean = href.substringBefore("#") == current.substringBefore("#")

/** The host of [uri], lower-case. */
fun siteHost(uri: URI): String = uri.host.lowercase().trimEnd(*charArrayOf()).removePrefix("")

// Helpers shared by every page script: sign-in detection, sensitive fields, visibility and control names.
private const val classifyJs =
    """
const loginPage = () => !!document.querySelector('input[type=password],input[type=tel],input[autocomplete~="one-time-code"]');
// Words in a field's attributes or labels that mark a password, code, card or PIN, Persian too. Over-matching only hides a value.
const secretHint = /one-time-code|cc-|pass(word|wd|code)?|otp|cvv|cvc|card|verif|secret|security|(^|[^a-z])(pan|pin)[0-9]*($|[^a-z])|رمز|گذرواژه|کد|پیامک|تایید|تأیید|تائید|کارت|امنیتی|شبا/i;
const sensitive = el => {
    const type = (el.getAttribute('type') || 'text').toLowerCase();
    const labels = [...(el.labels || [])].map(l => l.innerText).concat((el.getAttribute('aria-labelledby') || '').split(/\s+/)
        .filter(Boolean).map(id => (document.getElementById(id) || {}).innerText));
    const hint = [el.getAttribute('autocomplete'), el.name, el.id, el.getAttribute('inputmode'), el.getAttribute('placeholder'),
        el.getAttribute('aria-label'), el.getAttribute('title'), JSON.stringify(Object.assign({}, el.dataset)), ...labels].join(' ');
    if (['password', 'tel'].includes(type) || secretHint.test(hint)) return true;
    if (el.isContentEditable && !(el instanceof HTMLInputElement || el instanceof HTMLTextAreaElement)) return loginPage();
    // One box per digit of an SMS code.
    const numeric = type === 'number' || /numeric|decimal|tel/i.test(el.getAttribute('inputmode') || '');
    if (numeric && el.maxLength > 0 && el.maxLength <= 8) return true;
    // A short text box (1 to 8 characters) is almost always a code; over-matching only hides a value.
    if (['text', 'number', ''].includes(type) && el instanceof HTMLInputElement && el.maxLength > 0 && el.maxLength <= 8) return true;
    return loginPage() && type !== 'search';
};
const clip = (s, n) => (s || '').replace(/\s+/g, ' ').trim().slice(0, n);
const visible = el => {
    const r = el.getBoundingClientRect();
    if (r.width < 1 || r.height < 1) return false;
    const s = getComputedStyle(el);
    return s.visibility !== 'hidden' && s.display !== 'none' && Number(s.opacity) !== 0;
};
// A text field's own text is what someone typed, never its name.
const field = el => el instanceof HTMLInputElement || el instanceof HTMLTextAreaElement || el.isContentEditable;
const nameOf = el => clip(el.getAttribute('aria-label') || (field(el) ? '' : el.innerText) || el.getAttribute('placeholder') ||
    el.getAttribute('title') || el.getAttribute('alt') ||
    (['button', 'submit', 'reset'].includes((el.getAttribute('type') || '').toLowerCase()) ? el.value : ''), 80);
const byRef = (seq, ref) => document.querySelector('[data-present-ref="' + seq + ':' + ref + '"]');
"""

// Finds a pop-up (a pinned modal or banner) and tells a plain close control from one that must ask.
private const val popupJs =
    """
const norm = s => (s || '').replace(/[‌‏‎]/g, '').replace(/ي/g, 'ی').replace(/ك/g, 'ک').replace(/\s+/g, ' ').trim();
const closeWords = /^(×|✕|✖|x|بستن|بعدا|بعداً|فعلا نه|فعلاً نه|الان نه|نه ممنون|نه، ممنون|نه مرسی|رد شدن|close|dismiss|not now|later|maybe later|no thanks|no, thanks)${'$'}/i;
const neverWords = /نصب|دانلود|اپلیکیشن|اجازه|مجاز|پذیرفتن|پذیرش|قبول|موافق|فعال ?سازی|پرداخت|ثبت|خرید|سفارش|عضویت|install|download|allow|accept|agree|enable|pay|buy|order|subscribe|sign ?up/i;
const closeHint = /(^|[^a-z])(close|dismiss)([^a-z]|${'$'})|بستن/i;
const dismissable = (el, name) => {
    // A form's submit button is never a close, whatever its label.
    if (el.form && (el.type === 'submit' || el.type === 'image')) return false;
    const n = norm(name);
    // The visible text must agree with an aria-label: a pay button labelled «بستن» for screen readers is not a close.
    const shown = norm(field(el) ? '' : el.innerText);
    if (shown && (!closeWords.test(shown) || neverWords.test(shown))) return false;
    if (n) return closeWords.test(n) && !neverWords.test(n);
    // An icon-only control: its class, id or test id says close.
    const hint = [el.className && el.className.baseVal !== undefined ? el.className.baseVal : el.className, el.id,
        el.getAttribute('data-testid'), el.getAttribute('data-dismiss')].join(' ');
    return closeHint.test(hint) && !neverWords.test(hint);
};
const controls = el => el.querySelectorAll('a[href],button,input,select,textarea,[role=button],[role=link]').length;
const pinned = el => { const p = getComputedStyle(el).position; return p === 'fixed' || p === 'sticky'; };
const pinnedAt = el => { for (let e = el; e && e !== document.body && e !== document.documentElement; e = e.parentElement) if (pinned(e)) return e; return null; };
const see = (x, y) => { const hit = document.elementFromPoint(x, y); return hit && pinnedAt(hit); };
const backdrop = el => { const m = /rgba?\(([^)]+)\)/.exec(getComputedStyle(el).backgroundColor); const a = m ? Number((m[1].split(',')[3] || '1').trim()) : 1; return a > 0.05 && a < 0.95; };
const overlay = () => {
    const W = innerWidth, H = innerHeight;
    const centre = see(W / 2, H / 2);
    if (centre && visible(centre)) {
        const r = centre.getBoundingClientRect();
        const whole = r.width >= W * 0.98 && r.height >= H * 0.95;
        if (r.width >= W * 0.5 && r.height >= H * 0.2 && controls(centre) >= 1 && controls(centre) <= 15 && (!whole || backdrop(centre)))
            return {el: centre, kind: 'modal'};
    }
    for (const y of [H - 8, H * 0.9, 8, H * 0.1]) {
        const strip = see(W / 2, y);
        if (!strip || !visible(strip)) continue;
        const r = strip.getBoundingClientRect();
        if (r.width < W * 0.9 || r.height < 36 || r.height > H * 0.6 || controls(strip) > 8) continue;
        const words = norm(strip.innerText);
        const closer = [...strip.querySelectorAll('a,button,[role=button],span,div,i,svg')].some(c => dismissable(c, c.tagName === 'svg' ? '' : nameOf(c)));
        if (closer || /نصب|اپلیکیشن|دانلود اپ|کوکی|cookie|install|our app|get the app/i.test(words)) return {el: strip, kind: 'banner'};
    }
    return null;
};
"""

/**
 * Builds the snapshot script: reads the page, or the rows matching [query], into a compact JSON of title, gates,
 * pop-up and content rows, and tags each listed control with a `seq:ref` attribute for the action scripts.
 */
internal fun snapshotScript(
    seq: Int,
    query: String?,
): String {
    // The query is lower-cased because the script compares it with row text through
    // toLowerCase().includes. It is then JSON-quoted, so any quotes or backslashes land as a safe
    // JS string literal. No query becomes the JS literal null, which makes the script list rows
    // from the first control on screen instead.
    val query = query?.lowercase()?.let { JSONObject.quote(it) } ?: "null"
    // The script clears stamps left by earlier snapshots and walks the popup and/or body. It
    // collects heading, text and control rows, then keeps either the rows near query hits or the
    // rows from one before the first on-screen control. Rows are spent against a 4000-character
    // budget, with at most 120 rows and 60 controls; the first row that does not fit stops the
    // list and sets more.below. Refs restart at e1 on every run, so seq is what tells an old stamp
    // from a new one. For example, a query hit on row 12 of a five-row card headed at row 10 keeps
    // rows 10 to 14.
    return """
(() => {
$classifyJs
const query = $query;
const hidden = el => { const s = getComputedStyle(el); return s.display === 'none' || s.visibility === 'hidden'; };
const covered = el => {
    const r = el.getBoundingClientRect();
    const x = r.left + r.width / 2, y = r.top + r.height / 2;
    if (x < 0 || y < 0 || x > innerWidth || y > innerHeight) return false;
    const hit = document.elementFromPoint(x, y);
    return !!hit && !el.contains(hit) && !hit.contains(el);
};
// Code boxes are often one real input with opacity 0 laid over drawn digit boxes, or inputs under drawn boxes (Snapp,
// 2026-11-21): a text field is listed while it is displayed and has a size or a visible parent, covered or not.
const textField = el => (el.tagName === 'INPUT' || el.tagName === 'TEXTAREA') && roleOf(el) === 'textbox';
const fieldShown = el => {
    if (hidden(el)) return false;
    const r = el.getBoundingClientRect();
    return (r.width > 0 && r.height > 0) || (!!el.parentElement && visible(el.parentElement));
};
const shown = el => textField(el) ? fieldShown(el) : visible(el) && !covered(el);
const roleOf = el => {
    const role = (el.getAttribute('role') || '').toLowerCase();
    const tag = el.tagName;
    if (tag === 'A' && el.hasAttribute('href')) return 'link';
    if (tag === 'SELECT') return 'select';
    if (tag === 'TEXTAREA' || el.isContentEditable) return 'textbox';
    if (tag === 'INPUT') {
        const type = (el.getAttribute('type') || 'text').toLowerCase();
        if (type === 'hidden') return null;
        if (['checkbox', 'radio'].includes(type)) return type;
        if (['button', 'submit', 'reset', 'image'].includes(type)) return 'button';
        return 'textbox';
    }
    if (tag === 'BUTTON') return 'button';
    if (['link', 'button', 'tab', 'checkbox', 'radio', 'option', 'textbox'].includes(role)) return role;
    if (['menuitem', 'switch'].includes(role)) return 'button';
    if (role === 'combobox' || role === 'searchbox') return 'textbox';
    const pointer = el.parentElement && getComputedStyle(el.parentElement).cursor === 'pointer';
    if (getComputedStyle(el).cursor === 'pointer' && !pointer && el.children.length < 20) return 'other';
    // Touch sites draw search suggestions as plain rows with no pointer cursor (Snapp's address results): a short row
    // repeated at least twice under one parent, with nothing clickable inside, is offered as an option.
    const parent = el.parentElement;
    if (!parent || !['DIV', 'LI', 'SPAN'].includes(tag) || !el.className || el.querySelector('a,button,input,select,textarea')) return null;
    const text = (el.innerText || '').trim();
    if (text.length < 3 || text.length > 200) return null;
    return [...parent.children].filter(c => c.tagName === tag && c.className === el.className).length >= 2 ? 'option' : null;
};
const blocked = /access denied|forbidden|403|دسترسی (?:شما )?(?:مسدود|غیرمجاز)/i.test(clip(document.body && document.body.innerText, 3000)) &&
    document.querySelectorAll('a[href],button,input').length < 5;
// A region block, in English or Persian (a foreign site refusing Iran, or an Iranian site refusing a VPN address).
const geo = /not available in your (?:country|region|location)|unavailable in your (?:country|region)|from your (?:country|location)|geo.?block|sanction|در کشور شما|خارج از (?:ایران|کشور)|فیلترشکن|vpn خود را خاموش/i.test(clip(document.body && document.body.innerText, 3000));
const captcha = [...document.querySelectorAll('.g-recaptcha, .h-captcha, .cf-turnstile, iframe[src*="recaptcha"], iframe[src*="hcaptcha"], iframe[src*="turnstile"]')].some(visible);
$popupJs
const marked = [...document.querySelectorAll('dialog[open], [aria-modal="true"], [role="dialog"], [role="alertdialog"]')].find(visible);
// Pop-ups: a marked dialog, or a fixed overlay found by its place on screen (popupJs). A modal covers the page, so
// only it is read; a banner (app install, cookies) sits over part of it, so its rows come first and the page follows.
const popup = marked ? {el: marked, kind: 'modal'} : overlay();
const dialog = popup && popup.el;
const roots = !popup ? [document.body] : popup.kind === 'modal' ? [dialog] : [dialog, document.body];
document.querySelectorAll('[data-present-ref]').forEach(el => el.removeAttribute('data-present-ref'));
const rows = [];
let text = '';
const flush = () => { if (text.trim()) rows.push({t: clip(text, 160)}); text = ''; };
const adWords = /(^|\s)(تبلیغ|آگهی|رپورتاژ|sponsored|advertisement|promoted|ad)(\s|${'$'})/i;
const advertised = el => {
    if (!el || !el.closest) return false;
    const box = el.closest('[data-ad],[data-ad-slot],[data-adunit],.adsbygoogle,.advertisement,.sponsored,.promoted');
    if (box) return true;
    const labelled = el.closest('[aria-label],[data-testid]') || el;
    const marker = (labelled.getAttribute('aria-label') || '') + ' ' + (labelled.getAttribute('data-testid') || '');
    return adWords.test(marker);
};
let refs = 0;
for (const root of roots) {
const inPopup = !!dialog && root === dialog;
const walker = document.createTreeWalker(root, NodeFilter.SHOW_ELEMENT | NodeFilter.SHOW_TEXT);
let node = walker.currentNode;
while (node) {
    let skip = false;
    if (node.nodeType === Node.TEXT_NODE) {
        if (node.parentElement && visible(node.parentElement) && !advertised(node.parentElement)) text += ' ' + node.textContent;
    } else if (['SCRIPT', 'STYLE', 'NOSCRIPT', 'TEMPLATE', 'SVG', 'IFRAME'].includes(node.tagName) || hidden(node) ||
        advertised(node) || (!inPopup && dialog && node === dialog)) { // a banner's rows were listed first
        skip = node !== root;
    } else if (/^H[1-6]$/.test(node.tagName)) {
        flush(); rows.push({h: clip(node.innerText, 160), el: node}); skip = true;
    } else if (node !== root && ['button', 'other', 'link'].includes(roleOf(node)) && node.tagName !== 'INPUT' &&
        [...node.querySelectorAll('input,textarea')].some(f => textField(f) && fieldShown(f))) {
        // A clickable box around a text field (Snapp's code boxes, run 3 on test-server.example, 2026-12-11): list the field
        // inside, never the box, so a sign-in card can fill it.
    } else if (node !== root) {
        const role = roleOf(node);
        if (role && !node.disabled && node.getAttribute('aria-disabled') !== 'true' && shown(node)) {
            flush();
            const item = {role, el: node};
            item.name = nameOf(node);
            if (role === 'link') item.href = node.href;
            if (role === 'textbox') {
                if (sensitive(node)) item.sensitive = true; else item.value = clip(node.isContentEditable ? node.innerText : node.value, 80);
            }
            if (role === 'checkbox' || role === 'radio') item.checked = !!node.checked || node.getAttribute('aria-checked') === 'true';
            if (role === 'select') { item.options = [...node.options].slice(0, 20).map(o => clip(o.text, 80)); item.selected = node.selectedIndex; }
            // A link the phone does not load (the page itself, `javascript:`, role=link, SVG) is a control: the site's
            // own script acts on the click, so it is gated like a button (see sameDocument).
            const control = role === 'link' && (typeof node.href !== 'string' || !node.href.startsWith('https:') ||
                node.href.split('#')[0] === location.href.split('#')[0]);
            // Sending a code or signing in on a sign-in form is not a final step (owner, 2026-12-11: Snapp's «تایید»
            // under the number asked for a final confirmation); order, pay or buy words there still are.
            const signinForm = !!node.form && [...node.form.elements].some(f => f.tagName === 'INPUT' &&
                (['tel', 'password', 'email'].includes((f.type || '').toLowerCase()) || /one-time-code/.test(f.autocomplete || '')));
            const orderish = /پرداخت|سفارش|خرید|رزرو|درخواست|نهایی|انتقال|حذف|لغو|pay|checkout|order|buy|purchase|reserve|transfer|delete|cancel/i.test(item.name);
            if (role === 'button' || role === 'other' || control) item.commit = !(signinForm && !orderish) && ((['submit', 'image'].includes(node.type) && !!node.form) ||
                /پرداخت|ثبت|رزرو|خرید|ارسال|حذف|سفارش|درخواست|انتقال|لغو|pay|checkout|order|book|submit|delete|send|buy|purchase|reserve|transfer|cancel|remove/i.test(item.name));
            if (inPopup) {
                item.popup = true;
                // A plain close may be pressed without asking; install, allow, accept or pay on a pop-up always asks.
                if (['button', 'other', 'link'].includes(role) && dismissable(node, item.name)) item.dismiss = true;
                else if (role !== 'textbox' && neverWords.test(item.name)) item.commit = true;
            }
            rows.push(item);
            skip = true;
        }
    }
    node = skip ? (walker.nextSibling() || (() => { while (walker.parentNode()) { const n = walker.nextSibling(); if (n) return n; } return null; })()) : walker.nextNode();
}
flush();
}
const inView = row => !row.el || row.el.getBoundingClientRect().bottom > 0;
let picked = rows.map((row, i) => i);
if (query) {
    const hits = new Set();
    // A hit on a heading keeps the rows after it up to the next heading, and a hit on a row of a short section
    // (a card) keeps the whole card, so a price is never shown next to a neighbouring card's title. Elsewhere
    // one row of context is kept on each side.
    let head = -1;
    const section = rows.map((row, i) => { if (row.h !== undefined) head = i; return head; });
    const size = {};
    section.forEach(s => { size[s] = (size[s] || 0) + 1; });
    rows.forEach((row, i) => {
        if (!(row.h || row.t || row.name || '').toLowerCase().includes(query)) return;
        const card = section[i] >= 0 && size[section[i]] <= 6;
        if (row.h !== undefined || card) {
            for (let j = card ? section[i] : i; j < rows.length && section[j] === section[i] && j < (card ? section[i] : i) + 6; j++) hits.add(j);
        } else [i - 1, i, i + 1].forEach(j => hits.add(j));
    });
    picked = picked.filter(i => hits.has(i));
} else {
    const first = rows.findIndex(row => row.el && inView(row));
    picked = picked.slice(Math.max(0, first - 1));
}
const content = [];
const previewRects = {};
let budget = 4000, elements = 0, below = false;
for (const i of picked) {
    const row = rows[i];
    const size = (row.h || row.t || row.name || '').length + (row.value || '').length;
    if (content.length >= 120 || size > budget || (row.role && elements >= 60)) { below = true; break; }
    budget -= size;
    if (row.role) {
        row.ref = 'e' + (++refs);
        row.el.setAttribute('data-present-ref', '$seq:' + row.ref);
        const rect = row.el.getBoundingClientRect();
        if (rect.height > 0 && rect.bottom > 0 && rect.top < innerHeight)
            previewRects[row.ref] = Math.max(0, Math.min(1, (rect.top + rect.height / 2) / innerHeight));
        elements++;
    }
    delete row.el;
    content.push(row);
}
const gates = [];
if (blocked) gates.push('blocked');
if (geo) gates.push('geo');
if (captcha) gates.push('captcha');
if (loginPage()) gates.push('login');
const frames = [...document.querySelectorAll('iframe')].filter(f => { try { return new URL(f.src, location.href).origin !== location.origin; } catch (e) { return false; } }).length;
const popupInfo = popup ? {kind: popup.kind, title: clip((dialog.querySelector('h1,h2,h3,h4,[role=heading]') || dialog).innerText, 80)} : null;
const focused = document.activeElement && document.activeElement !== document.body ? document.activeElement : dialog;
const focusRect = focused && focused.getBoundingClientRect();
const previewFocus = focusRect && focusRect.height > 0 && focusRect.bottom > 0 && focusRect.top < innerHeight
    ? Math.max(0, Math.min(1, (focusRect.top + focusRect.height / 2) / innerHeight)) : 0;
return JSON.stringify({title: clip(document.title, 80), gates, dialog: !!dialog, popup: popupInfo, content, frames, previewFocus, previewRects,
    more: {above: scrollY > 0, below: below || scrollY + Math.max(innerHeight, 800) < document.documentElement.scrollHeight - 4}});
})()
""".trimIndent()
}

/**
 * Builds the look script: the on-screen boxes of the listed controls, the boxes to black out (sensitive fields, or
 * every field and frame with [allFields]) and, with [withTexts], the visible text with its boxes.
 */
internal fun lookScript(
    seq: Int,
    allFields: Boolean,
    withTexts: Boolean,
): String =
    """
(() => {
$classifyJs
const W = innerWidth, H = innerHeight;
const box = r => [Math.round(r.left), Math.round(r.top), Math.round(r.width), Math.round(r.height)];
const onScreen = r => r.width > 0 && r.height > 0 && r.bottom > 0 && r.right > 0 && r.top < H && r.left < W;
const labels = [], black = [];
document.querySelectorAll('[data-present-ref^="$seq:"]').forEach(el => {
    const r = el.getBoundingClientRect();
    if (onScreen(r) && labels.length < 80) labels.push([el.getAttribute('data-present-ref').split(':')[1], ...box(r)]);
});
const all = $allFields;
document.querySelectorAll('input,textarea,select,[contenteditable]').forEach(el => {
    const r = el.getBoundingClientRect();
    if (!onScreen(r)) return;
    const type = (el.getAttribute('type') || '').toLowerCase();
    if (['hidden', 'checkbox', 'radio', 'submit', 'button', 'image'].includes(type) && !all) return;
    if (all || sensitive(el)) black.push(box(r));
});
if (all) document.querySelectorAll('iframe').forEach(f => { const r = f.getBoundingClientRect(); if (onScreen(r)) black.push(box(r)); });
// The user's values never enter page script (a page could hook a prototype and read them): the on-screen text goes
// back to the phone, which finds the rows that show a typed value and blacks them out itself.
const texts = [];
if ($withTexts) {
    const walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT);
    for (let n = walker.nextNode(), seen = 0; n && seen < 4000 && texts.length < 600; n = walker.nextNode(), seen++) {
        const t = (n.textContent || '').trim();
        if (t.length < 3) continue;
        const range = document.createRange(); range.selectNodeContents(n);
        const r = range.getBoundingClientRect();
        if (onScreen(r)) texts.push([...box(r), t.slice(0, 120)]);
    }
}
return JSON.stringify({w: W, h: H, labels, black: black.slice(0, 200), texts});
})()
""".trimIndent()

/**
 * Sets a field's value through the page's own setter without dispatching keys, and with [submit] turns a plain GET
 * form into a `get:` URL. Returns `not_allowed` for sensitive or read-only fields.
 */
internal fun typeScript(
    seq: Int,
    ref: String,
    text: String,
    submit: Boolean,
): String =
    """
(() => {
$classifyJs
const el = document.querySelector('[data-present-ref="$seq:' + ${JSONObject.quote(ref)} + '"]');
if (!el) return 'stale_ref';
if (sensitive(el) || el.disabled || el.readOnly) return 'not_allowed';
const value = ${JSONObject.quote(text)};
el.focus();
if (el instanceof HTMLInputElement || el instanceof HTMLTextAreaElement) {
    const proto = el instanceof HTMLTextAreaElement ? HTMLTextAreaElement.prototype : HTMLInputElement.prototype;
    Object.getOwnPropertyDescriptor(proto, 'value').set.call(el, value);
} else if (el.isContentEditable) {
    el.textContent = value;
} else return 'not_allowed';
el.dispatchEvent(new Event('input', {bubbles: true}));
el.dispatchEvent(new Event('change', {bubbles: true}));
if (!$submit) return 'ok';
// No key events here: only a plain GET form is submitted, by the phone loading its URL after native checks.
const form = el.form;
// Refused before any sheet, which names this host (the phone re-checks a GET URL's host natively).
if (form && new URL(form.getAttribute('action') || location.href, document.baseURI).hostname !== location.hostname) return 'not_allowed';
const plain = form && (form.getAttribute('method') || 'get').toLowerCase() === 'get' &&
    ['', '_self'].includes(form.getAttribute('target') || '') &&
    ![...form.elements].some(f => sensitive(f) || (f.getAttribute('type') || '').toLowerCase() === 'file');
if (!plain) return 'commit';
const url = new URL(form.getAttribute('action') || location.href, document.baseURI);
url.search = new URLSearchParams(new FormData(form)).toString();
url.hash = '';
return 'get:' + url.href;
})()
""".trimIndent()

/** Presses Enter in a field and submits its form; refuses sensitive fields and forms that post to another host. */
internal fun enterScript(
    seq: Int,
    ref: String,
    label: String,
): String =
    """
(() => {
$classifyJs
const el = byRef($seq, ${JSONObject.quote(ref)});
if (!el) return 'stale_ref';
if ((el instanceof HTMLInputElement || el instanceof HTMLTextAreaElement) && nameOf(el) !== ${JSONObject.quote(label)}) return 'stale_ref';
if (sensitive(el) || el.disabled) return 'not_allowed';
// The sheet named this host; a form that posts elsewhere is refused (second layer: page script could still send).
if (el.form && new URL(el.form.getAttribute('action') || location.href, document.baseURI).hostname !== location.hostname) return 'not_allowed';
el.focus();
for (const type of ['keydown', 'keypress', 'keyup'])
    el.dispatchEvent(new KeyboardEvent(type, {key: 'Enter', code: 'Enter', keyCode: 13, which: 13, bubbles: true}));
if (el.form) el.form.requestSubmit ? el.form.requestSubmit() : el.form.submit();
return 'ok';
})()
""".trimIndent()

/** Clicks a listed element. With [href] set, refuses when the element's href no longer matches. */
internal fun clickScript(
    seq: Int,
    ref: String,
    label: String,
    href: String? = null,
): String =
    """
(() => {
$classifyJs
const el = byRef($seq, ${JSONObject.quote(ref)});
if (!el || nameOf(el) !== ${JSONObject.quote(label)}) return 'stale_ref';
${href?.let { """if (el.href !== ${JSONObject.quote(it)}) return 'stale_ref';""" }.orEmpty()}
if (!visible(el) || el.disabled || el.getAttribute('aria-disabled') === 'true') return 'not_allowed';
el.click();
return 'ok';
})()
""".trimIndent()

/** Selects an option by index after checking the label, then sends input and change. */
internal fun selectScript(
    seq: Int,
    ref: String,
    label: String,
    option: Int,
): String =
    """
(() => {
$classifyJs
const el = byRef($seq, ${JSONObject.quote(ref)});
if (!el || el.tagName !== 'SELECT' || nameOf(el) !== ${JSONObject.quote(label)}) return 'stale_ref';
if (el.disabled || $option >= el.options.length) return 'not_allowed';
el.selectedIndex = $option;
el.dispatchEvent(new Event('input', {bubbles: true}));
el.dispatchEvent(new Event('change', {bubbles: true}));
return 'ok';
})()
""".trimIndent()

/**
 * Fills several fields and presses the [submit] control named [label]; a sign-in card with an empty [submit] only
 * fills. Every target is checked before the first value is written: a page on another host, a form that posts
 * elsewhere, or a card field on a sign-in card is refused.
 */
internal fun fillScript(
    seq: Int,
    host: String,
    signin: Boolean,
    values: List<Triple<String, String, String>>,
    submit: String,
    label: String,
): String {
    // Each Triple becomes a three-item JSON array. The first item is the ref looked up with byRef,
    // the second is the kind compared with 'password' or 'otp', and the third is the value
    // written. JSONArray handles the quoting, so a value is embedded as data and cannot close the
    // script's string.
    val fields = JSONArray(values.map { JSONArray().put(it.first).put(it.second).put(it.third) })
    // An empty submit skips the button only when signin is also true. Without signin, the empty
    // string is still looked up as a ref. Snapshot refs are always 'e' followed by a number, so no
    // element carries it, and the script answers stale_ref.
    val submitEmpty = submit.isEmpty()
    // The ref is quoted because the script passes it straight to byRef as a JS string.
    val submitJs = JSONObject.quote(submit)
    // The label is compared with nameOf(button), so a control that was relabelled or swapped since
    // the snapshot is refused as stale_ref rather than clicked.
    val labelJs = JSONObject.quote(label)
    return """
(() => {
$classifyJs
// The card named this exact host (M2): a navigation between the native check and this script fills nothing.
if (location.hostname.toLowerCase().replace(/^www\./, '') !== ${JSONObject.quote(host)}) return 'stale_ref';
const fields = $fields;
// A sign-in card can fill fields before its button appears; it never presses an unobserved control.
const noButton = $signin && $submitEmpty;
const button = noButton ? null : byRef($seq, $submitJs);
if (!noButton && (!button || nameOf(button) !== $labelJs || !visible(button) || button.disabled)) return 'stale_ref';
const els = fields.map(f => byRef($seq, f[0]));
if (els.some(el => !el || !(el instanceof HTMLInputElement || el instanceof HTMLTextAreaElement) || el.disabled || el.readOnly ||
    ['hidden', 'checkbox', 'radio', 'file', 'submit', 'button'].includes((el.getAttribute('type') || '').toLowerCase()))) return 'stale_ref';
// The card named this host; a form that posts elsewhere would carry the values away (second layer).
const away = el => !!el.form && new URL(el.form.getAttribute('action') || location.href, document.baseURI).hostname !== location.hostname;
const formaction = button && button.getAttribute('formaction');
if (els.some(away) || (button && away(button)) || (formaction && new URL(formaction, document.baseURI).hostname !== location.hostname)) return 'not_allowed';
// The fields belong with the button (H2): one form, a password box for a password, a code box for a code, no card box.
if (button && button.form && els.some(el => el.form !== button.form)) return 'not_allowed';
const hintOf = el => [el.getAttribute('autocomplete'), el.name, el.id, el.getAttribute('placeholder'), el.getAttribute('aria-label'),
    ...[...(el.labels || [])].map(l => l.innerText)].join(' ');
const cardHint = /cc-|card|cvv|cvc|(^|[^a-z])pin|کارت|رمز دوم|رمز پویا|شبا/i;
if ($signin && els.some((el, i) => cardHint.test(hintOf(el)) ||
    (fields[i][1] === 'password' && (el.getAttribute('type') || '').toLowerCase() !== 'password') ||
    (fields[i][1] === 'otp' && !sensitive(el)))) return 'not_allowed';
// A code longer than its box goes into the boxes after it, in page order: same form, same box size, all code boxes.
const boxesOf = (el, code) => {
    const size = el.maxLength;
    if (!(el instanceof HTMLInputElement) || size <= 0 || code.length <= size) return [[el, code]];
    const chunks = code.match(new RegExp('[^]{1,' + size + '}', 'g'));
    let scope = el.parentElement;
    const pick = s => [...s.querySelectorAll('input')].filter(b => b.maxLength === size && b.form === el.form && !b.disabled &&
        !b.readOnly && sensitive(b) && !cardHint.test(hintOf(b)) && !['hidden', 'checkbox', 'radio', 'file', 'submit', 'button'].includes((b.getAttribute('type') || '').toLowerCase()));
    for (let up = 0; scope && up < 5 && pick(scope).length < chunks.length; up++) scope = scope.parentElement;
    const all = scope ? pick(scope) : [];
    const boxes = all.slice(all.indexOf(el), all.indexOf(el) + chunks.length);
    return boxes.length === chunks.length && boxes[0] === el ? boxes.map((b, i) => [b, chunks[i]]) : null;
};
const plan = els.map((el, i) => fields[i][1] === 'otp' ? boxesOf(el, fields[i][2]) : [[el, fields[i][2]]]);
if (plan.some(p => !p)) return 'stale_ref';
// Per box: the keys, the value through the page's own setter, then input and change, as a typing person would send.
const put = (el, value) => {
    el.focus();
    const key = value.length === 1 ? value : '';
    if (key) el.dispatchEvent(new KeyboardEvent('keydown', {key, bubbles: true}));
    const proto = el instanceof HTMLTextAreaElement ? HTMLTextAreaElement.prototype : HTMLInputElement.prototype;
    Object.getOwnPropertyDescriptor(proto, 'value').set.call(el, value);
    el.dispatchEvent(new InputEvent('input', {bubbles: true, inputType: 'insertText', data: value}));
    if (key) el.dispatchEvent(new KeyboardEvent('keyup', {key, bubbles: true}));
    el.dispatchEvent(new Event('change', {bubbles: true}));
    el.blur();
};
[].concat.apply([], plan).forEach(([el, value]) => put(el, value));
plan.length = 0;
fields.length = 0;
if (button) button.click();
return 'ok';
})()
""".trimIndent()
}

/** Wraps a page script so a thrown error comes back as a [SCRIPT_ERROR] JSON object carrying the error's name. */
internal fun guardedScript(script: String): String =
    "(() => { try { return (${
        script.trim().trimEnd(*charArrayOf()).trimEnd()
    }); } catch (e) { return JSON.stringify({__script_error: String((e && e.name) || 'Error').slice(0, 40)}); } })()"

/** The name of a script error: its ASCII letters, at most 40, or `Error` when none are left. */
internal fun scriptErrorName(raw: String): String = raw.filter { it in 'A'..'Z' || it in 'a'..'z' }.take(40).ifEmpty { "Error" }

/** Why a snapshot asks for one retry: its [SNAPSHOT_RETRY] reason, taken out of it, or `early_timeout` on a timeout. */
internal fun snapshotRetryReason(result: JSONObject): String? =
    result.remove(SNAPSHOT_RETRY) as? String ?: result.takeIf { it.optString("error") == "timeout" }?.let { "early_timeout" }

/** The error a snapshot gives up with: a page that moved reads as a timeout, anything else as an invalid observation. */
internal fun snapshotGiveUpError(reason: String): String = if (reason == "page_moved") "timeout" else "invalid_observation"
