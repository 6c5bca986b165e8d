/*
 * Stand-in for the shop's back-end server (the real service cannot be reached from here).
 * ShopServer.start() serves, on 127.0.0.1 under /api, every path the app's data layer, CrashReporter
 * and AppUpdateChecker call. Its state (accounts, issued tokens, SKUs and stock, customers, orders with
 * pickup codes, offline sales, one inventory session per account) lives in memory and is seeded afresh
 * at each start; every answer is computed from that state and the request.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object ShopServer {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts with fresh seeded state; returns "http://127.0.0.1:PORT/api" and sets kk.api.base to it. */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val base = "http://127.0.0.1:${s.address.port}/api"
        val shop = Shop(base)
        s.createContext("/api") { ex -> serve(shop, ex) }
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        System.setProperty("kk.api.base", base)
        return base
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
    }

    private fun serve(shop: Shop, ex: HttpExchange) {
        val json = "application/json; charset=utf-8"
        val (status, type, bytes) = try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: throw Fail(422, "请求体须为 JSON 对象")
            val path = ex.requestURI.path.removePrefix("/api")
            val r = synchronized(shop) { shop.handle(ex.requestMethod, path, query, body, ex.requestHeaders.getFirst("Authorization")) }
            if (r is Bin) Triple(200, r.type, r.bytes) else Triple(200, json, r.toString().toByteArray())
        } catch (f: Fail) {
            Triple(f.status, json, buildJsonObject { put("detail", f.detail) }.toString().toByteArray())
        } catch (e: Exception) {
            Triple(500, json, buildJsonObject { put("detail", e.toString()) }.toString().toByteArray())
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Runs the stand-in alone: argument 1 is the port (default 8787). */
fun main(args: Array<String>) {
    val base = ShopServer.start(args.firstOrNull()?.toIntOrNull() ?: 8787)
    println("Shop back-end stand-in at $base  (run the app with -Dkk.api.base=$base; login demo / demo123)")
    Thread.currentThread().join()
}

private class Fail(val status: Int, val detail: String) : Exception(detail)
private class Bin(val type: String, val bytes: ByteArray)

private fun fail(status: Int, detail: String): Nothing = throw Fail(status, detail)

private class Account(val id: Long, val username: String, val password: String, val phone: String, val staffName: String? = null)
private class Sku(
    val id: Long, val productId: Long, val artNo: String, val name: String, val color: String, val size: String,
    val price: Double, var stock: Int, val code: String, val sort: Int,
)
private class Customer(
    val id: Long, val name: String, val phone: String?, val code: String, val buyerId: Long? = null,
    val buyerUsername: String? = null, val walkIn: Boolean = false, val tier: String? = null, val alias: String? = null,
)
private class Line(val id: Long, val skuId: Long, val kind: String, var qty: Int)
private class Sale(val id: Long, val no: String, val shortCode: String, var customerId: Long?) {
    var status = "draft"
    var pay = "unpaid"
    var packagingQty = 0
    var completedAt: String? = null
    var note: String? = null
    val lines = mutableListOf<Line>()
}
private class OrderLine(val id: Long, val skuId: Long, val qty: Int, var picked: Int = 0)
private class Order(
    val id: Long, val no: String, val customerId: Long, val pickupCode: String, var pay: String,
    val pickupTime: String, val expiresAt: LocalDateTime, val lines: List<OrderLine>,
) {
    var status = "awaiting_pickup"
    var verifiedAt: String? = null
    /** Once any line was picked or edited, the picked counts are what ships; before that the ordered qty. */
    var picking = false
    fun shipped(l: OrderLine) = if (picking) l.picked else l.qty
}
private class Session {
    var mode = "idle"
    var orderId: Long? = null
    var saleId: Long? = null
    var customerId: Long? = null
}

private const val SHOP_NAME = "KK示范档口"
private const val SHOP_USER = "kkdemo"
private const val PKG_LABEL = "包装扣费"
private const val PKG_PER_PAIR = 1.0
/** The shop's own packaging code, scanned like KKPKG:. */
private const val PKG_CODE = "BZ01"
private val MODES = listOf("idle", "platform_pick", "offline_sale", "sale_return", "stock_in", "stock_out")

private class Shop(private val base: String) {
    private val zone = ZoneId.of("Asia/Shanghai")
    private val start = LocalDateTime.now(zone)
    private val secret = Random.nextBytes(32)
    private val accounts = listOf(
        Account(1, "demo", "demo123", "13800138000"),
        Account(2, "demo.li", "li123456", "13800138001", staffName = "小李"),
    )
    private val tokens = mutableMapOf<String, Long>()
    private val challenges = mutableMapOf<String, Pair<String, LocalDateTime>>()
    private val smsSent = mutableMapOf<String, LocalDateTime>()
    private val handoffs = mutableMapOf("demohandoff0001" to (1L to start.plusDays(1)))
    private val crashes = mutableListOf<JsonObject>()
    private val skus = listOf(
        Sku(101, 1, "A1001", "真皮休闲鞋", "黑色", "40", 128.0, 20, "A1001-BK-40", 1),
        Sku(102, 1, "A1001", "真皮休闲鞋", "黑色", "41", 128.0, 15, "A1001-BK-41", 2),
        Sku(103, 1, "A1001", "真皮休闲鞋", "白色", "40", 128.0, 8, "A1001-WH-40", 3),
        Sku(104, 1, "A1001", "真皮休闲鞋", "白色", "41", 128.0, 6, "A1001-WH-41", 4),
        Sku(105, 2, "B2002", "运动跑鞋", "灰色", "39", 99.0, 12, "B2002-GY-39", 1),
        Sku(106, 2, "B2002", "运动跑鞋", "灰色", "40", 99.0, 10, "B2002-GY-40", 2),
        Sku(107, 3, "C3003", "帆布鞋", "红色", "37", 59.5, 0, "C3003-RD-37", 1),
    ).associateBy { it.id }
    private val walkIn = Customer(100, "散客", null, "KKC:WALKIN", walkIn = true)
    private val customers = listOf(
        walkIn,
        Customer(201, "鑫源鞋业", "13900000001", "KKC:C201", buyerId = 9001, buyerUsername = "xinyuan", tier = "VIP", alias = "老王"),
        Customer(202, "张三", "13700000002", "KKC:C202"),
    ).associateBy { it.id }
    private val orders = listOf(
        Order(5001, "PO2501001", 201, "A7K29Q", "unpaid", at(0, 18), start.plusDays(3), listOf(OrderLine(1, 101, 2), OrderLine(2, 105, 1))),
        Order(5002, "PO2501002", 201, "B3M58R", "paid", at(0, 18), start.plusDays(3), listOf(OrderLine(3, 102, 1))),
        Order(5003, "PO2501003", 201, "C9X41T", "on_credit", at(-1, 18), start.plusDays(2), listOf(OrderLine(4, 103, 3))),
        Order(5004, "PO2501004", 201, "D2E68W", "unpaid", at(-3, 18), start.minusDays(1), listOf(OrderLine(5, 104, 1))),
    ).associateBy { it.id }
    private val sales = mutableMapOf<Long, Sale>()
    private val sessions = mutableMapOf<Long, Session>()
    private var seq = 0L
    private var saleSeq = 0

    init {
        orders.getValue(5003).apply { verifiedAt = at(-1, 19); status = "picked_up" }
    }

    fun handle(m: String, p: String, q: Map<String, String>, b: JsonObject, auth: String?): Any {
        fun id(re: String) = Regex(re).matchEntire(p)?.groupValues?.get(1)?.toLong()
        return when {
            m == "POST" && p == "/auth/login" -> login(b)
            m == "POST" && p == "/auth/send-code" -> sendCode(b)
            m == "GET" && p == "/auth/register-challenge" -> challenge()
            m == "POST" && p == "/auth/phone-login" -> phoneLogin(b)
            m == "POST" && p == "/auth/pda-handoff/redeem" -> redeem(b)
            m == "GET" && p == "/public/site-config" -> buildJsonObject {
                put("banner_text", "$SHOP_NAME · 收银 PDA")
                put("platform_logo", img("platform"))
                put("pda_login_contact_label", "联系客服")
                put("pda_login_contact_card", "客服电话：400-000-0000\n微信：kk-service")
            }
            m == "GET" && p == "/public/tools/pda-app/latest" -> buildJsonObject {
                put("version_code", 70); put("version_name", "2.1.58")
                put("release_notes", "修复扫码偶发卡顿；小票支持合打"); put("force_update", false); put("skip_version", null as String?)
            }
            m == "GET" && p == "/public/tools/pda-app/apk" ->
                Bin("application/vnd.android.package-archive", ByteArray(256 * 1024) { (it * 31 % 251).toByte() })
            m == "POST" && p == "/public/tools/pda-app/crash" -> {
                if (b["error_type"] == null) fail(422, "缺少字段 error_type")
                crashes += b
                buildJsonObject { put("ok", true); put("id", crashes.size) }
            }
            m == "GET" && p.matches(Regex("/public/img/\\w+\\.png")) -> Bin("image/png", png(p))
            m == "GET" && p == "/auth/me" -> me(user(auth))
            m == "POST" && p == "/auth/pda-handoff/create" -> createHandoff(user(auth))
            m == "GET" && p == "/merchant/customers" -> customerList(q["q"])
            p.startsWith("/merchant/inventory/") -> inventory(m, p.removePrefix("/merchant/inventory"), q, b, session(user(auth)), ::id)
            m == "GET" && p == "/orders/merchant/pickup/preview" -> { user(auth); preview(q["t"], q["code"]) }
            m == "POST" && p == "/orders/merchant/pickup/verify" -> { user(auth); verifyPickup(b) }
            m == "GET" && id("/orders/merchant/pickup/(\\d+)/receipt") != null -> { user(auth); receiptJson(order(id("/orders/merchant/pickup/(\\d+)/receipt")!!)) }
            else -> fail(404, "Not Found")
        }
    }

    private fun inventory(m: String, p: String, q: Map<String, String>, b: JsonObject, s: Session, id: (String) -> Long?): JsonObject {
        val saleRe = "/merchant/inventory/offline-sales/(\\d+)"
        return when {
            m == "GET" && p == "/session" -> sessionResp(s)
            m == "POST" && p == "/session/mode" -> {
                val mode = b.need("mode")
                if (mode !in MODES) fail(422, "未知模式：$mode")
                s.mode = mode
                sessionResp(s)
            }
            m == "POST" && p == "/session/reset" -> {
                s.saleId?.let { sid -> if (sales[sid]?.status == "draft") sales.remove(sid) }
                s.saleId = null; s.orderId = null; s.customerId = null
                sessionResp(s)
            }
            m == "POST" && p == "/session/customer" -> {
                val c = b.long("customer_id")?.let { customers[it] ?: fail(404, "客户不存在：$it") }
                bindCustomer(s, c)
                buildJsonObject {
                    put("action", "bind_customer"); put("session", sessionJson(s)); put("scan_code", c?.code)
                    put("message", "已选 ${c?.name ?: walkIn.name}")
                }
            }
            m == "PATCH" && p == "/session/packaging-qty" -> {
                val qty = b.need("qty").toIntOrNull()?.takeIf { it >= 0 } ?: fail(422, "qty 须为非负整数")
                if (s.mode == "stock_in" || s.mode == "stock_out") fail(400, "入库/出库模式不计包装")
                val sale = draft(s).also { it.packagingQty = qty }
                buildJsonObject {
                    put("action", "packaging_set_qty"); put("line_qty", qty); put("line_kind", "packaging")
                    put("session", sessionJson(s)); put("sale", saleJson(sale))
                }
            }
            m == "POST" && p == "/scan" -> scan(s, b.need("raw"), b.need("qty").toIntOrNull() ?: fail(422, "qty 须为整数"))
            m == "GET" && p == "/pick-products" -> pickProducts(q["q"].orEmpty().trim())
            m == "POST" && p == "/pick" -> {
                val sku = b.long("product_sku_id")?.let { skus[it] } ?: fail(404, "商品不存在：${b.str("product_sku_id")}")
                skuScan(s, sku, b.need("qty").toIntOrNull() ?: fail(422, "qty 须为整数"), null)
            }
            m == "POST" && p == "/platform-order/settle" -> settle(s, b.need("pay_status"))
            m == "GET" && id(saleRe) != null -> saleJson(sale(id(saleRe)!!))
            m == "PATCH" && id("$saleRe/items/qty") != null -> setLineQty(s, sale(id("$saleRe/items/qty")!!), b)
            m == "POST" && id("$saleRe/complete") != null -> complete(sale(id("$saleRe/complete")!!), b)
            else -> fail(404, "Not Found")
        }
    }

    // ---- auth

    private fun user(auth: String?): Account {
        val t = auth?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (t.isNullOrEmpty()) fail(401, "Not authenticated")
        // A token is accepted only if it is a key in the in-memory map. The HS256 signature and
        // the exp claim are never checked, so a token stays valid until the next start. Standard
        // JWT validation, by contrast, rejects a token once its exp time has passed.
        val id = tokens[t] ?: fail(401, "Could not validate credentials")
        return accounts.first { it.id == id }
    }

    private fun issue(a: Account): JsonObject {
        fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val head = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(buildJsonObject {
            put("sub", a.id.toString()); put("username", a.username); put("user_type", "merchant")
            put("merchant_id", 1); put("user_id", a.id); put("jti", ++seq)
            put("exp", System.currentTimeMillis() / 1000 + 7 * 86400)
        }.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val token = "$head.$payload.${b64(mac.doFinal("$head.$payload".toByteArray()))}"
        tokens[token] = a.id
        return buildJsonObject { put("access_token", token); put("token_type", "bearer"); put("username", a.username); put("user_type", "merchant") }
    }

    private fun login(b: JsonObject): JsonObject {
        val name = b.need("username").trim()
        val a = accounts.firstOrNull { (it.username == name || it.phone == name) && it.password == b.need("password") }
            ?: fail(401, "Incorrect username or password")
        return issue(a)
    }

    private fun challenge(): JsonObject {
        val x = Random.nextInt(1, 10); val y = Random.nextInt(1, 10)
        val cid = "ch" + (++seq) + Random.nextInt(1000, 9999)
        challenges[cid] = (x + y).toString() to now().plusMinutes(5)
        return buildJsonObject {
            put("challenge_id", cid); put("question", "$x + $y = ?"); put("expires_in", 300)
            put("captcha_enabled", true); put("login_captcha_enabled", false); put("send_code_captcha_enabled", true)
        }
    }

    /** The SMS code sent to a phone is the last 6 digits of that phone number. */
    private fun sendCode(b: JsonObject): JsonObject {
        val phone = b.need("target").trim()
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) fail(422, "手机号格式不正确")
        val cid = b.str("challenge_id")
        val answer = b.str("captcha")
        if (cid == null || answer.isNullOrBlank()) fail(400, "请先完成人机校验")
        val (right, until) = challenges[cid] ?: fail(400, "人机校验已失效，请刷新验证题")
        if (until.isBefore(now())) fail(400, "人机校验已失效，请刷新验证题")
        if (answer.trim() != right) fail(400, "图形验证答案错误")
        challenges.remove(cid)
        if (accounts.none { it.phone == phone }) fail(404, "该手机号未注册")
        smsSent[phone] = now().plusMinutes(5)
        return buildJsonObject { put("ok", true); put("expires_in", 300) }
    }

    private fun phoneLogin(b: JsonObject): JsonObject {
        val phone = b.need("phone").trim()
        val a = accounts.firstOrNull { it.phone == phone } ?: fail(404, "该手机号未注册")
        val until = smsSent[phone] ?: fail(400, "请先获取短信验证码")
        if (until.isBefore(now())) fail(400, "验证码已过期，请重新获取")
        if (b.need("code").trim() != phone.takeLast(6)) fail(400, "验证码错误")
        smsSent.remove(phone)
        return issue(a)
    }

    private fun me(a: Account) = buildJsonObject {
        put("id", a.id); put("username", a.username); put("company_name", SHOP_NAME); put("shop_avatar", img("shop"))
        put("user_type", "merchant"); put("phone", a.phone); put("cashier_show_sku_image", true); put("receipt_print_sku_image", false)
        put("is_owner", a.staffName == null)
        if (a.staffName != null) { put("staff_id", a.id); put("staff_login_name", a.username); put("staff_display_name", a.staffName) }
    }

    private fun createHandoff(a: Account): JsonObject {
        val ticket = (1..16).map { "abcdefghjkmnpqrstuvwxyz23456789"[Random.nextInt(31)] }.joinToString("")
        handoffs[ticket] = a.id to now().plusSeconds(180)
        return buildJsonObject { put("ticket", ticket); put("expires_in", 180); put("open_path", "/pda/login?handoff=$ticket") }
    }

    private fun redeem(b: JsonObject): JsonObject {
        val ticket = b.need("ticket").trim().lowercase()
        val (id, until) = handoffs.remove(ticket) ?: fail(400, "ticket 无效或已使用")
        if (until.isBefore(now())) fail(400, "ticket 已过期，请在 PC 上重新生成")
        return issue(accounts.first { it.id == id })
    }

    // ---- inventory

    private fun session(a: Account) = sessions.getOrPut(a.id) { Session() }
    private fun sessionResp(s: Session) = buildJsonObject { put("session", sessionJson(s)) }
    private fun sale(id: Long) = sales[id] ?: fail(404, "单据不存在：$id")
    private fun order(id: Long) = orders[id] ?: fail(404, "订单不存在：$id")
    private fun skuOf(code: String): Sku {
        val c = code.trim().let { if (it.startsWith("KKS:", true)) it.substring(4) else it }
        return skus.values.firstOrNull { it.code.equals(c.trim(), true) } ?: fail(404, "无法识别的货码：${code.trim()}")
    }

    /** The session's draft sale; a new one (for the bound customer) when there is none or it was completed. */
    private fun draft(s: Session): Sale {
        s.saleId?.let { sales[it] }?.takeIf { it.status == "draft" }?.let { return it }
        val n = ++saleSeq
        val sale = Sale(7000L + n, "XS" + start.format(DateTimeFormatter.BASIC_ISO_DATE) + "%03d".format(n), "%04d".format(n), s.customerId)
        sales[sale.id] = sale
        s.saleId = sale.id
        return sale
    }

    private fun bindCustomer(s: Session, c: Customer?) {
        s.customerId = c?.id
        s.saleId?.let { sales[it] }?.takeIf { it.status == "draft" }?.customerId = c?.id
    }

    private fun scan(s: Session, raw: String, qty: Int): JsonObject {
        if (qty < 1) fail(422, "数量须大于 0")
        val code = raw.trim()
        val u = code.uppercase()
        return when {
            u == "KKPKG" || u.startsWith("KKPKG:") || u == PKG_CODE -> {
                if (s.mode == "stock_in" || s.mode == "stock_out") fail(400, "入库/出库模式不计包装")
                val sale = draft(s).also { it.packagingQty += qty }
                buildJsonObject {
                    put("action", "packaging"); put("message", "$PKG_LABEL ×${sale.packagingQty}"); put("qty", qty)
                    put("offline_sale_id", sale.id); put("sale_no", sale.no); put("session", sessionJson(s))
                }
            }
            u.startsWith("KKC:") -> {
                val c = customers.values.firstOrNull { it.code.equals(code, true) } ?: fail(404, "客户不存在：$code")
                bindCustomer(s, c)
                buildJsonObject { put("action", "bind_customer"); put("message", "已选客户 ${c.name}"); put("session", sessionJson(s)) }
            }
            u.startsWith("KKO:") -> bindOrder(s, code.substring(4).trim())
            u.startsWith("KKW:") -> {
                val sale = sales.values.firstOrNull { it.no.equals(code.substring(4).trim(), true) } ?: fail(404, "单据不存在：$code")
                if (sale.status != "draft") fail(400, "该单已出单：${sale.no}")
                s.saleId = sale.id; s.customerId = sale.customerId
                buildJsonObject {
                    put("action", "bind_offline_sale"); put("message", "已调出草稿 ${sale.no}")
                    put("offline_sale_id", sale.id); put("sale_no", sale.no); put("session", sessionJson(s))
                }
            }
            u.startsWith("OUT,") -> skuScan(s, skuOf(code.substringAfterLast(',')), qty, "sale")
            u.startsWith("RET,") -> skuScan(s, skuOf(code.substringAfterLast(',')), qty, "return")
            else -> skuScan(s, skuOf(code), qty, null)
        }
    }

    /** A SKU scanned (or picked) in the session's mode; [kind] forces a sale or return line. */
    private fun skuScan(s: Session, sku: Sku, qty: Int, kind: String?): JsonObject {
        if (qty < 1) fail(422, "数量须大于 0")
        if (kind == null && (s.mode == "stock_in" || s.mode == "stock_out")) {
            if (s.mode == "stock_out" && sku.stock < qty) fail(400, "库存不足：${sku.name} ${sku.color}/${sku.size} 现有 ${sku.stock}")
            sku.stock += if (s.mode == "stock_in") qty else -qty
            return buildJsonObject {
                put("action", s.mode); put("qty", qty); put("balance_after", sku.stock.toDouble())
                put("sku", skuJson(sku)); put("session", sessionJson(s))
            }
        }
        if (kind == null && s.mode == "platform_pick") {
            val o = s.orderId?.let { orders[it] } ?: fail(400, "请先扫绑单码 KKO")
            val line = o.lines.firstOrNull { it.skuId == sku.id } ?: fail(400, "该货不在配货单 ${o.no} 上：${sku.name} ${sku.color}/${sku.size}")
            if (line.picked + qty > line.qty) fail(400, "超出订单数量：${sku.name} 已拣 ${line.picked}/${line.qty}")
            line.picked += qty
            o.picking = true
            return buildJsonObject {
                put("action", "order_pick"); put("picked", line.picked); put("qty", line.qty); put("order_id", o.id)
                put("order_no", o.no); put("sku", skuJson(sku)); put("session", sessionJson(s))
            }
        }
        val k = kind ?: if (s.mode == "sale_return") "return" else "sale"
        val sale = draft(s)
        val line = sale.lines.firstOrNull { it.skuId == sku.id && it.kind == k } ?: Line(++seq, sku.id, k, 0).also { sale.lines += it }
        line.qty += qty
        return buildJsonObject {
            put("action", if (k == "return") "offline_sale_return_line" else "offline_sale_line"); put("line_kind", k)
            put("line_qty", line.qty); put("qty", qty); put("sale_no", sale.no); put("offline_sale_id", sale.id)
            put("sku", skuJson(sku)); put("session", sessionJson(s))
        }
    }

    private fun bindOrder(s: Session, no: String): JsonObject {
        val o = orders.values.firstOrNull { it.no.equals(no, true) } ?: fail(404, "订单不存在：$no")
        if (o.verifiedAt != null) fail(400, "订单 ${o.no} 已核销")
        s.orderId = o.id
        bindCustomer(s, customers[o.customerId])
        return buildJsonObject {
            put("action", "bind_order"); put("message", "已绑定配货单 ${o.no}"); put("order_id", o.id); put("order_no", o.no)
            put("line_count", o.lines.size); put("auto_print_receipt", false); put("session", sessionJson(s))
            put("order_lines", JsonArray(o.lines.map { l ->
                val k = skus.getValue(l.skuId)
                buildJsonObject {
                    put("order_item_id", l.id); put("product_id", k.productId); put("sku_id", k.id); put("product_name", k.name)
                    put("color", k.color); put("size", k.size); put("qty", l.qty); put("picked", l.picked); put("unit_price", k.price)
                    put("subtotal", k.price * l.qty); put("stock", k.stock); put("image_url", img("sku${k.id}"))
                    put("sku_image_url", img("sku${k.id}")); put("main_image_url", img("product${k.productId}"))
                }
            }))
        }
    }

    private fun pickProducts(q: String) = buildJsonObject {
        val hits = skus.values.filter { q.isEmpty() || it.artNo.contains(q, true) || it.name.contains(q, true) || it.code.contains(q, true) }
        put("items", JsonArray(hits.groupBy { it.productId }.values.map { rows ->
            buildJsonObject {
                put("product_id", rows[0].productId); put("art_no", rows[0].artNo); put("name", rows[0].name)
                put("image_url", img("product${rows[0].productId}"))
                put("skus", JsonArray(skus.values.filter { it.productId == rows[0].productId }.map { k ->
                    buildJsonObject {
                        put("sku_id", k.id); put("color", k.color); put("size", k.size); put("stock", k.stock)
                        put("image_url", img("sku${k.id}")); put("sort_order", k.sort)
                    }
                }))
            }
        }))
    }

    private fun setLineQty(s: Session, sale: Sale, b: JsonObject): JsonObject {
        val sku = b.long("product_sku_id")?.let { skus[it] } ?: fail(404, "商品不存在：${b.str("product_sku_id")}")
        val qty = b.need("qty").toIntOrNull()?.takeIf { it >= 0 } ?: fail(422, "qty 须为非负整数")
        val kind = b.str("line_kind") ?: "sale"
        if (kind == "order") {
            val o = s.orderId?.let { orders[it] } ?: fail(400, "未绑定配货单")
            val line = o.lines.firstOrNull { it.skuId == sku.id } ?: fail(400, "该货不在配货单 ${o.no} 上")
            if (qty > line.qty) fail(400, "超出订单数量：${line.qty}")
            line.picked = qty
            o.picking = true
        } else {
            if (sale.status != "draft") fail(400, "本单已出，不能改件数")
            val k = if (kind == "return") "return" else "sale"
            val line = sale.lines.firstOrNull { it.skuId == sku.id && it.kind == k } ?: Line(++seq, sku.id, k, 0).also { sale.lines += it }
            line.qty = qty
            if (qty == 0) sale.lines.remove(line)
        }
        return buildJsonObject {
            put("action", "offline_sale_set_qty"); put("line_qty", qty); put("line_kind", kind)
            put("session", sessionJson(s)); put("sale", saleJson(sale)); put("sku", skuJson(sku))
        }
    }

    private fun complete(sale: Sale, b: JsonObject): JsonObject {
        val pay = b.need("pay_status")
        if (pay !in listOf("paid", "on_credit", "unpaid")) fail(422, "pay_status 须为 paid / on_credit / unpaid")
        if (sale.status != "draft") fail(400, "本单已出，请重置开新单")
        if (sale.lines.isEmpty() && sale.packagingQty == 0) fail(400, "空单不能出单")
        sale.lines.forEach { l -> skus.getValue(l.skuId).stock += if (l.kind == "return") l.qty else -l.qty }
        sale.status = "completed"; sale.pay = pay; sale.completedAt = now().format(ISO); sale.note = b.str("note")
        return saleJson(sale)
    }

    private fun settle(s: Session, pay: String): JsonObject {
        val o = s.orderId?.let { orders[it] } ?: fail(400, "请先扫绑单码 KKO")
        if (pay != "paid" && pay != "on_credit") fail(422, "pay_status 须为 paid 或 on_credit")
        verify(o, pay)
        s.orderId = null
        return buildJsonObject {
            put("action", "settle_order"); put("ok", true); put("already_verified", false); put("order_id", o.id)
            put("order_no", o.no); put("pay_status", o.pay); put("auto_print_receipt", true); put("session", sessionJson(s))
        }
    }

    // ---- pickup

    private fun verify(o: Order, pay: String) {
        o.lines.forEach { l -> skus.getValue(l.skuId).stock -= o.shipped(l) }
        o.pay = pay; o.status = "picked_up"; o.verifiedAt = now().format(ISO)
    }

    /** t is the scanned text (KKPAID:/KKCREDIT:/KKPICKUP: + pickup code or order no, or a plain code); code a plain code. */
    private fun preview(t: String?, code: String?): JsonObject {
        val raw = t.orEmpty().trim()
        val u = raw.uppercase()
        val prefix = listOf("KKPAID:", "KKCREDIT:", "KKPICKUP:").firstOrNull { u.startsWith(it) }
        val key = if (prefix != null) raw.substring(prefix.length).trim() else code?.trim()?.ifEmpty { null } ?: raw
        val o = orders.values.firstOrNull { it.pickupCode.equals(key, true) || it.no.equals(key, true) } ?: fail(404, "取货码无效")
        val expired = o.verifiedAt == null && o.expiresAt.isBefore(now())
        val settlement = when (prefix) { "KKPAID:" -> "paid"; "KKCREDIT:" -> "on_credit"; else -> if (o.pay == "paid") "paid" else null }
        return buildJsonObject {
            put("order_id", o.id); put("order_no", o.no); put("status", o.status); put("buyer_company", customers.getValue(o.customerId).name)
            put("pickup_code", o.pickupCode); put("pickup_time", o.pickupTime); put("total_amount", total(o))
            put("already_verified", o.verifiedAt != null); put("pickup_verified_at", o.verifiedAt); put("expired", expired)
            put("can_verify", o.verifiedAt == null && !expired); put("payload_settlement", settlement)
        }
    }

    private fun verifyPickup(b: JsonObject): JsonObject {
        val given = b.str("token") ?: b.str("pickup_code")
        val o = b.long("order_id")?.let { order(it) }
            ?: orders.values.firstOrNull { it.pickupCode.equals(given, true) } ?: fail(404, "订单不存在")
        if (given != null && !o.pickupCode.equals(given.trim(), true)) fail(400, "取货码与订单不匹配")
        val out = buildJsonObject { put("order_no", o.no); put("order_id", o.id) }
        if (o.verifiedAt != null) return JsonObject(out + buildJsonObject {
            put("ok", true); put("already_verified", true); put("message", "${o.no} 已核销过"); put("status", o.status); put("pay_status", o.pay)
        })
        if (o.expiresAt.isBefore(now())) fail(400, "${o.no} 取货码已过期")
        val pay = b.str("payment_settlement")
        if (pay != "paid" && pay != "on_credit") fail(422, "请选择现付或记帐")
        verify(o, pay)
        return JsonObject(out + buildJsonObject {
            put("ok", true); put("already_verified", false); put("message", "核销成功 · ${o.no} · ${payLabel(pay)}")
            put("status", o.status); put("pay_status", o.pay); put("auto_print_receipt", true)
        })
    }

    // ---- JSON of the state

    private fun now() = LocalDateTime.now(zone)
    private fun at(days: Long, hour: Int) = start.plusDays(days).withHour(hour).withMinute(0).withSecond(0).withNano(0).format(ISO)
    private fun img(name: String) = "$base/public/img/$name.png"
    private fun r2(v: Double) = Math.round(v * 100) / 100.0
    private fun payLabel(pay: String) = when (pay) { "paid" -> "现付"; "on_credit" -> "记帐"; else -> "未付" }
    private fun Sale.sum(kind: String) = r2(lines.filter { it.kind == kind }.sumOf { it.qty * skus.getValue(it.skuId).price })
    private fun Sale.fee() = r2(packagingQty * PKG_PER_PAIR)
    private fun Sale.total() = r2(sum("sale") - sum("return") + fee())
    private fun total(o: Order) = r2(o.lines.sumOf { o.shipped(it) * skus.getValue(it.skuId).price })

    /** What a customer still owes: completed sales not paid, and orders verified on credit. */
    private fun openCredit(customerId: Long) = r2(
        sales.values.filter { it.customerId == customerId && it.status == "completed" && it.pay != "paid" }.sumOf { it.total() } +
            orders.values.filter { it.customerId == customerId && it.verifiedAt != null && it.pay != "paid" }.sumOf { total(it) },
    )

    private fun sessionJson(s: Session) = buildJsonObject {
        val o = s.orderId?.let { orders[it] }
        val sale = s.saleId?.let { sales[it] }
        val c = s.customerId?.let { customers[it] }
        put("mode", s.mode)
        put("order_id", o?.id); put("order_no", o?.no); put("order_scan_code", o?.let { "KKO:${it.no}" }); put("order_status", o?.status)
        put("offline_sale_id", sale?.id); put("offline_sale_no", sale?.no); put("offline_sale_display_no", sale?.shortCode)
        put("offline_scan_code", sale?.let { "KKW:${it.no}" }); put("offline_sale_status", sale?.status)
        put("offline_sale_total_amount", sale?.total()); put("offline_sale_item_count", sale?.lines?.sumOf { it.qty })
        put("packaging_fee_enabled", true); put("packaging_fee_basis", "per_scan"); put("packaging_fee_label", PKG_LABEL)
        put("packaging_fee_per_pair", PKG_PER_PAIR); put("packaging_scan_code", PKG_CODE)
        put("packaging_qty", sale?.packagingQty ?: 0); put("packaging_bill_qty", sale?.packagingQty ?: 0); put("packaging_fee", sale?.fee() ?: 0.0)
        put("receipt_visit_slip", "combined")
        put("customer_buyer_id", c?.buyerId); put("customer_id", c?.id); put("customer_name", c?.name)
        put("customer_scan_code", c?.code); put("customer_is_walk_in", c?.walkIn ?: true)
    }

    private fun skuJson(k: Sku) = buildJsonObject {
        put("sku_id", k.id); put("product_code", k.code); put("art_no", k.artNo); put("product_name", k.name)
        put("color", k.color); put("size", k.size); put("stock", k.stock.toDouble()); put("scan_code", "KKS:${k.code}")
        put("image_url", img("sku${k.id}")); put("sku_image_url", img("sku${k.id}")); put("main_image_url", img("product${k.productId}"))
    }

    private fun receiptSettings() = buildJsonObject {
        put("footer_text", "谢谢惠顾，欢迎再来"); put("show_mp_qr", false); put("promo_text", "$SHOP_NAME · 新款到店")
        put("line_mode", "detail"); put("qty_unit", "双"); put("auto_print_after_verify", true)
        put("packaging_fee_enabled", true); put("packaging_fee_label", PKG_LABEL); put("packaging_fee_basis", "per_scan")
        put("packaging_fee_per_pair", PKG_PER_PAIR); put("packaging_fee_note", "按扫包装码件数计")
        put("print_sku_image", false); put("show_sku_image", true)
    }

    private fun saleJson(s: Sale) = buildJsonObject {
        val c = s.customerId?.let { customers[it] } ?: walkIn
        val done = s.status == "completed"
        put("id", s.id); put("sale_no", s.no); put("short_code", s.shortCode); put("scan_code", "KKW:${s.no}")
        put("customer_id", c.id); put("customer_name", c.name); put("status", s.status); put("pay_status", s.pay)
        put("total_amount", s.total()); put("ship_total", s.sum("sale")); put("return_total", s.sum("return"))
        put("return_qty", s.lines.filter { it.kind == "return" }.sumOf { it.qty }); put("packaging_qty", s.packagingQty)
        put("packaging_fee", s.fee()); put("open_credit", if (done && !c.walkIn) openCredit(c.id) else null)
        put("completed_at", s.completedAt); put("shop_name", SHOP_NAME); put("shop_username", SHOP_USER); put("shop_avatar", img("shop"))
        put("receipt_settings", receiptSettings())
        put("items", JsonArray(s.lines.map { l ->
            val k = skus.getValue(l.skuId)
            buildJsonObject {
                put("id", l.id); put("product_sku_id", k.id); put("line_kind", l.kind); put("art_no", k.artNo); put("product_code", k.code)
                put("product_name", k.name); put("color", k.color); put("size", k.size); put("qty", l.qty); put("unit_price", k.price)
                put("subtotal", r2(k.price * l.qty)); put("scan_code", "KKS:${k.code}"); put("image_url", img("sku${k.id}"))
            }
        }))
        if (done) {
            put("im_sent", c.buyerId != null)
            if (c.buyerId == null) put("im_skip_reason", "offline_customer_no_buyer")
        }
    }

    private fun receiptJson(o: Order) = buildJsonObject {
        val c = customers.getValue(o.customerId)
        put("order_id", o.id); put("order_no", o.no); put("short_code", o.pickupCode); put("buyer_company", c.name)
        put("pickup_code", o.pickupCode); put("pickup_verified_at", o.verifiedAt); put("pay_status", o.pay)
        put("settlement_label", payLabel(o.pay)); put("total_amount", total(o)); put("total_qty", o.lines.sumOf { o.shipped(it) })
        put("ship_lines", JsonArray(o.lines.map { l ->
            val k = skus.getValue(l.skuId)
            val n = o.shipped(l)
            buildJsonObject {
                put("art_no", k.artNo); put("product_name", k.name); put("color", k.color); put("size", k.size)
                put("qty", n); put("unit_price", k.price); put("subtotal", r2(n * k.price)); put("short_qty", (l.qty - n).takeIf { it > 0 })
            }
        }))
        put("return_lines", JsonArray(emptyList()))
        putJsonObject("amount_summary") { put("ship_total", total(o)); put("return_total", 0.0); put("net_total", total(o)) }
        put("open_credit", openCredit(c.id))
        putJsonObject("merchant") { put("company_name", SHOP_NAME); put("username", SHOP_USER); put("mobile", "13800138000"); put("wechat", "kkdemo-wx") }
        put("receipt_settings", receiptSettings())
    }

    private fun png(name: String): ByteArray {
        val image = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(name.hashCode() and 0xFFFFFF); fillRect(0, 0, 48, 48); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun customerList(q: String?): JsonObject {
        val needle = q?.trim().orEmpty()
        val hits = customers.values.filter { c ->
            needle.isEmpty() || listOfNotNull(c.name, c.phone, c.code, c.alias, c.buyerUsername).any { it.contains(needle, true) }
        }
        return buildJsonObject {
            put("total", hits.size)
            put("items", JsonArray(hits.map { c ->
                buildJsonObject {
                    put("id", c.id); put("buyer_id", c.buyerId); put("buyer_company", c.buyerId?.let { c.name })
                    put("buyer_username", c.buyerUsername); put("display_name", c.name); put("contact_phone", c.phone)
                    put("is_offline", c.buyerId == null); put("is_walk_in", c.walkIn); put("scan_code", c.code)
                    put("tier_name", c.tier); put("alias", c.alias)
                    put("order_count", orders.values.count { it.customerId == c.id })
                    put("offline_sale_count", sales.values.count { it.customerId == c.id && it.status == "completed" })
                    put("last_order_at", orders.values.filter { it.customerId == c.id }.maxOfOrNull { it.pickupTime })
                }
            }))
        }
    }
}

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")

private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
private fun JsonObject.long(k: String) = str(k)?.toLongOrNull()
private fun JsonObject.need(k: String) = str(k) ?: fail(422, "缺少字段 $k")
