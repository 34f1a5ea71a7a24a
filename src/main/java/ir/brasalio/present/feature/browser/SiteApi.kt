/*
 * Builds checked requests for the ride, delivery and grocery sites and the JavaScript a web view
 * evaluates inside each site's signed-in page to make them. A caller checks `known`, opens the
 * page `hostOf` names, asks `wantsHere` whether to fetch the phone's location, and calls
 * `request`, whose endpoint `Spec` refuses any misfit argument by returning null. `startScript`
 * turns the `Request` into a self-invoking script that fetches with the page's own sign-in and
 * parks a trimmed result in `window.__cupiSiteApi` under the call id. `pollScript` then takes that
 * result out, and `answer` shapes it. The dedicated view, reason and cancel scripts use the same
 * park-and-poll contract, and each reason script must run in the same page before its cancel
 * script, which reads the list it left.
 */
package ir.brasalio.present.feature.browser

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The site API calls the browser may make on the signed-in page's behalf (Snapp, Snapp Box, Tapsi, Tapsi Box,
 * Snapp Market). [request] maps one endpoint to a request whose every argument is checked before anything is
 * built, [startScript] runs it inside the page with the page's own sign-in, and [pollScript] reads back what it
 * parked.
 */
object SiteApi {
    /**
     * The page host for every endpoint whose prefix matches no other rule in `hostOf`; `BASE` and
     * `API` are also built on it.
     */
    const val HOST = "app.snapp.taxi"
    /**
     * `hostOf` returns this host for `snappbox.` endpoints, and `BOX_API` and all the box scripts
     * call paths under it.
     */
    const val BOX_HOST = "app.snapp-box.com"
    /**
     * `hostOf` returns this host for any endpoint that starts with "tapsi", both `tapsi.` and
     * `tapsibox.`. The calls themselves go to the separate gateway in `TAPSI_API`.
     */
    const val TAPSI_HOST = "app.tapsi.cab"
    /**
     * The page host for `market.` endpoints. Their calls go to a different service host, which is
     * written out in full in each market spec.
     */
    const val MARKET_HOST = "snapp.market"

    const val VERSION = 1

    /**
     * A fully checked call that `startScript` embeds in page script. The method, url and body
     * become quoted JS string literals, and a null body means none is sent. `versionCode` makes
     * the page add an `x-app-version-code` header.
     */
    data class Request(
        val method: String,
        val url: String,
        val body: String?,
        val versionCode: Boolean = false,
        /** False for the maps service, which takes the page's map key instead of cookies. */
        val cookies: Boolean = true,
        /** Which site's token and headers the call uses: snapp, snappbox, tapsi or market. */
        val site: String = "snapp",
        /** Market only: the call needs the signed-in account and sends its token. */
        val signedIn: Boolean = false,
        /**
         * A preview body: when set, a fresh preview is fetched first and its token is put into the body under
         * [tokenField] before [url] is called. Null for every other call.
         */
        val preview: String? = null,
        val previewUrl: String? = null,
        val tokenField: String = "previewToken"
    ) {
        /**
         * True only for site "market". `startScript` then reads the token from the saved site
         * state and appends client query parameters, instead of taking the token-header path.
         */
        val market: Boolean get() = site == "market"
    }

    /**
     * Size caps on caller input. `PLACE` bounds a trimmed market search query, `VOUCHER` bounds
     * the voucher pattern's length, and `LINES` bounds the number of market product lines.
     */
    private object Limits {
        const val PLACE = 60
        const val VOUCHER = 32
        const val LINES = 40
    }

    /**
     * `Regex.matches` needs the whole string to fit, so "AB" passes while "A" or "AB CD" fail.
     * `flat`, `boxRequest` and `tapsiCodeScript` all share this shape.
     */
    private val VOUCHER = Regex("[A-Za-z0-9_-]{2,${Limits.VOUCHER}}")
    /**
     * Ride ids are put straight into URL paths, so `cancelReasons` and `snapp.ride_cancel` refuse
     * anything outside 1-64 of these characters.
     */
    private val RIDE_ID = Regex("[A-Za-z0-9_-]{1,64}")

    /**
     * The base for the ride request, current ride and cancel routes, and for the fetch in
     * `rideViewScript`.
     */
    private val BASE = "https://$HOST/api/api-base"
    private val API = "https://$HOST/api"
    /**
     * Every Snapp Box call uses this base, both the requests `boxRequest` builds and the box
     * scripts.
     */
    private val BOX_API = "https://$BOX_HOST/apk"
    /** Tapsi's calls go through its own gateway, not the site's api path. */
    private const val TAPSI_API = "https://api.tapsi.cab/api"

    /** One end's contact for a delivery order. */
    data class BoxContact(
        val name: String = "", val phone: String = "", val address: String = "",
        val plate: String = "", val unit: String = "", val note: String = ""
    ) { val complete get() = name.isNotBlank() && phone.matches(Regex("09[0-9]{9}")) }

    /**
     * `tapsiBoxOrder` refuses any service key not in this set before it builds a body.
     */
    val tapsiBoxKinds: Set<String> = setOf("BIKE_DELIVERY", "BOX_BIKE_DELIVERY", "DELIVERY")

    /**
     * `boxRequest` refuses a category outside this list. `boxReasonsScript` instead falls back to
     * the first entry when it is given an unlisted category.
     */
    val boxCategories: Set<String> = setOf("bike-without-box", "bike", "car", "carbox", "van", "van-heavy", "truck")
    /**
     * A box place label is 1-60 characters with no control characters, so a label that holds a
     * newline is refused.
     */
    private val LABEL_BOX = Regex("[^\\p{Cc}]{1,60}")

    /** The label each committing endpoint carries. */
    val commitLabels: Map<String, String> = mapOf(
        "snapp.ride_request" to "درخواست سفر اسنپ", "snapp.ride_cancel" to "لغو سفر اسنپ",
        "tapsi.ride_request" to "درخواست سفر تپسی", "tapsibox.order" to "ثبت سفارش تپسی\u200cباکس",
        "snappbox.order" to "ثبت سفارش اسنپ\u200cباکس", "market.order" to "ثبت سفارش اسنپ\u200cمارکت"
    )
    /**
     * A pricing id is 1-120 characters. Besides letters, digits, underscore and hyphen it may hold
     * +, / and =.
     */
    private val BOX_PRICING_ID = Regex("[A-Za-z0-9_+/=-]{1,120}")

    /** Each endpoint's own shape; the values that can travel are checked before a call is built. */
    private val specs: Map<String, Spec> = mapOf(
        // Home: the fare for two legs; the origin may be the place the phone is at.
        "snapp.price" to Spec(
            build = { p, here ->
                val points = point(p.optJSONObject("origin"), here)
                    ?.let { a -> point(p.optJSONObject("destination"), null)?.let { a to it } }
                val v = flat(p, "voucher_code", "category")
                if (points == null || v == null || p.length() != 2 + v.size) null else {
                    // The `points` pair exists only when both ends resolved. The length check has
                    // already made sure the args are exactly origin, destination and whichever
                    // optional keys `flat` returned. For example, {origin, destination, category:
                    // 3} needs length 3, and one more stray key gives 4 and is refused.
                    val (from, to) = points
                    // Coordinates are sent as strings here. The categories array holds the one
                    // checked category or is empty, and voucher_code is always present, as an
                    // empty string when none was given.
                    val body = JSONObject()
                        .put("points", JSONArray(listOf(from, to)
                            .map { JSONObject().put("lat", it.first.toString()).put("lng", it.second.toString()) }))
                        .put("options", JSONObject())
                        .put("categories", JSONArray().also { a -> (v["category"] as? Int)?.let { a.put(it) } })
                        .put("voucher_code", v["voucher_code"] ?: "")
                        .put("locale", "fa").put("os", 6).put("version", 0)
                    // This request uses the default site, so the page reads `accessToken` and
                    // sends it as a Bearer header.
                    Request("POST", "$API/v3/price", body.toString())
                }
            }
        ),
        // Requests a Snapp ride of one service type.
        "snapp.ride_request" to Spec(build = { p, here ->
            val v = flat(p, "voucher_code")
            val from = point(p.optJSONObject("origin"), here)
            val to = point(p.optJSONObject("destination"), null)
            val service = (p.opt("service_type") as? Number)?.toInt()?.takeIf { it in 1..999 }
            if (v == null || p.length() != 3 + v.size || from == null || to == null || service == null) null else {
                // Only the origin may be "here", because the destination is resolved with a null
                // `here`. The coordinates go in as numbers, and the recipient-pays flag is always
                // false.
                val body = JSONObject()
                    .put("origin_lat", from.first).put("origin_lng", from.second)
                    .put("destination_lat", to.first).put("destination_lng", to.second)
                    .put("service_type", service).put("is_paid_by_recipient", false)
                // Unlike the fare body, this body carries voucher_code only when one was given.
                v["voucher_code"]?.let { body.put("voucher_code", it) }
                // `versionCode = true` makes the page script add the `x-app-version-code` header
                // to this call.
                Request("POST", "$BASE/v2/passenger/ride", body.toString(), versionCode = true)
            }
        }),
        // Cancels a Snapp ride in its waiting or in-ride state, with an optional reason id.
        "snapp.ride_cancel" to Spec(build = build@{ p, _ ->
            if (p.length() !in 2..3) return@build null
            // `optString` turns a missing or non-string id into text, and `RIDE_ID` then decides.
            // A missing key becomes "", which fails the pattern and ends the build.
            val id = p.optString("ride_id").takeIf { RIDE_ID.matches(it) } ?: return@build null
            // The state becomes the last path segment, so only the two states the cancel route has
            // get through.
            val state = p.optString("state").takeIf { it == "waiting" || it == "inride" } ?: return@build null
            // When reason_id is present it must be a number whose whole part is 1-99999, or the
            // call is refused. When it is absent, `reason` is null.
            val reason = if (p.has("reason_id")) (p.opt("reason_id") as? Number)?.toInt()
                ?.takeIf { it in 1..99_999 } ?: return@build null else null
            // Three keys with no reason means the third key is not reason_id. For example,
            // {ride_id, state, note} is refused here.
            if (p.length() == 3 && reason == null) return@build null
            // The PATCH carries a body only when a reason was given. Otherwise the body is null
            // and the page sends none.
            Request("PATCH", "$BASE/v2/passenger/ride/$id/cancel/$state",
                reason?.let { JSONObject().put("cancellation_reason_id", it).toString() })
        }),
        "snapp.ride_current" to Spec(
            build = { p, _ -> if (p.length() != 0) null else Request("GET", "$BASE/v2/passenger/ride", null) }
        ),
        "tapsi.price" to Spec(build = { p, here -> tapsiPrice(p, here) }),
        // Tapsi's smart-location list.
        "tapsi.places" to Spec(build = { p, _ ->
            if (p.length() != 0) null else Request("GET", "$TAPSI_API/v2/smartLocation", null, site = "tapsi")
        }),
        // Tapsi: request a ride of one service kind; its token comes from a fresh preview in the page.
        "tapsi.ride_request" to Spec(build = { p, here -> tapsiRide(p, here) }),
        "tapsibox.price" to Spec(build = { p, here -> tapsiBoxPrice(p, here) }),
        "tapsibox.order" to Spec(build = { p, here -> tapsiBoxOrder(p, here, null) }),
        // Snapp Box: price a delivery, or submit it with the priced offer (its pricing id and fare).
        "snappbox.price" to Spec(build = { p, here -> boxRequest(p, here, null) }),
        "snappbox.order" to Spec(build = { p, here -> boxRequest(p, here, null, true) }),
        // Snapp Market: search its products near a point, read its shop suggestions for them, then build a cart.
        "market.search" to Spec(build = { p, here ->
            if (p.length() != 2) null else (p.optString("query").trim()
                .takeIf { p.opt("query") is String && it.length in 1..Limits.PLACE })
                ?.let { q -> near(p, here)?.let { at ->
                    Request("GET", "https://svc.snapp.market/mobile/v3/product-vendors/search" +
                        "?product_grouping_enabled=false&page=0&query=${enc(q)}&new_search=1&new_design=0" +
                        "&superType%5B%5D=4&size=20&origin=sl-search&source=2$at", null, site = "market") } }
        }),
        "market.shops" to Spec(build = { p, here ->
            if (p.length() != 2) null else lines(p.optJSONArray("products"))?.let { lines ->
                near(p, here)?.let { at ->
                    val products = JSONArray(); for ((id, n) in lines)
                        // Each line becomes one object. The whole array is then URL-encoded as a
                        // single query value.
                        products.put(JSONObject().put("product_id", id).put("quantity", n))
                    // `near` appends "&lat=…&long=…" after the fixed query. In the page, the
                    // market branch then appends client, deviceType and appVersion.
                    Request("GET", "https://svc.snapp.market/express-vendor/vendor-switch/suggestions" +
                        "?products=${enc(products.toString())}&pro_client=false&pro_discount=0&active_cpc=false$at",
                        null, site = "market")
                } }
        }),
        // The account's saved delivery addresses.
        "market.addresses" to Spec(build = { p, _ ->
            if (p.length() != 0) null else Request("GET", "https://svc.snapp.market/mobile/v3/butler/address/list?",
                null, site = "market", signedIn = true) }),
        // Adds the products to the cart, one increment action per item.
        "market.cart_add" to Spec(build = { p, _ ->
            if (p.length() != 3) null else {
                // The type is checked on `opt`, because `optString` would turn a number into text.
                // The code must be 3-16 letters or digits.
                val code = p.optString("shop_code").takeIf { p.opt("shop_code") is String && it.matches(Regex("[A-Za-z0-9]{3,16}")) }
                // A Double is refused so that a fractional shop id cannot be truncated onto
                // another id. Int and Long values pass, within 1 to 2,000,000,000.
                val vendor = (p.opt("shop_id") as? Number)?.takeIf { it !is Double }?.toLong()
                    ?.takeIf { it in 1..2_000_000_000L }
                // `lines` already caps each quantity at 20 and the line count at 40. This check
                // also caps the total: ten lines of 20 (200) pass, eleven lines of 20 (220) are
                // refused.
                val products = lines(p.optJSONArray("products"))?.takeIf { l -> l.sumOf { it.second } <= 200 }
                // If any of the three checks failed the call is refused. With exactly three keys
                // and all three found, no other key is present.
                if (code == null || vendor == null || products == null) null else {
                    val actions = JSONArray()
                    // The body gets one INCREMENT action per unit. Product 5 at quantity 3 becomes
                    // three identical actions, so the cart ends up at the quantity asked for.
                    for ((id, n) in products) repeat(n) { actions.put(JSONObject()
                        .put("id", id).put("type", "INCREMENT").put("vendor_id", vendor.toString())) }
                    // In the page, `app_version` and the UDID cookie are added to this body before
                    // it is sent. `signedIn` makes the script park signin_needed when there is no
                    // signed-in account.
                    Request("POST", "https://svc.snapp.market/cart/v1?",
                        JSONObject().put("actions", JSONObject().put("products", actions)
                            .put("source", JSONObject().put("name", "PWA"))
                            .put("vendor", JSONObject().put("code", code))).put("platform", "PWA").toString(),
                        site = "market", signedIn = true) } }
        }),
        "market.cart" to Spec(build = { p, _ ->
            if (p.length() != 1) null else marketCart(p)?.let {
                // The cart id has already matched the UUID shape, so it can sit in the path as it
                // is.
                Request("GET", "https://svc.snapp.market/cart/v1/$it?", null, site = "market", signedIn = true) }
        }),
        // Sets the cart's delivery address (0: the one the site delivers to now) and, optionally, its bank.
        "market.cart_set" to Spec(build = build@{ p, _ ->
            val id = marketCart(p) ?: return@build null
            // Only these three keys may appear. `cart_id` itself was already required by
            // `marketCart` on the line above.
            if (p.keys().asSequence().any { it !in setOf("cart_id", "address_id", "bank") }) return@build null
            // A missing address_id becomes 0. A given one must arrive as an Int JSON value in 1 to
            // 2,000,000,000, so a Long-sized or fractional value is refused.
            val address = when { !p.has("address_id") -> 0L
                else -> (p.opt("address_id") as? Int)?.toLong()?.takeIf { it in 1..2_000_000_000L } ?: return@build null }
            // The bank must be a key of `marketBanks` and becomes (code, id); for example "mellat"
            // becomes "mellat" to 7. An unknown code refuses the whole call.
            val bank = if (p.has("bank")) (p.optString("bank").let { code -> marketBanks[code]?.let { n -> code to n } }
                ?: return@build null) else null
            // The address action is always present. When its id is 0, the page replaces it with
            // the account's active address id, or drops the action when there is none.
            val actions = JSONObject().put("source", JSONObject().put("name", "PWA"))
                .put("address", JSONObject().put("id", address))
            // The bank action sends both the numeric id and the code.
            if (bank != null) actions.put("bank", JSONObject().put("id", bank.second).put("code", bank.first))
            // A PUT to the cart's own path replaces the cart's actions; the id was checked by
            // `marketCart`.
            Request("PUT", "https://svc.snapp.market/cart/v1/$id?",
                JSONObject().put("actions", actions).put("platform", "PWA").toString(), site = "market", signedIn = true)
        }),
        "market.order" to Spec(build = { p, _ ->
            if (p.length() != 1) null else marketCart(p)?.let {
                // This body has cart_id and no actions, so the page adds the device id under
                // `udid` rather than `UDID`.
                Request("POST", "https://svc.snapp.market/oms/v1/orders?",
                    JSONObject().put("cart_id", it).put("device", "PWA").put("platform", "PWA").toString(),
                    site = "market", signedIn = true) }
        }),
        // Snapp's map recommendations; this service takes the page's map key instead of cookies.
        "snapp.places" to Spec(build = { p, _ ->
            if (p.length() != 0) null else Request("GET",
                "https://api.snappmaps.ir/recommendation/v1?location=35.6997,51.3380&reason=app-open", null,
                cookies = false)
        })
    )

    /** True if the endpoint is one we can build at all. */
    fun known(endpoint: String): Boolean = specs.containsKey(endpoint)

    /** The host whose page runs an endpoint's call, from the endpoint's prefix. */
    fun hostOf(endpoint: String): String = when {
        // `hostOf` picks the page by prefix. Note that the bare "tapsi" prefix further down also
        // catches `tapsibox.`, which gives both the same page host.
        endpoint.startsWith("snappbox.") -> BOX_HOST
        endpoint.startsWith("market.") -> MARKET_HOST
        endpoint.startsWith("tapsi") -> TAPSI_HOST
        else -> HOST
    }

    /**
     * The request an allowed call reads as, or null when the arguments do not fit the endpoint.
     * [here] is the point the phone is at, used where a point asks for "here".
     */
    fun request(endpoint: String, params: JSONObject, here: Pair<Double, Double>? = null): Request? =
        specs[endpoint]?.build(params, here)

    /**
     * True when origin or at is given as a "here" object. The caller must then pass `here` to
     * `request`, because `point` resolves "here" to that argument and fails when it is null.
     */
    fun wantsHere(params: JSONObject): Boolean =
        params.optJSONObject("origin")?.has("here") == true || params.optJSONObject("at")?.has("here") == true

    /**
     * The page-side script for a request: it reads the right token itself, fires, and parks the trimmed answer
     * (or the failure's reason) under [callId] for [pollScript].
     */
    fun startScript(callId: String, request: Request): String {
        // The call id is the store key in the page and also text inside the script. This shape
        // limits it to lowercase letters and digits, and every script builder and `pollScript`
        // apply the same check.
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // A Kotlin null becomes the JS literal null, and any string becomes a quoted JS string
        // literal through `JSONObject.quote`.
        fun quoted(value: String?) = value?.let(JSONObject::quote) ?: "null"
        val url = quoted(request.url)
        // The page-side expression that reads the site's sign-in.
        val raw = when (request.site) {
            "snappbox" -> "localStorage.getItem('accessTokenBox')"
            "tapsi" -> "(localStorage.getItem('isSignedIn')==='true'?'cookie':'')"
            else -> "localStorage.getItem('accessToken')"
        }
        // Only requests that carry a preview get the chain, which `tapsiRide` and `tapsiBoxOrder`
        // set. The chain's own `return` runs before the plain fetch inside the `keyed` callback.
        val chain = if (request.preview == null) "" else tapsiPreviewChain(request, url)
        // The script runs in this order: trim helper, a 12-second abort, site token and headers,
        // the map key promise, market body patching, then the fetch. Answers over 400000
        // characters are not parsed. A result longer than 20000 characters is trimmed again with
        // array caps of 30, then 10, then 3. The script returns "started" at once, so the result
        // can only be read through `pollScript`.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
var drop=new RegExp(${JSONObject.quote(SENSITIVE_KEYS)},'i');
function trim(v,d,cap){
  if(v&&typeof v==='object'){
    if(d>=6)return null;
    if(Array.isArray(v))return v.slice(0,cap).map(function(x){return trim(x,d+1,cap);});
    var o={};Object.keys(v).slice(0,60).forEach(function(k){if(!drop.test(k))o[k.slice(0,40)]=trim(v[k],d+1,cap);});return o;}
  if(typeof v==='string')return v.replace(/\s+/g,' ').trim().slice(0,120);
  return (typeof v==='number'||typeof v==='boolean'||v===null)?v:null;}
function done(r){store[id]=r;}
try{
  var ctl=new AbortController();var timer=setTimeout(function(){ctl.abort();},12000);
  var url=$url;var market=${request.market};var headers;
  if(market){
    // Snapp Market keeps its token (a guest one too) in its saved site state; only the signed-in calls send it.
    var st={};try{st=JSON.parse(localStorage.getItem('persist:siteState')||'{}');}catch(e){}
    function part(k){try{var v=JSON.parse(st[k]||'null');return typeof v==='string'?JSON.parse(v):v;}catch(e){return null;}}
    var auth=part('auth')||{};var user=part('user')||{};
    var mtoken=auth.authTokens&&auth.authTokens.data&&auth.authTokens.data.accessToken;
    var known=!!(user.information&&user.information.data&&user.information.data.user);
    if(${request.signedIn}&&(!mtoken||!known)){done({error:'signin_needed'});return 'started';}
    var seen=performance.getEntriesByType('resource').map(function(e){return /[?&]appVersion=([0-9.]{3,20})/.exec(e.name);}).filter(Boolean)[0];
    var appv=seen?seen[1]:'1.404.127';
    url+=(url.indexOf('?')<0?'?':'&')+'client=PWA&deviceType=PWA&appVersion='+appv;
    headers={'Content-Type':'application/json'};if(${request.signedIn})headers['Authorization']='Bearer '+mtoken;
  }else{
  // Tapsi signs in with its cookie; the page marks it in `isSignedIn` (its token key is only for its socket).
  var raw=$raw;
  var token=raw?String(raw).replace(/^"|"$/g,''):'';
  if(!token){done({error:'signin_needed'});return 'started';}
  headers={'Authorization':'Bearer '+token,'Content-Type':'application/json','App-Version':'pwa',
    'x-app-name':'passenger-pwa','x-app-version':'v18.50.1','locale':'fa-IR'};
  // Snapp Box's page sends its token as is and these headers (seen live, 2026-12-11).
  if(${request.site == "snappbox"})headers={'Authorization':token,'Content-Type':'application/json','locale':'fa-IR',
    'Accept-Language':'fa-IR','platform':'web','clientType':'pwa','appVersion':'6.4.924'};
  // Tapsi's page sends no token header, only this line (its createXAgent, 2026-12-12).
  if(${request.site == "tapsi"})headers={'Content-Type':'application/json',
    'x-agent':'v2.2|passenger|WEBAPP|9.4.1||'+String(navigator.appVersion||'').split(' ')[0]};
  }
  // Snapp's map services (seen on its own /favorites page, 2026-12-09) also need the page's public map key: from its
  // runtime config, else from its own main script, as the page itself falls back to. Kept in the page, never sent on.
${if (request.cookies) NO_KEY else MAP_KEY}  if(${request.versionCode})headers['x-app-version-code']='0';
  var init={method:${quoted(request.method)},headers:headers,signal:ctl.signal,credentials:${if (request.cookies) "'include'" else "'omit'"}};
  var sent=${quoted(request.body)};
  // The site's own cart body also carries its device id, the UDID cookie (2026-12-12: without it the cart said 401).
  if(market&&sent!==null){try{var b=JSON.parse(sent);b.app_version=appv;
    var ud=(document.cookie.match(/(?:^|;\s*)UDID=([^;]+)/)||[])[1];
    // The order submit names it `udid`, the cart `UDID` (both seen live 2026-12-12).
    if(ud){if(b.cart_id&&!b.actions)b.udid=decodeURIComponent(ud);else b.UDID=decodeURIComponent(ud);}
    // Address id 0: the address the site delivers to now; none there: no address action.
    if(b.actions&&b.actions.address&&b.actions.address.id===0){var aa=user.activeAddress&&+user.activeAddress.id;
      if(aa)b.actions.address.id=aa;else delete b.actions.address;}
    sent=JSON.stringify(b);}catch(e){}}
  if(sent!==null)init.body=sent;
  keyed.then(function(key){
    if(!${request.cookies}){if(!key)throw new Error('no map key');headers['X-Smapp-Key']=key;}
$chain    return fetch(url,init);
  }).then(function(res){
    clearTimeout(timer);
    return res.text().then(function(text){
      var data=null;
      if(text.length<=400000){try{data=JSON.parse(text);}catch(e){data=null;}}
      // Tapsi's preview nests too deep for the trim and carries its ride token: the page keeps the whole answer
      // (the ride request reads the token here) and sends on services with plain prices only.
      var tp=(${request.site == "tapsi"}&&data)?((data.data&&Array.isArray(data.data.categories))?data.data
        :(Array.isArray(data.categories)?data:null)):null;
      if(tp){
        window.__cupiTapsiPreview=tp;var d=tp;
        data={ttl:d.ttl,from:d.origin&&d.origin.shortAddress,to:(d.destinations&&d.destinations[0]||{}).shortAddress,
          categories:d.categories.slice(0,8).map(function(c){return {key:c.key,title:c.title,items:(c.items||[]).slice(0,12)
            .map(function(i){var s=i.service||i;return {key:s.key,isAvailable:s.isAvailable,subtitle:s.subtitle,
              defaultPriceStep:s.defaultPriceStep,prices:(s.prices||[]).map(function(p){return p.passengerShare;}),
              discounts:(s.prices||[]).map(function(p){return p.discount||0;})};})};})};
      }
      // Snapp Market's bank link is longer than the trim keeps: the phone takes it whole and never sends it on.
      var pay=(market&&data&&typeof data.pay_url==='string'&&/^https:\/\//.test(data.pay_url))?data.pay_url.slice(0,2000):null;
      var out=trim(data,0,30);
      if(JSON.stringify(out).length>20000)out=trim(data,0,10);
      if(JSON.stringify(out).length>20000)out=trim(data,0,3);
      if(pay&&out&&typeof out==='object')out.pay_url=pay;
      done({status:res.status,data:out});
    });
  }).catch(function(e){clearTimeout(timer);done({error:(e&&e.name==='AbortError')?'timeout':'unavailable'});});
}catch(e){done({error:'unavailable'});}
return 'started';})()
""".trimIndent()
    }

    /**
     * Watches one Snapp Box order (or, without a valid id, the first ongoing one) with the page's own token;
     * only a chat-sized summary of the order and its driver leaves the page.
     */
    fun boxViewScript(callId: String, orderId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // A badly shaped order id does not fail. It becomes empty, which switches to the
        // ongoing-orders list and lets `find` accept the first order it meets.
        val id = orderId.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) } ?: ""
        // With an id the script fetches that one order. Without one it fetches the first page of
        // at most ten ongoing orders.
        val url = if (id.isEmpty()) "$BOX_API/v4/orders?type=ONGOING&pageNumber=1&pageSize=10" else "$BOX_API/v4/orders/$id"
        // `find` searches up to depth 5 and 60 children per level. It returns the first non-array
        // object that has a string status and an id or orderId, matching `want` when set. A
        // non-200 status is parked as an error. The fare prefers finalCustomerFare, and atPickup
        // is true when a pickup terminal is ARRIVED_AT_PICKUP.
        return """
(function(){
var id=${JSONObject.quote(callId)};var want=${JSONObject.quote(id)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
function s(v,n){return (typeof v==='string'||typeof v==='number')?String(v).replace(/\s+/g,' ').trim().slice(0,n):'';}
function find(o,d){
  if(!o||typeof o!=='object'||d>5)return null;
  if(!Array.isArray(o)&&typeof o.status==='string'&&(o.id!=null||o.orderId!=null)&&(!want||String(o.id||o.orderId)===want))return o;
  var ks=Array.isArray(o)?o:Object.keys(o).map(function(k){return o[k];});
  for(var i=0;i<ks.length&&i<60;i++){var f=find(ks[i],d+1);if(f)return f;}
  return null;}
try{
  var raw=localStorage.getItem('accessTokenBox');
  var token=raw?String(raw).replace(/^"|"$/g,''):'';
  if(!token){store[id]={error:'signin_needed'};return 'started';}
  fetch(${JSONObject.quote(url)},{headers:{'Authorization':token,'Content-Type':'application/json','locale':'fa-IR',
    'Accept-Language':'fa-IR','platform':'web','clientType':'pwa','appVersion':'6.4.924'},credentials:'include'})
  .then(function(res){return res.json().then(function(j){
    if(res.status!==200){store[id]={error:'status',status:res.status};return;}
    var o=find(j,0);if(!o){store[id]={order:null};return;}
    var dr=o.driverData||o.driver||{};
    var at=(o.terminals||[]).some(function(t){return t&&String(t.type||'').toLowerCase()==='pickup'&&t.status==='ARRIVED_AT_PICKUP';});
    var fare=o.finalCustomerFare!=null?o.finalCustomerFare:o.customerFare;
    store[id]={order:{id:s(o.id||o.orderId,80),status:s(o.status,40),kind:s(o.deliveryCategory,30),
      name:s(o.driverName||dr.name||dr.driverName,60),photo:s(o.driverImageUrl||dr.imageUrl||dr.driverImageUrl||dr.avatar,300),
      plate:s(o.driverPlateNumber||o.plateNumber||dr.plateNumber,30),
      vehicle:s(o.driverVehicleModel||o.vehicleModel||dr.vehicleModel,60),phone:s(o.driverPhoneNumber||dr.phoneNumber,20),
      eta:typeof o.driverETA==='number'?o.driverETA:null,fare:typeof fare==='number'?fare:null,atPickup:at}};
  });}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** Snapp Box's cancel reasons for an order's category and step; an unknown category or step falls back to
     *  the site's defaults. The list stays in the page for [boxCancelScript]. */
    fun boxReasonsScript(callId: String, category: String, step: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // An unlisted category falls back to the first listed one rather than failing the call.
        val kind = category.takeIf { it in boxCategories } ?: "bike-without-box"
        // The step must be 2-40 uppercase letters or underscores, otherwise PENDING is used.
        val at = step.takeIf { it.matches(Regex("[A-Z_]{2,40}")) } ?: "PENDING"
        // Both query values were either checked or replaced by a default above, so they go into
        // the query without encoding.
        val url = "$BOX_API/v3/feedback/predefined-feedback/cancellation-reasons" +
            "?groupName=customer&validUserType=CUSTOMER&deliveryCategory=$kind&orderStep=$at"
        // The full list is kept in `window.__cupiBoxReasons` so that `boxCancelScript` in the same
        // page can send the site's own reason object back. Only the id, a trimmed name and the
        // comment flag are parked. Any failure parks an empty list rather than an error.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
try{
  var t=String(localStorage.getItem('accessTokenBox')||'').replace(/^"|"$/g,'');
  if(!t){store[id]={error:'signin_needed'};return 'started';}
  var h={'Authorization':t,'Content-Type':'application/json','locale':'fa-IR','Accept-Language':'fa-IR',
    'platform':'web','clientType':'pwa','appVersion':'6.4.924'};
  fetch(${JSONObject.quote(url)},{headers:h,credentials:'include'}).then(function(r){return r.json();}).then(function(j){
    var list=(j&&j.body&&j.body.reasons)||(j&&j.data&&j.data.reasons)||(j&&j.reasons)||[];
    window.__cupiBoxReasons=list;
    store[id]={reasons:list.slice(0,20).map(function(x){return {id:Number(x.id)||0,
      name:String(x.displayName||x.title||x.text||x.name||'').replace(/\s+/g,' ').trim().slice(0,80),comment:!!x.comment};})};
  }).catch(function(){store[id]={reasons:[]};});
}catch(e){store[id]={reasons:[]};}
return 'started';})()
""".trimIndent()
    }

    /** Cancels a Snapp Box order with the reason [reasonId] from the list [boxReasonsScript] left in the page,
     *  adding [text] (control characters dropped, at most 200) where the reason takes a comment. */
    fun boxCancelScript(callId: String, orderId: String, reasonId: Int, text: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // The order id is embedded both as a JS string and inside the cancel body, so it is held
        // to this shape.
        require(orderId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "order id" }
        // `reasonId` is written into the script as a bare number and compared with `Number(id)` of
        // the stored list. If reasons were never fetched in this page, the list is empty and the
        // script parks no_reason. The chosen reason is deep-copied before a comment is added, so
        // the stored list stays unchanged.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
try{
  var t=String(localStorage.getItem('accessTokenBox')||'').replace(/^"|"$/g,'');
  if(!t){store[id]={error:'signin_needed'};return 'started';}
  var h={'Authorization':t,'Content-Type':'application/json','locale':'fa-IR','Accept-Language':'fa-IR',
    'platform':'web','clientType':'pwa','appVersion':'6.4.924'};
  var list=window.__cupiBoxReasons||[];var pick=null;
  for(var i=0;i<list.length;i++){if(Number(list[i].id)===$reasonId){pick=list[i];break;}}
  if(!pick){store[id]={error:'no_reason'};return 'started';}
  var reason=JSON.parse(JSON.stringify(pick));
  var text=${JSONObject.quote(text.filter { !it.isISOControl() }.take(200))};
  if(pick.comment)reason.comment=text;
  fetch(${JSONObject.quote("$BOX_API/v1/customer/cancel_order")},{method:'POST',headers:h,credentials:'include',
    body:JSON.stringify({orderId:${JSONObject.quote(orderId)},customerCancelReason:reason})})
  .then(function(r){return r.text().then(function(b){var m='';try{var j=JSON.parse(b);m=String((j&&(j.message||(j.data&&j.data.message)))||'').slice(0,160);}catch(e){}
    store[id]={status:r.status,message:m};});}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** Snapp Box's voucher codes, read with the page's own token (at most ten). */
    fun boxVoucherScript(callId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // `walk` stops after ten codes and at depth 5. An object whose code fits the voucher shape
        // is taken whole and is not searched further, so codes nested inside it are skipped.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
function s(v,n){return (typeof v==='string'||typeof v==='number')?String(v).replace(/\s+/g,' ').trim().slice(0,n):'';}
var out=[];
function walk(o,d){
  if(!o||typeof o!=='object'||d>5||out.length>=10)return;
  if(Array.isArray(o)){o.forEach(function(x){walk(x,d+1);});return;}
  var code=o.voucherCode||o.code||o.promoCode;
  if(typeof code==='string'&&/^[A-Za-z0-9_-]{2,32}${'$'}/.test(code)){
    out.push({code:code,title:s(o.title||o.voucherTitle||o.name,60),about:s(o.voucherDescription||o.description||o.subtitle,120)});return;}
  Object.keys(o).forEach(function(k){walk(o[k],d+1);});}
try{
  var raw=localStorage.getItem('accessTokenBox');
  var token=raw?String(raw).replace(/^"|"$/g,''):'';
  if(!token){store[id]={error:'signin_needed'};return 'started';}
  fetch(${JSONObject.quote("$BOX_API/v1/voucher/list")},{headers:{'Authorization':token,'Content-Type':'application/json',
    'locale':'fa-IR','Accept-Language':'fa-IR','platform':'web','clientType':'pwa','appVersion':'6.4.924'},credentials:'include'})
  .then(function(res){return res.json().then(function(j){walk(j,0);store[id]={vouchers:out};});})
  .catch(function(){store[id]={vouchers:[]};});
}catch(e){store[id]={vouchers:[]};}
return 'started';})()
""".trimIndent()
    }

    /** The rider's current Snapp ride, read with the page's own token and reduced to a fixed shape before
     *  anything leaves the page; no ride reads as `ride:null`. */
    fun rideViewScript(callId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // The ride is read from data.ride, else data.started_ride. A non-200 status parks an error
        // before the ride is shaped, and a missing ride_info parks `ride:null`. State is the
        // numeric current_state, 0 when it is absent, and each plate part is cut to 3 or 4
        // characters.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
function s(v,n){return typeof v==='string'?v.replace(/\s+/g,' ').trim().slice(0,n):'';}
try{
  var raw=localStorage.getItem('accessToken');
  var token=raw?String(raw).replace(/^"|"$/g,''):'';
  if(!token){store[id]={error:'signin_needed'};return 'started';}
  fetch(${JSONObject.quote("$BASE/v2/passenger/ride")},{headers:{'Authorization':'Bearer '+token,'Content-Type':'application/json',
    'App-Version':'pwa','x-app-name':'passenger-pwa','x-app-version':'v18.50.1','locale':'fa-IR'},credentials:'include'})
  .then(function(res){return res.json().then(function(j){
    var d=j&&j.data||{};var r=d.ride||d.started_ride||null;var info=r&&r.ride_info;
    if(res.status!==200){store[id]={error:'status',status:res.status};return;}
    if(!info){store[id]={ride:null};return;}
    var dr=r.driver||{};var plate=dr.plate||{};
    store[id]={ride:{ride_id:s(String(info.ride_id||''),64),state:Number(info.current_state)||0,
      final_price:typeof info.final_price==='number'?info.final_price:null,
      name:s(dr.driver_name,60),photo:s(dr.image_url||dr.driver_photo,300),vehicle:s(dr.vehicle_model,60),
      plate_url:s(dr.plate_number_url,300),phone:s(String(dr.cellphone||''),20),
      plate:{a:s(String(plate.part_a==null?'':plate.part_a),3),c:s(String(plate.character==null?'':plate.character),3),
        b:s(String(plate.part_b==null?'':plate.part_b),4),i:s(String(plate.iran_id==null?'':plate.iran_id),3)}}};
  });}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** Reads the parked result for [callId] back and clears it; 'null' while nothing is parked. */
    fun pollScript(callId: String): String {
        // `pollScript` uses the same call-id shape as the script that parked the result, so that
        // both address the same store key.
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        val quoted = JSONObject.quote(callId)
        // The parked entry is deleted once it is read, so a second poll returns the string 'null'.
        // `answer` reads that string as nothing parked.
        return "(function(){var s=window.__cupiSiteApi;var r=s&&s[$quoted];if(!r)return 'null';delete s[$quoted];return JSON.stringify(r);})()"
    }

    /** Turns what [pollScript] returned into the answer: the parked error, else the status and its data;
     *  nothing parked, or nothing readable, reads as a timeout. */
    fun answer(raw: String?): JSONObject {
        // Both a Kotlin null and the literal string "null" mean nothing is parked yet, and both
        // read as a timeout.
        if (raw == null || raw == "null") return JSONObject().put("error", "timeout")
        // Text that is not a JSON object also reads as a timeout.
        val parked = runCatching { JSONObject(raw) }.getOrNull()
            ?: return JSONObject().put("error", "timeout")
        // A parked error, such as signin_needed or no_reason, passes through as it is.
        val error = parked.optString("error")
        if (error.isNotEmpty()) return JSONObject().put("error", error)
        // The default of -1 makes a result with no status fail the range check below.
        val status = parked.optInt("status", -1)
        // A status missing or outside HTTP's 100-599 becomes invalid_observation. The view and
        // reason scripts park results without a status, so they land here unless they parked an
        // error.
        if (status !in 100..599) return JSONObject().put("error", "invalid_observation")
        // Only the status and the data are kept. Other parked fields, such as the message the
        // cancel scripts park, are not copied.
        return JSONObject().put("status", status).also {
            if (parked.has("data")) it.put("data", parked.get("data"))
        }
    }

    /**
     * Wraps one endpoint's builder. The builder gets the raw args and the phone's point, returns
     * null on any misfit, and `request` passes that null on.
     */
    private class Spec(val build: (JSONObject, Pair<Double, Double>?) -> Request?)

    /** The bank ids Snapp Market's cart takes, by bank code. */
    val marketBanks: Map<String, Int> = mapOf("saman" to 1, "mellat" to 7, "parsian" to 6)

    /**
     * The UUID layout: hex groups of 8, 4, 4, 4 and 12 joined by hyphens.
     */
    private val MARKET_CART = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")

    /**
     * One line for a market cart: its item count, the shop's name (control characters dropped, at most 40)
     * and the payable total, at most 120 characters.
     */
    fun marketOrderLine(cart: JSONObject): String {
        var count = 0
        val products = cart.optJSONArray("products")
        /**
         * A product object with no quantity counts as 1, and a non-object entry counts as 0. For
         * example, [{quantity:2},{}] gives 3.
         */
        for (i in 0 until (products?.length() ?: 0)) count += products?.optJSONObject(i)?.optInt("quantity", 1) ?: 0
        /**
         * A missing prices object or total gives 0.
         */
        val total = cart.optJSONObject("prices")?.optLong("total") ?: 0L
        /**
         * Control characters are removed and the name is cut to 40 characters. A name that ends up
         * empty omits the shop part.
         */
        val shop = cart.optJSONObject("vendor")?.optString("name").orEmpty()
            .filter { !it.isISOControl() }.trim().take(40)
        /**
         * The count part always comes first. The parts are joined with a middle dot, and the
         * joined line is cut at 120 characters even mid-word.
         */
        return buildList {
            add(groupDigits(count.toString()) + " کالا")
            if (shop.isNotEmpty()) add("از $shop")
            add("جمع ${groupDigits(total.toString())} تومان")
        }.joinToString(" · ").take(120)
    }

    /** The payment link of a market order: only an https link that is a payment page, else null. */
    fun marketPayUrl(data: JSONObject?): String? =
        data?.optString("pay_url")?.takeIf { it.startsWith("https://") && paymentPage(it) }

    /** Market's own coordinate shape (the app's persisted `user.activeCoordinates`) parsed to a point; null on
     *  anything else, or on a point outside Iran's box. */
    fun marketPoint(raw: String?): Pair<Double, Double>? = raw?.let { runCatching {
        // The first element is latitude and the second longitude. [35.7, 51.4] passes, while
        // [51.4, 35.7] falls outside the box and gives null; so do non-arrays, short arrays and
        // non-numbers.
        val a = JSONArray(it); Pair(a.getDouble(0), a.getDouble(1)).takeIf { (lat, lng) -> lat in 24.0..40.5 && lng in 43.0..64.0 }
    }.getOrNull() }

    /** Reads Snapp Market's current delivery point from its saved site state, as a JSON pair or ''. */
    const val MARKET_POINT_JS = "(function(){try{var st=JSON.parse(localStorage.getItem('persist:siteState')||'{}');var u=JSON.parse(st.user||'{}');if(typeof u==='string')u=JSON.parse(u);var c=u&&u.activeCoordinates;return c&&typeof c.latitude==='number'&&typeof c.longitude==='number'?JSON.stringify([c.latitude,c.longitude]):'';}catch(e){return '';}})()"

    /** A point in Tapsi's own shape. */
    private fun tapsiPoint(p: Pair<Double, Double>) =
        JSONObject().put("latitude", p.first).put("longitude", p.second)

    /**
     * Tapsi's ride preview, built from the two legs and nothing else. Its answer carries Tapsi's ride token,
     * which the page keeps; only the services and their prices are sent on.
     */
    internal fun tapsiPrice(params: JSONObject, here: Pair<Double, Double>?): Request? {
        // Only origin and destination are accepted; unlike the Snapp fare there are no optional
        // keys.
        if (params.keys().asSequence().any { it != "origin" && it != "destination" }) return null
        // The origin may be "here". The destination is resolved with a null `here`, so a "here"
        // destination fails.
        val from = point(params.optJSONObject("origin"), here) ?: return null
        val to = point(params.optJSONObject("destination"), null) ?: return null
        // Every other preview field is a fixed default, so nothing but the two points comes from
        // the caller.
        val body = JSONObject()
            .put("origin", tapsiPoint(from))
            .put("destinations", JSONArray().put(tapsiPoint(to)))
            .put("rider", JSONObject.NULL).put("needTrunk", false).put("silentMode", false)
            .put("waitingTime", 0).put("gateway", "CAB").put("initiatedVia", "WEB")
            .put("metadata", JSONObject())
        // For site "tapsi" the page sends only the x-agent header and relies on its cookie. The
        // page keeps the whole preview in `window.__cupiTapsiPreview` and parks a reduced summary.
        return Request("POST", "$TAPSI_API/v3/ride/preview", body.toString(), site = "tapsi")
    }

    /** A service kind in Tapsi's own key shape; anything else is refused before a call is built. */
    private val TAPSI_SERVICE = Regex("[A-Z_]{2,40}")

    /** Tapsi: a ride of one service kind at a price step 0-3, sent after a fresh preview whose token it carries. */
    internal fun tapsiRide(params: JSONObject, here: Pair<Double, Double>?): Request? {
        // `tapsiRide` accepts only these four keys. `price_step` is optional and `service` is
        // required.
        if (params.keys().asSequence().any { it !in setOf("origin", "destination", "service", "price_step") }) return null
        // The preview is built from origin and destination alone, so it passes `tapsiPrice`'s own
        // key check. A bad point refuses the ride as well.
        val preview = tapsiPrice(JSONObject().put("origin", params.opt("origin"))
            .put("destination", params.opt("destination")), here) ?: return null
        // The service must be a JSON string of 2-40 uppercase letters or underscores.
        val service = (params.opt("service") as? String)?.takeIf { TAPSI_SERVICE.matches(it) } ?: return null
        // A missing step means 0. A present step must be whole and in 0..3, so 1.0 is refused
        // because it parses as a Double.
        val step = if (!params.has("price_step")) 0 else
            (params.opt("price_step") as? Number)?.takeIf { it !is Double && it !is Float }?.toInt()
                ?.takeIf { it in 0..3 } ?: return null
        // The ride body reuses the preview's own origin and destinations objects, so both calls
        // describe identical points.
        val priced = JSONObject(preview.body!!)
        // previewToken is sent empty here. The page chain overwrites it with the fresh preview's
        // token under the default `tokenField`.
        val body = JSONObject()
            .put("origin", priced.get("origin"))
            .put("destinations", priced.get("destinations"))
            .put("serviceKeys", JSONArray().put(service))
            .put("previewToken", "").put("waitingTime", 0).put("gateway", "CAB")
            .put("serviceOptions", JSONObject().put("needTrunk", false).put("silentMode", false))
            .put("priceStep", step)
        // The request carries the preview body and no previewUrl, so the chain posts to the ride
        // preview route.
        return Request("POST", "$TAPSI_API/v3/ride-request/multi-request", body.toString(),
            site = "tapsi", preview = preview.body)
    }

    /** The preview-then-call chain a request with a preview uses: fetch a fresh preview (the page's own headers),
     *  take its token, then run the real call with that token put under the request's token field. */
    private fun tapsiPreviewChain(request: Request, url: String): String {
        // A null previewUrl falls back to the ride preview route. Tapsi Box orders set their own
        // route.
        val previewUrl = JSONObject.quote(request.previewUrl ?: "$TAPSI_API/v3/ride/preview")
        // The preview is POSTed with the same headers. The token is read from data.token or from a
        // top-level token, and a missing token throws, which the outer catch parks as unavailable.
        // The real call's body is parsed and written back with the token added, so a request with
        // a preview must also have a JSON body.
        return "    return fetch($previewUrl,{method:'POST',headers:headers,\n" +
            "      credentials:'include',mode:'cors',body:${JSONObject.quote(request.preview!!)}" +
            "}).then(function(r){return r.json();}).then(function(j){\n" +
            "        var d=(j&&j.data&&j.data.token)?j.data:j;var tk=d&&d.token;if(!tk)throw new Error('no preview');window.__cupiTapsiPreview=d;\n" +
            "        var b=JSON.parse(init.body);b[${JSONObject.quote(request.tokenField)}]=tk;init.body=JSON.stringify(b);return fetch($url,init);});\n"
    }

    /** A point in Tapsi Box's own shape. */
    private fun tapsiBoxPoint(p: Pair<Double, Double>) =
        JSONObject().put("latitude", p.first).put("longitude", p.second)

    /**
     * Tapsi Box's delivery preview, built from the two legs and nothing else; the optional place labels are
     * only checked here (1-60 characters, no control characters).
     */
    internal fun tapsiBoxPrice(params: JSONObject, here: Pair<Double, Double>?, order: Boolean = false): Request? {
        // The label keys are allowed in both modes, and an order adds service and price_step.
        val allowed = mutableSetOf("origin", "destination", "origin_label", "destination_label")
        if (order) allowed += setOf("service", "price_step")
        // Any other key refuses the call.
        if (params.keys().asSequence().any { it !in allowed }) return null
        val from = point(params.optJSONObject("origin"), here) ?: return null
        val to = point(params.optJSONObject("destination"), null) ?: return null
        // The labels are only checked here and never enter the preview body. `tapsiBoxOrder` reads
        // them for the parties.
        for (key in listOf("origin_label", "destination_label")) {
            // An absent label is skipped. A present one must be a String of 1-60 characters with
            // no control characters.
            val value = params.opt(key) ?: continue
            (value as? String)?.takeIf { it.length in 1..60 && it.none(Char::isISOControl) } ?: return null
        }
        // Both ends use the same latitude/longitude shape, with DELIVERY as the gateway, no return
        // leg and no waiting time.
        val body = JSONObject()
            .put("origin", tapsiBoxPoint(from))
            .put("destinations", JSONArray().put(tapsiBoxPoint(to)))
            .put("hasReturn", false).put("waitingTime", 0)
            .put("gateway", "DELIVERY").put("initiatedVia", "web")
        // If the answer holds a categories array, the page's tapsi branch handles it like a ride
        // preview.
        return Request("POST", "$TAPSI_API/v1/logistic/delivery/legacy/delivery-request/preview", body.toString(), site = "tapsi")
    }

    /** A Tapsi Box order: the previewed legs, one of Tapsi Box's kinds, a price step 0-3 and each end's contact
     *  (empty ones when [contacts] is null), paid in cash by the sender; sent with a fresh preview's token. */
    internal fun tapsiBoxOrder(params: JSONObject, here: Pair<Double, Double>?, contacts: Pair<BoxContact, BoxContact>?): Request? {
        // The params are copied through a string round trip, so removing the order-only keys
        // leaves the caller's object untouched. The preview check then runs on what is left, in
        // non-order mode.
        val preview = tapsiBoxPrice(JSONObject(params.toString()).also { it.remove("service"); it.remove("price_step") }, here) ?: return null
        // A full key check is needed here, because the preview check above never saw service and
        // price_step.
        if (params.keys().asSequence().any { it !in setOf("origin", "destination", "origin_label", "destination_label", "service", "price_step") }) return null
        // The service must be one of `tapsiBoxKinds`.
        val service = (params.opt("service") as? String)?.takeIf { it in tapsiBoxKinds } ?: return null
        // The price step follows the same rule as a ride: absent means 0, and only a whole number
        // 0-3 passes.
        val step = if (!params.has("price_step")) 0 else
            (params.opt("price_step") as? Number)?.takeIf { it !is Double && it !is Float }?.toInt()
                ?.takeIf { it in 0..3 } ?: return null
        // The order reuses the preview body's own origin and destinations.
        val priced = JSONObject(preview.body!!)
        // `optString` gives "" when a label is absent, so `boxParty` falls back to an empty
        // address.
        val fromLabel = params.optString("origin_label")
        val toLabel = params.optString("destination_label")
        // The spec passes null contacts, which gives blank names, phones and notes for both ends.
        val (sender, receiver) = contacts ?: (BoxContact() to BoxContact())
        // The token is sent empty and the chain replaces it under `tokenField` "token". The
        // description joins the non-blank notes with " / ", and two blank notes give "".
        val body = JSONObject()
            .put("origin", priced.get("origin"))
            .put("destinations", priced.get("destinations"))
            .put("serviceKey", service).put("token", "")
            .put("numberOfPassengers", 0).put("waitingTime", 0)
            .put("paymentMethod", "CASH").put("priceStep", step)
            .put("deliveryRequestDetails", JSONObject()
                .put("receivers", JSONArray().put(boxParty(receiver, toLabel)))
                .put("sender", boxParty(sender, fromLabel))
                .put("payer", "SENDER")
                // The delivery note is the two ends' own notes.
                .put("description", listOf(sender.note, receiver.note).filter { it.isNotBlank() }.joinToString(" / ")))
        // Both preview and previewUrl are set, so the chain posts to the delivery preview route,
        // not the ride one.
        return Request("POST", "$TAPSI_API/v1/logistic/delivery/legacy/delivery-request/submit", body.toString(),
            site = "tapsi", preview = preview.body,
            previewUrl = "$TAPSI_API/v1/logistic/delivery/legacy/delivery-request/preview", tokenField = "token")
    }

    /** One end's party in a Tapsi Box order: its contact's details, and its address or else the place label. */
    private fun boxParty(c: BoxContact, label: String): JSONObject = JSONObject()
        .put("name", c.name).put("phoneNumber", c.phone)
        .put("houseUnit", c.unit).put("houseNumber", c.plate)
        .put("address", c.address.ifBlank { label })

    /**
     * Watches a Tapsi Box order with the page's sign-in; its status is mapped to the delivery states and only a
     * small summary of the order and its courier leaves the page.
     */
    fun tapsiBoxViewScript(callId: String, orderId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // The order id goes into the fetch path and also serves as the fallback id in the summary.
        require(orderId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "order id" }
        // The status is mapped in a fixed order: any CANCEL text becomes CANCELLED; FULFILLED
        // becomes DELIVERED; ARRIVED_TO_ORIGIN becomes ARRIVED_AT_PICKUP; pick-up or moving states
        // become PICKED_UP; otherwise ACCEPTED when the courier has a name, else PENDING. The fare
        // is the passenger share multiplied by ten, and eta is always null. A 401 or 403 parks
        // signin_needed.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
function s(v,n){return (typeof v==='string'||typeof v==='number')?String(v).replace(/\s+/g,' ').trim().slice(0,n):'';}
try{${tapsiHead()}
  fetch(${JSONObject.quote("$TAPSI_API/v1/logistic/delivery/delivery-request/$orderId")},{headers:h,credentials:'include',mode:'cors'})
  .then(function(r){return r.json().then(function(j){
    if(r.status===401||r.status===403){store[id]={error:'signin_needed'};return;}
    var o=(j&&j.deliveryRequest)||(j&&j.data&&j.data.deliveryRequest)||(j&&j.data)||j||{};
    var st=String(o.status||'');var c=o.courier||{};var pr=c.profile||{};var v=c.vehicle||{};
    var pn=(v.plateNumber&&v.plateNumber.payload)||{};var plate=[pn.firstPart,pn.letter,pn.secondPart,pn.provinceCode].filter(Boolean).join(' ');
    var found=!!(pr.firstName||pr.lastName);
    var mapped=/CANCEL/.test(st)?'CANCELLED':st==='FULFILLED'?'DELIVERED':/ARRIVED_TO_ORIGIN/.test(st)?'ARRIVED_AT_PICKUP'
      :/PICK|DELIVERING|ON_THE_WAY|IN_PROGRESS|ARRIVED_TO_DEST/.test(st)?'PICKED_UP':found?'ACCEPTED':'PENDING';
    var price=(o.price&&typeof o.price==='object')?o.price.passengerShare:(o.passengerShare!=null?o.passengerShare:o.price);
    store[id]={order:{id:s(o.id||${JSONObject.quote(orderId)},80),status:mapped,kind:s(o.serviceKey||'',30),
      name:s(((pr.firstName||'')+' '+(pr.lastName||'')).trim(),60),photo:s(pr.pictureUrl||'',400),plate:s(plate,30),
      vehicle:s([v.model||'',v.color||''].filter(Boolean).join(' '),60),phone:s(String(pr.phoneNumber||''),20),
      eta:null,fare:typeof price==='number'?price*10:null,atPickup:mapped==='ARRIVED_AT_PICKUP'}};
  });}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** Cancels a Tapsi Box order by moving it to its terminal stage as cancelled by the taker; tries PATCH and
     *  falls back to PUT when the stage route answers 404 or 405. */
    fun tapsiBoxCancelScript(callId: String, orderId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        require(orderId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "order id" }
        // The body is fixed: the order moves to TERMINAL as cancelled by the taker, with reason
        // type OTHER. No caller text is sent.
        val body = JSONObject().put("status", "TERMINAL")
            .put("terminalMetadata", JSONObject().put("type", "CANCELLED_BY_TAKER")
                .put("cancelledByTakerMetadata", JSONObject().put("cancellationReasonType", "OTHER")))
        // PATCH is tried first. A 404 or 405 answer resends the same body as PUT, and any other
        // status is parked as it is, together with a message of up to 160 characters.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
try{${tapsiHead()}
  var url=${JSONObject.quote("$TAPSI_API/v1/logistic/delivery/delivery-request/$orderId/stage")};var body=${JSONObject.quote(body.toString())};
  function send(m){return fetch(url,{method:m,headers:h,credentials:'include',mode:'cors',body:body});}
  send('PATCH').then(function(r){return (r.status===404||r.status===405)?send('PUT'):r;}).then(function(r){return r.text().then(function(b){var m='';
    try{var j=JSON.parse(b);m=String((j&&((j.data&&j.data.message)||j.message))||'').slice(0,160);}catch(e){}
    store[id]={status:r.status,message:m};});}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** The sign-in check and headers every Tapsi script starts with: Tapsi signs in with its cookie, so only its
     *  agent line is sent. */
    private fun tapsiHead() =
        "\n  if(localStorage.getItem('isSignedIn')!=='true'){store[id]={error:'signin_needed'};return 'started';}" +
            "\n  var h={'Content-Type':'application/json','x-agent':'v2.2|passenger|WEBAPP|9.4.1||'+String(navigator.appVersion||'').split(' ')[0]};"

    /** A live Tapsi ride, read with the page's sign-in; only the facts a ride card shows leave the page. */
    fun tapsiViewScript(callId: String, rideId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // The ride id goes into the fetch path and serves as the fallback id.
        require(rideId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "ride id" }
        // A status not in `map` parks `ride:null`, so unknown or missing states show no ride. The
        // price is the passenger share, else the price, multiplied by ten. plate_url is always
        // empty, and the fields follow the shape `rideViewScript` parks.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
function s(v,n){return (typeof v==='string'||typeof v==='number')?String(v).replace(/\s+/g,' ').trim().slice(0,n):'';}
try{${tapsiHead()}
  fetch(${JSONObject.quote("$TAPSI_API/v2.3/ride/$rideId")},{headers:h,credentials:'include',mode:'cors'})
  .then(function(r){return r.json().then(function(j){
    if(r.status===401||r.status===403){store[id]={error:'signin_needed'};return;}
    var d=(j&&j.data)||{};var ride=d.ride||d;var st=String(ride.status||'');
    var map={FINDING_DRIVER:1,DRIVER_ASSIGNED:2,DRIVER_ARRIVED:3,ON_BOARD:4,IN_PROGRESS:4,FINISHED:5,CANCELED:6};
    if(!map[st]){store[id]={ride:null};return;}
    // Tapsi's ride (read from a real one, 2026-12-12): driver.profile {firstName, lastName, pictureUrl,
    // phoneNumber}, driver.vehicle {model, color, plateNumber.payload {firstPart, letter, secondPart, provinceCode}}.
    var dr=ride.driver||{};var pr=dr.profile||{};var v=dr.vehicle||{};var pn=(v.plateNumber&&v.plateNumber.payload)||{};
    var price=null;var p=ride.passengerShare!=null?ride.passengerShare:ride.price;if(typeof p==='number')price=p*10;
    store[id]={ride:{ride_id:s(String(ride.id||${JSONObject.quote(rideId)}),80),state:map[st],final_price:price,
      name:s(((pr.firstName||'')+' '+(pr.lastName||'')).trim(),60),photo:s(pr.pictureUrl||'',400),
      vehicle:s([v.model||'',v.color||''].filter(Boolean).join(' '),60),
      plate_url:'',phone:s(String(pr.phoneNumber||''),20),
      plate:{a:s(pn.firstPart,3),c:s(pn.letter,3),b:s(pn.secondPart,4),i:s(pn.provinceCode,3)}}};
  });}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** Tapsi's active rewards (at most six), after redeeming [code] first when it is a well-shaped voucher. */
    fun tapsiCodeScript(callId: String, code: String?): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // A code that does not fit the voucher shape is dropped silently. The script then only
        // reads the rewards.
        val voucher = code?.takeIf { VOUCHER.matches(it) }
        // The redeem result is recorded before the rewards fetch, so it is still parked when that
        // fetch fails. Only ACTIVE rewards are listed, at most six.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
function s(v,n){return (typeof v==='string'||typeof v==='number')?String(v).replace(/\s+/g,' ').trim().slice(0,n):'';}
try{${tapsiHead()}
  var code=${voucher?.let(JSONObject::quote) ?: "null"};var redeemed=null;
  var first=code===null?Promise.resolve():fetch(${JSONObject.quote("$TAPSI_API/v2/redeem")},{method:'POST',headers:h,
    credentials:'include',mode:'cors',body:JSON.stringify({voucherCode:code})}).then(function(r){return r.text().then(function(b){
      var m='';try{var j=JSON.parse(b);m=s((j&&((j.data&&j.data.message)||j.message))||'',160);}catch(e){}redeemed={status:r.status,message:m};});});
  first.then(function(){return fetch(${JSONObject.quote("$TAPSI_API/v2/reward/userReward")},{headers:h,credentials:'include',mode:'cors'});})
  .then(function(r){return r.json();}).then(function(j){
    var list=((j&&j.data&&j.data.userRewards)||[]).filter(function(x){return x&&x.status==='ACTIVE';});
    store[id]={rewards:list.slice(0,6).map(function(x){return {code:s(x.id,32),title:s(x.title,60),about:s(x.description,120)};}),redeemed:redeemed};
  }).catch(function(){store[id]={rewards:[],redeemed:redeemed};});
}catch(e){store[id]={rewards:[]};}
return 'started';})()
""".trimIndent()
    }

    /** Tapsi's cancel reasons for an active ride, numbered from 1; the list stays in the page for
     *  [tapsiCancelScript]. */
    fun tapsiReasonsScript(callId: String, rideId: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        // The ride id goes into the cancel-reasons path.
        require(rideId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "ride id" }
        // Ids are positions 1-20 in the list, not the site's own ids, and `tapsiCancelScript` maps
        // a position back with `reason - 1`. A reason takes a comment when a comment flag is set
        // or its key or type contains OTHER.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
try{${tapsiHead()}
  fetch(${JSONObject.quote("$TAPSI_API/v3/active-ride/$rideId/cancelReasons")},{headers:h,credentials:'include',mode:'cors'})
  .then(function(r){return r.json();}).then(function(j){
    var d=(j&&j.data)||j||{};var list=d.reasons||d.cancelReasons||d.items||(Array.isArray(d)?d:[]);
    window.__cupiTapsiReasons=list;
    store[id]={reasons:list.slice(0,20).map(function(x,i){return {id:i+1,
      name:String(x.title||x.text||x.description||x.reason||x.key||'').replace(/\s+/g,' ').trim().slice(0,80),
      comment:!!(x.needsComment||x.hasComment||x.comment||/OTHER/i.test(String(x.key||x.type||'')))};})};
  }).catch(function(){store[id]={reasons:[]};});
}catch(e){store[id]={reasons:[]};}
return 'started';})()
""".trimIndent()
    }

    /** Cancels a Tapsi ride: while still [finding] a driver, its request is deleted as is; otherwise with the
     *  [reason]-th reason [tapsiReasonsScript] left in the page and [text] (control characters dropped, at most
     *  200) as its comment. */
    fun tapsiCancelScript(callId: String, rideId: String, finding: Boolean, reason: Int, text: String): String {
        require(callId.matches(Regex("[a-z0-9]{6,24}"))) { "call id" }
        require(rideId.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "ride id" }
        // While a driver is still being found, the ride's request route is deleted. After that,
        // the ride route itself is.
        val url = (if (finding) "$TAPSI_API/v2.1/ride/request/" else "$TAPSI_API/v2/ride/") + rideId
        // `reason - 1` is written in as the index, so reason 1 reads list[0]. Reason 0, or a
        // number past the end of the list, finds nothing and parks no_reason. A reason with a
        // string key is sent as that key with the text. Otherwise the site's whole reason object
        // is copied and sent with comment and description set.
        return """
(function(){
var id=${JSONObject.quote(callId)};
var store=(window.__cupiSiteApi=window.__cupiSiteApi||{});
try{${tapsiHead()}
  var init={method:'DELETE',headers:h,credentials:'include',mode:'cors'};
  if(!$finding){var list=window.__cupiTapsiReasons||[];var pick=list[${reason - 1}];
    if(!pick){store[id]={error:'no_reason'};return 'started';}
    var reason=(typeof pick.key==='string'&&pick.key)?pick.key:JSON.parse(JSON.stringify(pick));
    var text=${JSONObject.quote(text.filter { !it.isISOControl() }.take(200))};
    init.body=JSON.stringify(typeof reason==='string'?{cancellationReason:reason,description:text,comment:text}
      :{cancellationReason:Object.assign(reason,{comment:text,description:text})});}
  fetch(${JSONObject.quote(url)},init).then(function(r){return r.text().then(function(b){var m='';
    try{var j=JSON.parse(b);m=String((j&&((j.data&&j.data.message)||j.message))||'').slice(0,160);}catch(e){}
    store[id]={status:r.status,message:m};});}).catch(function(){store[id]={error:'unavailable'};});
}catch(e){store[id]={error:'unavailable'};}
return 'started';})()
""".trimIndent()
    }

    /** Snapp's cancellation reasons for a ride. */
    internal fun cancelReasons(id: String): Request? {
        // An id that fails `RIDE_ID` gives no request, since it would sit in the path.
        if (!RIDE_ID.matches(id)) return null
        return Request("GET", "$BASE/v2/passenger/ride/$id/cancellation-reasons", null)
    }

    /** One of the answer's reason ids for a ride in [state]: the first whose wording carries one of a few calm
     *  words, else the first listed at all; null when the answer lists none. */
    internal fun pickCancelReason(answer: JSONObject, state: Int): Int? {
        // The reasons may be nested under data.data or under data. With neither there is nothing
        // to pick from.
        val branch = answer.optJSONObject("data")?.optJSONObject("data") ?: answer.optJSONObject("data") ?: return null
        // A state of 3 or more uses the "arrived" list, and a missing "arrived" list falls back to
        // "accepted". For example, state 2 reads "accepted".
        val list = branch.optJSONArray(if (state >= 3) "arrived" else "accepted") ?: branch.optJSONArray("accepted") ?: return null
        // Entries with `des_enable` true, or with a missing or non-positive id, are dropped.
        val reasons = (0 until list.length()).mapNotNull { list.optJSONObject(it) }
            .filter { !it.optBoolean("des_enable") && it.optInt("id", 0) > 0 }
        // The first entry whose reason text contains any of the three listed words is preferred.
        val calm = reasons.firstOrNull { r -> listOf("منصرف", "برنامه", "نیاز").any { r.optString("reason").contains(it) } }
        // For example, with ids [4 (no listed word), 9 (a listed word)] the result is 9. With no
        // word match it is 4, and with no entries it is null.
        return (calm ?: reasons.firstOrNull())?.optInt("id")
    }

    /** A point the caller supplied: either both coordinates, or "here" only, resolved to [here]. */
    private fun point(v: JSONObject?, here: Pair<Double, Double>?): Pair<Double, Double>? {
        if (v == null) return null
        // {"here": true} alone gives `here`, which is null when the caller passed none. {"here":
        // false}, or "here" with another key, is refused.
        if (v.has("here")) return if (v.length() == 1 && v.optBoolean("here")) here else null
        // A coordinate point must have exactly two keys. Since lat and lng must both be found, no
        // other key can be present.
        if (v.length() != 2) return null
        // Both coordinates must be JSON numbers.
        val lat = (v.opt("lat") as? Number)?.toDouble() ?: return null
        // A coordinate that is missing or not a number refuses the point.
        val lng = (v.opt("lng") as? Number)?.toDouble() ?: return null
        // Latitude must be within -90..90 and longitude within -180..180, inclusive; a latitude of
        // 91 is refused.
        if (lat !in -90.0..90.0 || lng !in -180.0..180.0 || lat.isNaN() || lng.isNaN()) return null
        return lat to lng
    }

    /**
     * The optional args an endpoint may carry, copied only when valid: a well-shaped voucher code, or a
     * whole category 1-9. Any other key, or a bad value, makes the whole call null.
     */
    private fun flat(p: JSONObject, vararg keys: String): Map<String, Any?>? {
        // Insertion order is kept, and callers read values by key.
        val out = linkedMapOf<String, Any?>()
        for (key in keys) {
            // An absent optional key is skipped. The caller's length check then counts only the
            // keys that were present.
            if (!p.has(key)) continue
            when (key) {
                "voucher_code" -> {
                    // A value that `opt` cannot return refuses the call.
                    val raw = p.opt(key)?.toString() ?: return null
                    // The value must be a JSON string, so a number that looks like a code is
                    // refused.
                    p.opt(key).let { if (it is String && raw.matches(VOUCHER)) out[key] = raw else return null }
                }
                "category" -> {
                    // A Double is refused so that 3.5 cannot become 3. For example, 3 gives 3,
                    // while 0 or 10 refuses the whole call.
                    val n = (p.opt(key) as? Number)?.toInt()
                        ?.takeIf { p.opt(key) !is Double && it in 1..9 } ?: return null
                    out[key] = n
                }
                else -> return null
            }
        }
        // With no optional keys the map is empty, and callers add its size, 0, to the required key
        // count.
        return out
    }

    /**
     * Form encoding in UTF-8, so a space becomes '+' and non-ASCII text is percent-encoded.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /** The location suffix for a market call: the "at" point's coordinates, null when it is not a point. */
    private fun near(p: JSONObject, here: Pair<Double, Double>?): String? {
        // The "at" object follows `point`'s rules, including "here".
        val at = point(p.optJSONObject("at"), here) ?: return null
        // Doubles are written with Kotlin's toString, so 35.7 becomes "&lat=35.7".
        return "&lat=${at.first}&long=${at.second}"
    }

    private fun marketCart(p: JSONObject): String? {
        // `optString` alone would accept a number as text, so the next line also checks the JSON
        // type.
        val id = p.optString("cart_id")
        // Only a JSON string in the UUID shape passes, so the id can go straight into a path.
        return if (p.opt("cart_id") is String && id.matches(MARKET_CART)) id else null
    }

    /**
     * Snapp Box's two steps, the body built here from the checked args: a category from the site's own list,
     * optional place labels, an optional voucher, and for an order the priced offer (its pricing id and fare).
     */
    internal fun boxRequest(params: JSONObject, here: Pair<Double, Double>?,
                            contacts: Pair<BoxContact, BoxContact>?, order: Boolean = contacts != null): Request? {
        // Every Snapp Box call accepts these keys. Any other key refuses it.
        val allowed = mutableSetOf("origin", "destination", "category",
            "origin_label", "destination_label", "voucher_code")
        // An order also accepts the priced offer's two keys.
        if (order) allowed += setOf("pricing_id", "total_fare")
        if (params.keys().asSequence().any { it !in allowed }) return null
        // The origin may be "here".
        val from = point(params.optJSONObject("origin"), here) ?: return null
        // The destination never resolves "here".
        val to = point(params.optJSONObject("destination"), null) ?: return null
        // The category is required and must be one of `boxCategories`.
        val category = (params.opt("category") as? String)?.takeIf { it in boxCategories } ?: return null
        // Place names: empty when not given, else they must fit the label shape.
        val labels = listOf("origin_label", "destination_label").map { key ->
            if (params.opt(key) == null) "" else (params.opt(key) as? String)?.takeIf { LABEL_BOX.matches(it) } ?: return null
        }
        // The priced offer an order reuses, each value checked before it reaches the body.
        val pricing = if (!order) null else {
            // The pricing id must be a String matching `BOX_PRICING_ID`.
            val id = (params.opt("pricing_id") as? String)?.takeIf { BOX_PRICING_ID.matches(it) } ?: return null
            // The fare must be whole and non-negative, so 12.0 is refused because it is a Double.
            val fare = (params.opt("total_fare") as? Number)
                ?.takeIf { n -> n !is Double && n !is Float && n.toLong() >= 0 }?.toLong() ?: return null
            // The pricing pair is passed to `boxBody` as (id, fare).
            id to fare
        }
        // The voucher is optional. When present it must be a String in the voucher shape.
        val voucher = if (params.has("voucher_code")) (params.opt("voucher_code") as? String)
            ?.takeIf { it.matches(VOUCHER) } ?: return null else null
        // The specs pass null contacts, so empty contacts fill both terminals.
        val body = boxBody(from, to, category, labels[0] to labels[1], contacts ?: (BoxContact() to BoxContact()), pricing, voucher)
        // `order` selects the create route; otherwise the pricing route is used.
        return Request("POST", "$BOX_API/v1/customer/${if (order) "create_order" else "order/pricing"}",
            body.toString(), site = "snappbox")
    }

    /**
     * One delivery terminal in the site's own shape: its empty values and nulls where nothing is asked, and the
     * end's contact fields (its address, else the place label).
     */
    private fun boxTerminal(point: Pair<Double, Double>, type: String, sequence: Int, contact: BoxContact,
                            fallbackAddress: String, payment: String = "prepaid") = JSONObject()
        .put("favouriteAddressId", JSONObject.NULL).put("canEdit", true).put("cashOnDelivery", 0)
        .put("cashOnPickup", 0).put("collectCash", "no")
        .put("editMerchandiseInfo", JSONObject.NULL).put("id", JSONObject.NULL).put("isEditing", false)
        .put("isHub", JSONObject.NULL).put("isMerchandisingEnabled", false)
        .put("merchandise", JSONObject.NULL).put("merchandiseInvoiceId", JSONObject.NULL)
        .put("paymentType", payment).put("state", "Confirmed")
        .put("vendorId", JSONObject.NULL).put("zoneType", "DISABLED")
        .put("address", contact.address.ifBlank { fallbackAddress }).put("comment", contact.note)
        .put("contactName", contact.name).put("contactPhoneNumber", contact.phone)
        .put("plate", contact.plate).put("unit", contact.unit)
        .put("latitude", point.first).put("longitude", point.second)
        .put("location", JSONObject().put("latitude", point.first).put("longitude", point.second))
        .put("sequenceNumber", sequence)
        .put("spriteKey", type).put("type", type).put("statusText", "")
        .put("itemDetail", JSONObject.NULL)

    /** The delivery item, in the site's own item shape with its defaults. */
    private fun boxItem() = JSONObject().put("name", "سایر").put("externalRefType", "INSURANCE")
        .put("pickedUpSequenceNumber", 1).put("dropOffSequenceNumber", 2)
        .put("externalRefId", 99).put("packageValue", 200_000_000)

    /**
     * With no pricing, the flat pricing body is returned, and the voucher is added only when
     * given. With pricing, the order shape is returned, with that body nested as orderDetails.
     */
    internal fun boxBody(origin: Pair<Double, Double>, destination: Pair<Double, Double>, category: String,
                         places: Pair<String, String>, contacts: Pair<BoxContact, BoxContact>,
                         pricing: Pair<String, Long>?, voucherCode: String?): JSONObject {
        // The pickup has sequence 1 and the drop sequence 2, matching the item's picked-up and
        // drop-off sequence numbers.
        val terminals = JSONArray()
            .put(boxTerminal(origin, "pickup", 1, contacts.first, places.first))
            .put(boxTerminal(destination, "drop", 2, contacts.second, places.second).put("itemDetail", boxItem()))
        // Every field not taken from the caller is a fixed value in the site's own shape.
        val body = JSONObject().put("city", "tehran").put("customerWalletType", JSONObject.NULL)
            .put("deliveryCategory", category).put("deliveryFarePaymentType", JSONObject.NULL)
            .put("isReturn", false).put("loadAssistance", false)
            .put("orderLevelServices", JSONArray()).put("sequenceNumberDeliveryCollection", 1).put("waitingTime", 0)
            .put("terminals", terminals).put("items", JSONArray().put(boxItem()))
            .put("id", JSONObject.NULL).put("cargoComment", "")
        // A pricing call returns the flat body.
        if (pricing == null) {
            // The voucher key appears only when a voucher was given. In an order it is always
            // present, as null when there is none.
            if (voucherCode != null) body.put("voucherCode", voucherCode)
            return body
        }
        // An order wraps the priced body (without its terminals) in the site's order shape, the terminals
        // and item listed apart.
        val orderDetails = JSONObject(body.toString()).put("terminals", JSONArray())
            .put("pricingId", pricing.first).put("totalFare", pricing.second)
            .put("voucherCode", voucherCode ?: JSONObject.NULL)
        // An order builds fresh terminals. The pickup gets an empty cargo comment detail.
        val pickup = boxTerminal(origin, "pickup", 1, contacts.first, places.first)
            .put("terminalDetail", JSONObject().put("cargoComment", ""))
        // The drop terminal carries the item, as in the pricing body.
        val drop = boxTerminal(destination, "drop", 2, contacts.second, places.second).put("itemDetail", boxItem())
        // The order shape is wrapped in "data", with pickups, drop-offs and items listed apart and
        // both codes switched off.
        return JSONObject().put("data", JSONObject()
            .put("pickUpDetails", JSONArray().put(pickup))
            .put("dropOffDetails", JSONArray().put(drop))
            .put("itemDetails", JSONArray().put(boxItem()))
            .put("verificationCodeEnabled", false).put("pickupCodeEnabled", false)
            .put("orderDetails", orderDetails).put("timeSlotDTO", JSONObject()))
    }

    /** Market product lines: 1-40 objects of exactly a whole product id and a whole quantity 1-20. */
    private fun lines(a: JSONArray?): List<Pair<Long, Int>>? {
        // An empty array or more than 40 lines gives null.
        if (a == null || a.length() !in 1..Limits.LINES) return null
        // One bad line refuses the whole list.
        return (0 until a.length()).map { i ->
            val o = a.optJSONObject(i) ?: return null
            // Each line must have exactly the keys id and quantity.
            if (o.length() != 2) return null
            // Whole quantities and ids only: a fractional id would round onto a different product.
            val id = (o.opt("id") as? Number)?.takeIf { it !is Double }?.toLong()
                ?.takeIf { it in 1..2_000_000_000L } ?: return null
            // The quantity must be whole and in 1-20, so 21 or 2.0 is refused.
            val qty = (o.opt("quantity") as? Number)?.takeIf { it !is Double }?.toInt()
                ?.takeIf { it in 1..20 } ?: return null
            // Each line becomes (product id, quantity).
            id to qty
        }
    }

    /**
     * The page matches these keys case-insensitively and unanchored, except the last alternative,
     * which is anchored at the end. So "accessToken" and "userPhone" are dropped, "pinned" is
     * kept, and "userPin" is dropped.
     */
    private const val SENSITIVE_KEYS = "token|auth|secret|passw|cookie|phone|mobile|cell|msisdn|email|national|card|iban|fingerprint|device|session|credential|otp|cvv|pin$"

    /**
     * `MAP_KEY` defines `keyed` for calls sent without cookies. The key comes from the runtime
     * config or a cached global; failing that, it is read from the page's main script and then
     * cached. It resolves null on failure, which makes the fetch callback throw and the script
     * park unavailable.
     */
    private const val MAP_KEY = """
  var keyed=new Promise(function(ok){
    var known=((window.configuration||{}).VITE_API_SMAPP_KEY)||window.__cupiSmappKey;
    if(known)return ok(String(known));
    var src=[].slice.call(document.scripts).map(function(x){return x.src;}).filter(function(u){return /\/assets\/index-[^\/]+\.js$/.test(u);})[0];
    if(!src)return ok(null);
    fetch(src).then(function(r){return r.text();}).then(function(t){
      var m=/VITE_API_SMAPP_KEY\|\|`([0-9a-f]{16,64})`/.exec(t);window.__cupiSmappKey=m?m[1]:null;ok(window.__cupiSmappKey);
    }).catch(function(){ok(null);});
  });
"""

    /**
     * Resolves null at once. Cookie-based calls never read a map key.
     */
    private const val NO_KEY = "  var keyed=Promise.resolve(null);\n"
}
