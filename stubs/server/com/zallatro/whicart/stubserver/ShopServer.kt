// Stand-in for the shop's server, for tests and local runs only (a test source, never shipped in the
// app): the REST API of server/ApiService.kt and the Action-Cable-style /cable socket of
// controllers/WebSocketController.kt, on okhttp3's MockWebServer, answering from in-memory state
// seeded from stubs/server/seed.json (system property "whicart.seed" points elsewhere).
//
// Rules worth knowing:
// - returning_user (POST users/send_otp) is true when the user has a first name saved (in the seed
//   or by PUT user), false otherwise, even after an earlier login.
// - A new OTP is made on every send_otp (6 random digits), printed to System.out and readable with
//   lastOtp(phone); a right verify_otp uses it up and issues a new token.
// - Orders get the seed's delivery staff in turn: the 1st order staff 1, the 2nd staff 2, ...
// - /cable: a customer connects with its token (user_class=Customer) and may subscribe to
//   LiveTrackerChannel only for a staff member assigned to one of its orders; a delivery client
//   connects with user_class=DeliveryUser, access_token = the staff's seed "token", uid = the
//   staff's phone, and sends update_location for its own id. The last location of each staff member
//   is replayed to a new subscriber.
package com.zallatro.whicart.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zallatro.whicart.server.ApiService
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ShopServer(seedFile: String = System.getProperty("whicart.seed", "stubs/server/seed.json")) {
    /** What a test needs to act as a logged-in user: the JSON of the app's User and Token, and the request headers. */
    class Session(val userId: Int, val userJson: String, val tokenJson: String, val headers: Map<String, String>)

    private class Tok(val userId: Int, val json: JsonObject)
    private class Sub(val ws: WebSocket, val identifier: String)
    private class Req(val method: String, val path: List<String>, val url: HttpUrl, val headers: Headers, val body: String)
    private class Refusal(val response: MockResponse) : Exception()

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val lock = Any()
    private val server = MockWebServer()

    // Seed, indexed. Shops are served without their categories.
    private val cities = JsonArray()
    private val chainByCity = mutableMapOf<Int, JsonObject>()
    private val shops = mutableMapOf<Int, JsonObject>()
    private val chainOfShop = mutableMapOf<Int, JsonObject>()
    private val categoriesOfShop = mutableMapOf<Int, JsonArray>()
    private val items = mutableMapOf<Int, JsonObject>()
    private val categoryOfItem = mutableMapOf<Int, JsonObject>()
    private val staff = mutableListOf<JsonObject>()

    // State.
    private val users = mutableMapOf<Int, JsonObject>()
    private val otps = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, Tok>()
    private val fcmTokens = mutableMapOf<Int, String>()
    private val addresses = mutableMapOf<Int, JsonObject>()
    private val carts = mutableMapOf<Int, JsonObject>()
    private val cartOwner = mutableMapOf<Int, Int>()
    private val orderedCarts = mutableSetOf<Int>()
    private val orders = mutableMapOf<Int, JsonObject>()
    private val orderOwner = mutableMapOf<Int, Int>()
    private val subscribers = mutableMapOf<Int, MutableList<Sub>>()
    private val lastLocation = mutableMapOf<Int, JsonObject>()
    private val nextId = mutableMapOf<String, Int>()

    init {
        val seed = JsonParser.parseString(File(seedFile).readText()).asJsonObject
        seed.getAsJsonArray("cities").forEach { cities.add(it) }
        for (c in seed.getAsJsonArray("chains").map { it.asJsonObject }) {
            val chain = c.deepCopy()
            val cityId = chain.remove("city_id").asInt
            for (shop in chain.getAsJsonArray("shops").map { it.asJsonObject }) {
                val shopId = shop["id"].asInt
                date(shop["created_at"].asString) // fails early on a badly written date
                val categories = shop.remove("categories").asJsonArray
                for (category in categories.map { it.asJsonObject }) {
                    category.addProperty("shop_id", shopId)
                    if (!category.has("parent_id")) category.addProperty("parent_id", 0)
                    for (item in category.getAsJsonArray("items").map { it.asJsonObject }) {
                        item.addProperty("shop_id", shopId)
                        item.addProperty("category_id", category["id"].asInt)
                        items[item["id"].asInt] = item
                        categoryOfItem[item["id"].asInt] = category
                    }
                }
                shops[shopId] = shop
                chainOfShop[shopId] = chain
                categoriesOfShop[shopId] = categories
            }
            chainByCity[cityId] = chain
        }
        seed.getAsJsonArray("delivery_staff").forEach { staff.add(it.asJsonObject) }
        seed.getAsJsonArray("users")?.forEach { users[it.asJsonObject["id"].asInt] = it.asJsonObject.deepCopy() }
        nextId["user"] = (users.keys.maxOrNull() ?: 0) + 1
    }

    // ---- public API ----

    /** Starts on a free port of localhost (or on [port]). */
    fun start(port: Int = 0): ShopServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("localhost"), port)
        return this
    }

    val port: Int get() = server.port
    val apiUrl: String get() = "http://localhost:$port/api_v1/"
    val socketUrl: String get() = "ws://localhost:$port"

    /** Sets the system properties the app reads its server addresses from. */
    fun pointAppAtMe(): ShopServer {
        System.setProperty("whicart.api.url", apiUrl)
        System.setProperty("whicart.socket.url", socketUrl)
        return this
    }

    fun shutdown() {
        synchronized(lock) { subscribers.values.flatten().forEach { it.ws.close(1001, "server shutting down") } }
        server.shutdown()
    }

    /** The OTP last sent to [phone] and not yet used, or null. */
    fun lastOtp(phone: String): String? = synchronized(lock) { otps[phone] }

    /** Logs [phone] in without the OTP round trip (creating the user on first use) and issues a new token. */
    fun login(phone: String): Session = synchronized(lock) {
        val user = userByPhone(phone) ?: newUser(phone, "$phone@mail.example")
        val token = newToken(user)
        Session(user["id"].asInt, gson.toJson(user), gson.toJson(token),
            token.entrySet().associate { it.key to it.value.asString })
    }

    /** The FCM token last registered by the user with [phone], or null. */
    fun fcmToken(phone: String): String? = synchronized(lock) { userByPhone(phone)?.let { fcmTokens[it["id"].asInt] } }

    /** Sets an order's status, e.g. "dispatched", "delivered" or "canceled". */
    fun setOrderStatus(orderId: Int, status: String) = synchronized(lock) {
        (orders[orderId] ?: error("no order $orderId")).addProperty("status", status)
    }

    /** Does what a delivery client's update_location does: relays the location to every subscriber of that staff member. */
    fun sendDeliveryLocation(deliveryUserId: Int, lat: Double, long: Double, bearing: Float = 0f, speed: Float = 0f) =
        synchronized(lock) {
            relay(deliveryUserId, JsonObject().apply {
                addProperty("lat", lat); addProperty("long", long)
                addProperty("bearing", bearing); addProperty("speed", speed)
            })
        }

    // ---- REST ----

    private fun handle(request: RecordedRequest): MockResponse = synchronized(lock) {
        val url = request.requestUrl
        if (url.encodedPath().trimEnd('/') == "/cable") return cable(url)
        if (!url.encodedPath().startsWith("/api_v1/"))
            return fail(404, "path", "not found")
        val req = Req(request.method, url.encodedPath().removePrefix("/api_v1/").trimEnd('/').split('/'), url,
            request.headers, request.body.clone().readUtf8())
        try {
            route(req)
        } catch (r: Refusal) {
            r.response
        }
    }

    private fun route(r: Req): MockResponse {
        val p = r.path
        val id = p.getOrNull(1)?.toIntOrNull()
        return when ("${r.method} " + p.mapIndexed { i, s -> if (i == 1 && id != null) "{id}" else s }.joinToString("/")) {
            "GET cities" -> ok(cities)
            "GET chain" -> chainByCity[r.url.queryParameter("city_id")?.toIntOrNull()]
                ?.let { ok(it) } ?: err("No shops are available in this city")
            "GET shops/{id}/categories" -> categoriesOfShop[id]?.let { ok(it) } ?: fail(404, "shop", "not found")
            "GET products/search" -> search(r.url.queryParameter("key").orEmpty().trim())
            "POST users/send_otp" -> sendOtp(body(r))
            "POST users/{id}/verify_otp" -> verifyOtp(id!!, body(r))
            "PUT user" -> updateUser(user(r), body(r))
            "POST fcm_tokens" -> registerFcm(user(r), body(r))
            "GET addresses" -> user(r).let { u -> ok(addresses.values.filter { owns(u, it) }.reversed()) }
            "POST addresses" -> addAddress(user(r), body(r))
            "DELETE addresses/{id}" -> deleteAddress(user(r), id!!)
            "GET carts" -> user(r).let { u ->
                ok(carts.filterKeys { cartOwner[it] == u && it !in orderedCarts }.values.reversed())
            }
            "POST carts" -> createCart(user(r), body(r))
            "GET orders" -> user(r).let { u -> ok(orders.filterKeys { orderOwner[it] == u }.values.reversed()) }
            "POST orders" -> placeOrder(user(r), body(r))
            else -> fail(404, "path", "not found")
        }
    }

    private fun search(key: String): MockResponse =
        ok(if (key.isEmpty()) emptyList() else items.values.filter {
            it["name"].asString.contains(key, true) || it["description"].asString.contains(key, true)
        })

    private fun sendOtp(b: JsonObject): MockResponse {
        val phone = str(b, "phone")
        if (!phone.matches(Regex("\\d{10}"))) return fail(422, "phone", "must be a 10 digit mobile number")
        val user = userByPhone(phone) ?: newUser(phone, str(b, "email").ifEmpty { "$phone@mail.example" })
        val otp = (100000 + random.nextInt(900000)).toString()
        otps[phone] = otp
        println("[ShopServer] OTP for $phone: $otp")
        return ok(user, "returning_user" to gson.toJsonTree(str(user, "first_name").isNotEmpty()))
    }

    private fun verifyOtp(userId: Int, b: JsonObject): MockResponse {
        val user = users[userId] ?: return fail(404, "user", "not found")
        val phone = user["phone"].asString
        if (otps[phone] == null || otps[phone] != str(b, "otp").trim()) return err("Invalid OTP")
        otps.remove(phone)
        return ok(user, "token" to newToken(user))
    }

    private fun updateUser(userId: Int, b: JsonObject): MockResponse {
        if (str(b, "first_name").isBlank()) return fail(422, "first_name", "can't be blank")
        val user = users.getValue(userId)
        for (f in listOf("first_name", "last_name", "dob", "secondary_email")) user.addProperty(f, str(b, f))
        if (str(b, "email").isNotBlank()) user.addProperty("email", str(b, "email"))
        return ok(user)
    }

    private fun registerFcm(userId: Int, b: JsonObject): MockResponse {
        if (str(b, "token").isBlank()) return fail(422, "token", "can't be blank")
        fcmTokens[userId] = str(b, "token")
        return ok(b)
    }

    private fun addAddress(userId: Int, b: JsonObject): MockResponse {
        val missing = listOf("name", "address_1", "city", "pin", "phone").filter { str(b, it).isBlank() }
        if (missing.isNotEmpty())
            return json(422, JsonObject().apply { add("error", JsonObject().apply { missing.forEach { add(it, strings("can't be blank")) } }) })
        val id = next("address")
        val address = JsonObject().apply {
            addProperty("id", id)
            addProperty("name", str(b, "name"))
            addProperty("user_id", userId.toString())
            for (f in listOf("address_1", "address_2", "city", "pin", "district", "phone")) addProperty(f, str(b, f))
            add("lat", b["lat"] ?: JsonNull.INSTANCE)
            add("lng", b["lng"] ?: JsonNull.INSTANCE)
        }
        addresses[id] = address
        return ok(address)
    }

    private fun deleteAddress(userId: Int, id: Int): MockResponse {
        if (addresses[id]?.let { owns(userId, it) } != true) return fail(404, "address", "not found")
        addresses.remove(id)
        return MockResponse().setResponseCode(204)
    }

    private fun createCart(userId: Int, b: JsonObject): MockResponse {
        val lines = (b["items"] as? JsonArray)?.map { it.asJsonObject }.orEmpty()
        if (lines.isEmpty()) return fail(422, "items", "can't be empty")
        val cartItems = JsonArray()
        var total = 0.0
        var shopId: Int? = null
        for (line in lines) {
            val item = items[line["id"]?.asInt] ?: return fail(422, "items", "has an unknown item ${line["id"]}")
            val quantity = line["quantity"]?.asDouble ?: 0.0
            if (quantity <= 0) return fail(422, "quantity", "must be greater than 0")
            if (shopId != null && shopId != item["shop_id"].asInt) return err("All the items of a cart must be from one shop")
            shopId = item["shop_id"].asInt
            if (!item["is_active"].asBoolean || !categoryOfItem.getValue(item["id"].asInt)["is_active"].asBoolean)
                return err("${item["name"].asString} is not available now")
            val price = round2(item["price"].asDouble * quantity)
            total += price
            cartItems.add(JsonObject().apply {
                addProperty("id", next("cart_item")); add("item", item.deepCopy()); addProperty("quantity", quantity)
                addProperty("price", price); addProperty("tax", 0); addProperty("discount", 0)
            })
        }
        val shop = shops.getValue(shopId!!)
        val chain = chainOfShop.getValue(shopId)
        total = round2(total)
        val offer = if (!shop["offer_enabled"].asBoolean) 0.0 else round2(total * num(shop,
            if (total < num(shop, "offer_threshold")) "minimum_offer_percentage" else "maximum_offer_percentage") / 100)
        val threshold = shopOrChain(shop, chain, "delivery_threshold")
        val delivery = if (total >= threshold) 0.0 else shopOrChain(shop, chain, "delivery_charge")
        val id = next("cart")
        val cart = JsonObject().apply {
            addProperty("id", id); addProperty("discount", 0); addProperty("tax", 0)
            addProperty("total", total); addProperty("delivery_charges", delivery); addProperty("offer_amount", offer)
            addProperty("amount_payable", round2(total - offer + delivery)); add("cart_items", cartItems)
        }
        carts[id] = cart
        cartOwner[id] = userId
        return ok(cart)
    }

    private fun placeOrder(userId: Int, b: JsonObject): MockResponse {
        val cartId = b["cart_id"]?.asInt
        val cart = carts[cartId]?.takeIf { cartOwner[cartId] == userId } ?: return fail(404, "cart", "not found")
        if (cartId in orderedCarts) return err("This cart has already been ordered")
        val addressId = b["address_id"]?.asInt
        if (addresses[addressId]?.let { owns(userId, it) } != true) return fail(404, "address", "not found")
        val shopId = cart["cart_items"].asJsonArray[0].asJsonObject["item"].asJsonObject["shop_id"].asInt
        val shop = shops.getValue(shopId)
        if (chainOfShop.getValue(shopId)["is_open"]?.takeIf { !it.isJsonNull }?.asBoolean == false ||
            shop["is_open"]?.takeIf { !it.isJsonNull }?.asBoolean == false)
            return err("${shop["name"].asString} is closed now, please try again later")
        val now = Date()
        val minutes = Regex("\\d+").find(str(shop, "delivery_time"))?.value?.toLong() ?: 60
        val id = next("order")
        val order = JsonObject().apply {
            addProperty("id", id); addProperty("status", "placed"); addProperty("note", str(b, "note"))
            addProperty("address_id", addressId); add("cart", cart.deepCopy())
            addProperty("pin", (1000 + random.nextInt(9000)).toString()); add("shop", shop.deepCopy())
            addProperty("created_at", format(now)); addProperty("delivery_time", format(Date(now.time + minutes * 60_000)))
            add("delivery_staff", staff[(id - 1) % staff.size].deepCopy().apply { remove("token") })
        }
        orders[id] = order
        orderOwner[id] = userId
        orderedCarts.add(cartId!!)
        return ok(order)
    }

    // ---- /cable ----

    private fun cable(url: HttpUrl): MockResponse {
        val accessToken = url.queryParameter("access_token")
        val uid = url.queryParameter("uid")
        val listener = if (url.queryParameter("user_class") == "DeliveryUser") {
            staff.firstOrNull { it["token"].asString == accessToken && it["phone"].asString == uid }
                ?.let { CableListener(null, it["id"].asInt) }
        } else {
            tokens[accessToken]?.takeIf { str(it.json, "client") == url.queryParameter("client") && str(it.json, "uid") == uid }
                ?.let { CableListener(it.userId, null) }
        }
        return listener?.let { MockResponse().withWebSocketUpgrade(it) } ?: fail(401, "token", "is invalid")
    }

    private inner class CableListener(val userId: Int?, val staffId: Int?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // The connection gets this one welcome frame and no ping frames after it, unlike an
            // Action Cable server, which keeps sending a ping frame to each open connection every
            // few seconds.
            webSocket.send("""{"type":"welcome"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            try {
                frame(webSocket, text)
            } catch (e: Exception) {
                println("[ShopServer] ignored socket frame $text: $e")
            }
        }

        private fun frame(ws: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            val identifier = msg["identifier"].asString
            val ident = JsonParser.parseString(identifier).asJsonObject
            val deliveryUserId = ident["delivery_user_id"].asInt
            val onChannel = ident["channel"]?.asString == "LiveTrackerChannel" && staff.any { it["id"].asInt == deliveryUserId }
            when (msg["command"]?.asString) {
                "subscribe" -> {
                    val allowed = onChannel && (staffId == deliveryUserId || orders.filterKeys { orderOwner[it] == userId }
                        .values.any { it["delivery_staff"].asJsonObject["id"].asInt == deliveryUserId })
                    if (!allowed) {
                        ws.send(gson.toJson(mapOf("identifier" to identifier, "type" to "reject_subscription")))
                        return
                    }
                    subscribers.getOrPut(deliveryUserId) { mutableListOf() }.add(Sub(ws, identifier))
                    ws.send(gson.toJson(mapOf("identifier" to identifier, "type" to "confirm_subscription")))
                    lastLocation[deliveryUserId]?.let { ws.send(locationFrame(identifier, deliveryUserId, it)) }
                }
                "unsubscribe" -> subscribers[deliveryUserId]?.removeAll { it.ws == ws && it.identifier == identifier }
                "message" -> {
                    val data = JsonParser.parseString(msg["data"].asString).asJsonObject
                    if (!onChannel || staffId != deliveryUserId || data["action"]?.asString != "update_location")
                        println("[ShopServer] ignored socket message $text")
                    else
                        relay(deliveryUserId, data["location"].asJsonObject)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(ws: WebSocket) = synchronized(lock) { subscribers.values.forEach { list -> list.removeAll { it.ws == ws } } }
    }

    private fun relay(deliveryUserId: Int, location: JsonObject) {
        val loc = JsonObject()
        for (f in listOf("lat", "long", "bearing", "speed")) loc.add(f, location[f] ?: gson.toJsonTree(0))
        lastLocation[deliveryUserId] = loc
        subscribers[deliveryUserId]?.forEach { it.ws.send(locationFrame(it.identifier, deliveryUserId, loc)) }
    }

    private fun locationFrame(identifier: String, deliveryUserId: Int, location: JsonObject) = gson.toJson(JsonObject().apply {
        addProperty("identifier", identifier)
        add("message", JsonObject().apply {
            addProperty("action", "location"); addProperty("delivery_user_id", deliveryUserId); add("location", location)
        })
    })

    // ---- helpers ----

    /** The user of the request's token headers, else a 401 refusal. */
    private fun user(r: Req): Int {
        val tok = tokens[r.headers["access-token"]]
        if (tok == null || str(tok.json, "client") != r.headers["client"] || str(tok.json, "uid") != r.headers["uid"])
            throw Refusal(fail(401, "token", "is invalid or missing"))
        return tok.userId
    }

    private fun body(r: Req): JsonObject = try {
        JsonParser.parseString(r.body).asJsonObject
    } catch (e: Exception) {
        throw Refusal(fail(400, "body", "is not a JSON object"))
    }

    private fun userByPhone(phone: String) = users.values.firstOrNull { it["phone"].asString == phone }

    private fun newUser(phone: String, email: String): JsonObject {
        val id = nextId.getValue("user").also { nextId["user"] = it + 1 }
        return JsonObject().apply {
            addProperty("id", id); addProperty("email", email); addProperty("phone", phone)
            for (f in listOf("first_name", "last_name", "dob", "secondary_email")) addProperty(f, "")
        }.also { users[id] = it }
    }

    private fun newToken(user: JsonObject): JsonObject {
        val token = JsonObject().apply {
            addProperty("access-token", UUID.randomUUID().toString())
            addProperty("token-type", "Bearer")
            addProperty("client", UUID.randomUUID().toString())
            addProperty("expiry", (System.currentTimeMillis() / 1000 + 30 * 24 * 3600).toString())
            addProperty("uid", user["phone"].asString)
        }
        tokens[token["access-token"].asString] = Tok(user["id"].asInt, token)
        return token
    }

    private fun owns(userId: Int, address: JsonObject) = address["user_id"].asString == userId.toString()

    private fun next(kind: String): Int = (nextId[kind] ?: 1).also { nextId[kind] = it + 1 }

    private fun str(o: JsonObject, f: String): String = o[f]?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun num(o: JsonObject, f: String): Double = o[f]?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0

    private fun shopOrChain(shop: JsonObject, chain: JsonObject, f: String) =
        shop[f]?.takeIf { !it.isJsonNull }?.asDouble ?: num(chain, f)

    private fun round2(x: Double) = Math.round(x * 100) / 100.0

    private fun format(d: Date) = SimpleDateFormat(ApiService.DATE_FORMAT, Locale.US).format(d)

    private fun date(s: String) = SimpleDateFormat(ApiService.DATE_FORMAT, Locale.US).parse(s)

    private fun strings(vararg s: String) = JsonArray().apply { s.forEach { add(it) } }

    private fun json(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun ok(data: Any?, vararg extra: Pair<String, JsonElement>) = json(200, JsonObject().apply {
        addProperty("status", "ok"); add("message", JsonNull.INSTANCE); add("data", gson.toJsonTree(data))
        extra.forEach { add(it.first, it.second) }
    })

    private fun err(message: String) = json(200, JsonObject().apply {
        addProperty("status", "err"); addProperty("message", message); add("data", JsonNull.INSTANCE)
    })

    private fun fail(code: Int, field: String, message: String) =
        json(code, JsonObject().apply { add("error", JsonObject().apply { add(field, strings(message)) }) })
}

/** Runs the stand-in alone: prints its URLs and serves until killed. An optional argument is the port. */
fun main(args: Array<String>) {
    val server = ShopServer().start(args.firstOrNull()?.toInt() ?: 0)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Shop server stand-in running")
    println("API:    ${server.apiUrl}")
    println("Socket: ${server.socketUrl}")
    println("Point the app at it with -Dwhicart.api.url=${server.apiUrl} -Dwhicart.socket.url=${server.socketUrl}")
    Thread.currentThread().join()
}
