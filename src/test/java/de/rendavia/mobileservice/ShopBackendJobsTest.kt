/*
 * Integration tests that drive the shop client's NetworkComponent against a shop server running as
 * a separate Java process on a local port. startStub runs once per class: it picks a free port,
 * launches the server, and reads the backend entry with the identifier vvs-live from the app's raw
 * resources. component builds a client from that entry with a fresh device ID. Login headers are
 * collected in the per-test auth list, which the AuthProvider hands out on getAuth and clears on
 * deleteAuth. Tests that need a paid order or a deletable account start their own server on
 * another port, so the class-wide server's state stays untouched.
 */
package de.rendavia.mobileservice

import com.ixvatro.efa.EfaStub
import de.rendavia.mobileservice.buy.dto.BuyRequestDto
import de.rendavia.mobileservice.cartPrice.dto.CartDto
import de.rendavia.mobileservice.cartPrice.dto.CartPriceRequestDto
import de.rendavia.mobileservice.cartPrice.dto.CartPriceResponseDto
import de.rendavia.mobileservice.cartPrice.dto.CartProductDto
import de.rendavia.mobileservice.component.NetworkComponent
import de.rendavia.mobileservice.component.NetworkConfiguration
import de.rendavia.mobileservice.component.UserAgentConfiguration
import de.rendavia.mobileservice.core.AuthHeader
import de.rendavia.mobileservice.core.AuthProvider
import de.rendavia.mobileservice.core.error.RenteRoException
import de.rendavia.mobileservice.core.HashUtils
import de.rendavia.mobileservice.customer.email.dto.EmailSendRequestDto
import de.rendavia.mobileservice.customer.passwordreset.dto.ForgotPasswordRequestDto
import de.rendavia.mobileservice.log.dto.LogMessageDto
import de.rendavia.mobileservice.log.dto.LogRequestDto
import de.rendavia.mobileservice.login.dto.AuthorizationCredentialsDto
import de.rendavia.mobileservice.login.dto.LoginRequestDto
import de.rendavia.mobileservice.manifest.dto.ManifestRequestDto
import de.rendavia.mobileservice.messages.dto.MessagesRequestDto
import de.rendavia.mobileservice.payment.dto.PaymentSetDefaultRequestDto
import de.rendavia.mobileservice.product.dto.ProductIdentifierDto
import de.rendavia.mobileservice.product.dto.TreeNodeDto
import de.rendavia.mobileservice.receipt.dto.ReceiptTicketDto
import de.rendavia.mobileservice.resource.dto.ResourceRequestDto
import de.rendavia.mobileservice.sync.dto.AnonymousTicketsDto
import de.rendavia.mobileservice.sync.dto.SyncRequestDto
import de.rendavia.mobileservice.ticket.dto.TicketIdDto
import de.rendavia.mobileservice.ticket.dto.TicketRequestDto
import java.io.File
import java.math.BigDecimal
import java.net.ServerSocket
import java.time.Instant
import java.util.Base64
import javax.tools.ToolProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test

/**
 * The shop client's jobs against the shop backend stand-in of stubs/shop, started as the README says,
 * with the app's backend entry "vvs-live" (host, key, client, API version) on a free port; signatures,
 * auth headers and the static files' encryption are the client's own.
 */
class ShopBackendJobsTest {

    /**
     * State shared by all tests: the class-wide server process, the repository root found by
     * launch, the backend entry's fields as strings, and the port.
     */
    companion object {
        private lateinit var stub: Process
        private lateinit var root: File
        private lateinit var backend: Map<String, String>
        /**
         * Set in startStub before any test instance exists. Instance fields such as component read
         * it when they are constructed.
         */
        private var port = 0

        @JvmStatic
        @BeforeClass
        fun startStub() {
            // Binding port 0 lets the OS pick a free port. The socket is closed again at once so
            // the server can take the port.
            port = ServerSocket(0).use { it.localPort }
            stub = launch(port)
            // root is only assigned inside launch, so this resource can only be read after launch
            // has returned.
            val entry = Json.parseToJsonElement(File(root, "src/main/res/raw/mticketcore_backends.json").readText())
                .jsonArray.first { it.jsonObject["identifier"]?.jsonPrimitive?.content == "vvs-live" }.jsonObject
            // Primitive values are kept as their content text. Objects and arrays become empty
            // strings, so every key of the entry stays present for getValue.
            backend = entry.mapValues { (it.value as? kotlinx.serialization.json.JsonPrimitive)?.content.orEmpty() }
        }

        /** Starts the stand-in as the README says, on the given port, and has this JVM trust it. */
        internal fun launch(port: Int): Process {
            // Walks up from the working directory to the first ancestor that holds the server
            // source, so the tests work from a module directory or the repository root. If no
            // ancestor holds it, first throws NoSuchElementException.
            root = generateSequence(File("").absoluteFile) { it.parentFile }
                .first { File(it, "stubs/shop/ShopStubServer.java").exists() }
            // Switches the JVM-wide trust store to the server's PKCS#12 file. It must be set
            // before the first TLS connection in this JVM, because the default SSL context reads
            // these properties only once.
            System.setProperty("javax.net.ssl.trustStore", File(root, "stubs/shop/shopstub-trust.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "shopstub")
            // ServerSocket throws if the port is already taken, which stops the launch before a
            // second server starts.
            ServerSocket(port).close() // a stand-in left running elsewhere would answer with its own state
            // The caller owns the returned Process and must destroy it.
            return EfaStub.start("stubs/shop/ShopStubServer.java", port)
        }

        @JvmStatic
        @AfterClass
        fun stopStub() {
            // Ends the class-wide server once all tests have run.
            stub.destroy()
        }

        /**
         * Starts, as its own process, a subclass of the stand-in whose payments answer paid (the one
         * place the tests may turn that), and sets the trust store the app's client needs.
         */
        @JvmStatic
        fun startPaidShop(port: Int): Process {
            // Repeats launch's root lookup and trust-store setup in a local value rather than
            // relying on the companion's root.
            val root = generateSequence(File("").absoluteFile) { it.parentFile }
                .first { File(it, "stubs/shop/ShopStubServer.java").exists() }
            System.setProperty("javax.net.ssl.trustStore", File(root, "stubs/shop/shopstub-trust.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "shopstub")
            // The subclass source is written into a fresh temporary directory, where it is
            // compiled together with the server source.
            val classes = kotlin.io.path.createTempDirectory("paidshop").toFile()
            File(classes, "PaidShop.java").writeText(
                """
                public class PaidShop extends ShopStubServer {
                    PaidShop() throws Exception { super(java.nio.file.Paths.get(""), "vvs-live"); }
                    @Override boolean paid(java.util.Map<String, Object> transaction) { return true; }
                    public static void main(String[] args) throws Exception {
                        ShopStubServer.start(new PaidShop(), Integer.parseInt(args[0]));
                    }
                }
                """.trimIndent(),
            )
            Runtime.getRuntime().addShutdownHook(Thread { classes.deleteRecursively() }) // its classes load lazily
            // run returns 0 on success. Both sources are compiled together into the same
            // directory, so PaidShop resolves its superclass.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.path,
                File(root, "stubs/shop/ShopStubServer.java").path, File(classes, "PaidShop.java").path))
            // The extra arguments put the compiled classes on the classpath and make PaidShop the
            // main class, with the port as the argument its main parses.
            return EfaStub.start("stubs/shop/ShopStubServer.java", port, "-cp", classes.path, "PaidShop", port.toString())
        }
    }

    /**
     * Auth headers for this test instance: logIn appends the session header. JUnit creates a new
     * instance for each test, so the list starts empty every time.
     */
    private val auth = mutableListOf<AuthHeader>()

    /** The client for the app's backend entry on the given port, for a new device. */
    private fun component(port: Int, apiKey: String = backend.getValue("applicationKey")) = NetworkComponent(
        NetworkConfiguration(
            host = backend.getValue("backendHost"),
            port = port,
            userAgentConfiguration = UserAgentConfiguration(
                backend.getValue("clientName"), "1.0", backend.getValue("mobileServiceAPIVersion"),
                backend.getValue("identifier"), "Robolectric", "Android", "15",
            ),
            deviceIdentifier = "device-" + System.nanoTime(),
            apiKey = apiKey,
        ),
        { Instant.now() },
        { "de" },
        object : AuthProvider {
            // Returns a snapshot, so later changes to auth do not alter a list that was already
            // handed out.
            override suspend fun getAuth() = auth.toList()
            override fun deleteAuth() = auth.clear()
        },
    )

    /**
     * Built when the test instance is created, which happens after startStub has set port.
     */
    private val component = component(port)

    private suspend fun logIn() {
        // Expects exactly one authorization type, since single throws otherwise. The header's type
        // and value are joined with one space into a single header value.
        val header = component.getLoginHandler()
            .login(LoginRequestDto(AuthorizationCredentialsDto("test1234", "erika@example.org")))
            .result.authorizationTypes.single().header
        auth += AuthHeader(header.name, header.type + " " + header.value)
    }

    /**
     * A single ticket for the einzel product with tariff child, zones 1 and 2, and quantity 2. The
     * server prices this cart at 3.80 in total.
     */
    private val einzelChildTwoZonesTwice = CartProductDto(
        identifier = ProductIdentifierDto("product", "vvs", "einzel"),
        fields = buildJsonObject {
            put("tariff", "child")
            putJsonArray("zones") { add("1"); add("2") }
            put("quantity", 2)
        },
    )

    /**
     * Returns only the result body. The shop parameter lets the paid-purchase test price against
     * its own server.
     */
    private suspend fun cartPrice(product: CartProductDto, anonymous: Boolean, shop: NetworkComponent = component) =
        shop.getCartPriceRequestHandler().getCartPrice(
            CartPriceRequestDto(cart = CartDto("EUR", null, emptyList(), listOf(product), emptyList(), null)),
            anonymous,
        ).result

    /**
     * Turns a price answer into a buy request: its transaction key and total, the single product
     * under key 0, and a fixed payment method id. The !! and single calls fail the test if the
     * price answer lacks any of these.
     */
    private fun buyRequest(price: CartPriceResponseDto) = BuyRequestDto(
        price.transactionKey!!, price.cart.totalPrice!!, mapOf("0" to price.cart.products.single()),
        mapOf("id" to "paypal"), emptyMap(), emptyMap(), emptyList(),
    )

    @Test
    fun manifestComesStaticAndDecryptedOnceTheLiveManifestGaveTheHtaccess() = runBlocking {
        logIn() // static requests then carry the session's header beside the htaccess
        val manifests = component.getManifestRequestHandler()
        // without credentials the static file is refused, and the handler falls back to the live manifest
        val live = manifests.getStaticManifest(ManifestRequestDto(), true).result
        // The live manifest carries exactly one htaccess entry. Its user and password are joined
        // with a colon and Base64-encoded, which is the HTTP Basic credential format.
        val h = live.htaccessStorage!!.single()
        val htaccess = Base64.getEncoder().encodeToString("${h.username}:${h.password}".toByteArray())

        val static = manifests.getStaticManifest(ManifestRequestDto(htaccess), false).result

        // The decrypted static manifest must equal the live one field for field.
        assertEquals(live, static)
        // The manifest's https port must be the port the server was actually started on.
        assertEquals(port, h.protocolPortMap!!.getValue("https"))
        // The static messages file is fetched with the same credential.
        assertEquals("Willkommen", component.getMessageHandler()
            .getMessagesStatic(MessagesRequestDto(htaccess), false).result.items.single().title)
    }

    @Test
    fun productListHasTheCatalogueAndItsCategories() = runBlocking {
        val response = component.getProductRequestHandler().getAllProducts().result

        // The order of the catalogue is checked, not just which products it contains.
        assertEquals(listOf("einzel", "tages", "monat", "kurz"), response.products.map { it.identifier.id })
        // Index 1 of the category tree is cast to a category node, so any other node type there
        // fails with ClassCastException.
        val season = response.categoryTree[1] as TreeNodeDto.CategoryTreeNodeDto
        assertEquals("monat", (season.items.single() as TreeNodeDto.ProductTreeNodeDto).productIdentifier.id)
    }

    @Test
    fun cartPriceComesFromTariffZonesAndQuantity() = runBlocking {
        val response = cartPrice(einzelChildTwoZonesTwice, anonymous = true)

        // 3.80 is the total for two child tickets across two zones.
        assertEquals(BigDecimal("3.80"), response.cart.totalPrice)
        assertTrue(response.cart.errors.isEmpty())
        val season = CartProductDto(identifier = ProductIdentifierDto("product", "vvs", "monat"))
        // Asked anonymously, a season product comes back with a login_required cart error instead
        // of failing the request.
        assertEquals("login_required", cartPrice(season, anonymous = true).cart.errors.single().errorCode)
        // before the login a season ticket is priced all the same (adult, one zone)
        assertEquals(BigDecimal("64.00"), cartPrice(season, anonymous = false).cart.totalPrice)
    }

    @Test
    fun loginAcceptsOnlyTheTestCustomer() = runBlocking {
        try {
            component.getLoginHandler().login(LoginRequestDto(AuthorizationCredentialsDto("wrong", "erika@example.org")))
            // Reached only if login did not throw. The AssertionError from fail passes through the
            // catch, which only takes RenteRoException.
            fail("wrong password accepted")
        } catch (refused: RenteRoException) {
            // A refused request surfaces as a RenteRoException carrying the HTTP status.
            assertEquals(401, refused.statusCode)
        }

        logIn()

        val current = component.getCustomerCurrentHandler().getCurrentCustomer().result
        // The current customer is a JSON object, and the code is read as a primitive's content.
        assertEquals("K-100001", current["customer_code"]?.jsonPrimitive?.content)
    }

    @Test
    fun refusalsOfOtherRequestsKeepTheSession() = runBlocking {
        logIn()
        try {
            component.getLoginHandler().login(LoginRequestDto(AuthorizationCredentialsDto("wrong", "erika@example.org")))
            fail("wrong password accepted")
        } catch (refused: RenteRoException) {
            assertEquals(401, refused.statusCode)
        }
        // A second client with a different API key. Its AuthProvider reads the same auth list,
        // because the provider belongs to this test instance.
        val wrongKey = component(port, apiKey = "not the key")
        try {
            wrongKey.getCustomerCurrentHandler().getCurrentCustomer()
            fail("request signed with another key answered")
        } catch (refused: RenteRoException) {
            assertEquals(403, refused.statusCode)
        }

        // Neither the 401 from the failed login nor the 403 from the other key cleared the saved
        // header, so the list still holds the one from logIn.
        assertEquals(1, auth.size)
        // The original session still answers.
        assertEquals("K-100001", component.getCustomerCurrentHandler().getCurrentCustomer().result["customer_code"]?.jsonPrimitive?.content)
    }

    @Test
    fun customerDataIsCheckedAndSaved() = runBlocking {
        logIn()
        val handler = component.getCustomerDataRequestHandler()
        // Exactly one layout block is expected, and its fields list must not be null.
        val fields = handler.getCustomerDataFields().result.layoutBlocks.single().fields!!
        assertEquals(listOf("first_name", "last_name", "email", "phone"), fields.map { it.name })

        // An invalid value is answered with a field error naming the field, not with an exception.
        assertEquals("email", handler.saveCustomerData("""{"email":"no address"}""").result.errors.single().fieldName)
        // A valid phone number saves without errors and then shows up in the current customer.
        assertTrue(handler.saveCustomerData("""{"phone":"0711 1234"}""").result.errors.isEmpty())

        val current = component.getCustomerCurrentHandler().getCurrentCustomer().result
        assertEquals("0711 1234", current["phone"]?.jsonPrimitive?.content)
    }

    @Test
    fun storageKeepsWhatWasSaved() = runBlocking {
        logIn()
        val storage = component.getStorageHandler()

        storage.putValue("favourites", "home", "Hauptbahnhof")
        assertEquals("Hauptbahnhof",
            storage.getStorages().result.storages.single { it.name == "favourites" }.entries.single().value)
        // After the key is deleted the storage is still listed, just with no entries.
        storage.deleteKey("favourites", "home")

        assertTrue(storage.getStorages().result.storages.single { it.name == "favourites" }.entries.isEmpty())
    }

    @Test
    fun syncNeedsTheLoginAndListsNoTicketNothingWasPaidFor() = runBlocking {
        try {
            // Called with false and without a login, sync is refused with 401. The anonymous calls
            // further down pass true and succeed without a login.
            component.getSyncHandler().sync(SyncRequestDto(), false)
            fail("sync without login answered")
        } catch (refused: RenteRoException) {
            assertEquals(401, refused.statusCode)
        }
        logIn()

        assertEquals(listOf("B-100001-1"), component.getSyncHandler().sync(SyncRequestDto(), false).result.tickets) // its past order only
    }

    @Test
    fun buyIsRefusedUnpaidAndIssuesNoTicket() = runBlocking {
        val price = cartPrice(einzelChildTwoZonesTwice, anonymous = true)

        // The class-wide server leaves payments unpaid, so the buy answer has no order and carries
        // a payment error.
        val bought = component.getBuyRequestHandler().buy(buyRequest(price), anonymous = true).result

        assertNull(bought.order)
        assertEquals("payment_unpaid", bought.paymentErrors.single().errorCode)
        // An anonymous sync from this device afterwards lists no tickets.
        assertEquals(emptyList<String>(), component.getSyncHandler().sync(SyncRequestDto(), true).result.tickets)
    }

    @Test
    fun paymentMethodsListAndDefault() = runBlocking {
        logIn()
        val payment = component.getPaymentHandler()

        // Setting the default returns the updated method list, in which exactly one method is
        // flagged as the customer default.
        val set = payment.setDefaultPayment(PaymentSetDefaultRequestDto("sepa")).result

        assertEquals(listOf("sepa"), set.methods!!.filter { it.customerDefault == true }.map { it.id })
        // The full list keeps the server's order.
        assertEquals(listOf("paypal", "sepa", "konto"), payment.getPaymentList().result.methods.map { it.id })
    }

    @Test
    fun paidPurchaseIssuesATicketThatSyncAndDownloadFind() = runBlocking {
        // A second free port for the separate server, whose payments are answered as paid.
        val paidPort = ServerSocket(0).use { it.localPort }
        val paidShop = startPaidShop(paidPort)
        try {
            // buyer prices and buys against that server, anonymously, so no login is needed.
            val buyer = component(paidPort)
            val order = buyer.getBuyRequestHandler()
                .buy(buyRequest(cartPrice(einzelChildTwoZonesTwice, true, buyer)), anonymous = true).result.order!!
            // The order holds exactly one ticket, keyed by its ID.
            val ticketId = order.tickets.keys.single()
            // A second client with a new device ID, so finding the ticket there shows it is
            // located by ticket ID and customer code rather than by device.
            val otherDevice = component(paidPort)

            val synced = otherDevice.getSyncHandler()
                .sync(SyncRequestDto(listOf(AnonymousTicketsDto(ticketId, order.customerCode))), true).result
            // Fetches the full ticket data by the same ID and customer code pair.
            val ticket = otherDevice.getTicketRequestHandler().getTickets(
                TicketRequestDto(listOf(TicketIdDto.Complex(ticketId, order.customerCode)), false, false, false), true,
            ).result.tickets.getValue(ticketId)

            assertEquals(listOf(ticketId), synced.tickets)
            assertEquals(BigDecimal("3.80"), ticket.meta.price)
            // validityEnd is nullable in the type, and !! turns a missing end into a failure.
            assertTrue(ticket.meta.validityEnd!!.isAfter(ticket.meta.validityBegin))
        } finally {
            // Destroyed in finally, so a failing assertion does not leave the process running.
            paidShop.destroy()
        }
    }

    @Test
    fun productPresetsNameEveryProduct() = runBlocking {
        val presets = component.getProductPresetsHandler().getProductPresets().result

        // Several presets may name the same product, so distinct reduces them to the four products
        // in first-seen order.
        assertEquals(listOf("einzel", "tages", "monat", "kurz"), presets.values.map { it.identifier!!.id }.distinct())
    }

    @Test
    fun resourcesAreListedAndFetchedWithTheHtaccess() = runBlocking {
        // The htaccess credential comes from the live manifest.
        val h = component.getManifestRequestHandler().getManifest().result.htaccessStorage!!.single()
        val listed = component.getResourceHandler().getResourceList().result.resources.single()

        val bytes = component.getResourceHandler()
            .getResource(ResourceRequestDto(listed.url, Base64.getEncoder().encodeToString("${h.username}:${h.password}".toByteArray())))

        // Size and hash of the fetched bytes must match the listing. getSha1 hashes the body after
        // it has been turned into a String.
        assertEquals(listed.size, bytes.result.size)
        assertEquals(listed.hash, HashUtils.getSha1(String(bytes.result)))
    }

    @Test
    fun logMessagesAreTakenAndTheEmptyAnswerIsSigned() = runBlocking {
        val sent = component.getLogHandler().sendMessage(LogRequestDto(listOf(LogMessageDto("sync", "ticket sync failed"))))

        assertEquals(200, sent.statusCode)
    }

    @Test
    fun passwordResetAndEmailConfirmationGoWithoutLogin() = runBlocking {
        // Neither call logs in: the forgot-password answer repeats the address in its message, and
        // the confirmation email request answers 200.
        assertTrue(component.getCustomerHandler().forgotPassword(ForgotPasswordRequestDto("erika@example.org"))
            .result!!.message!!.contains("erika@example.org"))
        assertEquals(200, component.getEmailRequestHandler().sendConfirmationEmail(EmailSendRequestDto("erika@example.org")).statusCode)
    }

    @Test
    fun loginCredentialsAreCheckedAndSaved() = runBlocking {
        logIn()
        val credentials = component.getLoginCredentialsRequestHandler()
        // The credentials form has one block, holding the username and password fields.
        assertEquals(listOf("username", "password"), credentials.getFields().result.layoutBlocks.single().fields!!.map { it.name })

        // A too-short password is rejected with an error on the password field. A valid one is
        // saved and returns the account's username.
        assertEquals("password", credentials.saveFields("""{"password":"short"}""").result.errors.single().fieldName)
        assertEquals("erika@example.org", credentials.saveFields("""{"password":"test1234"}""").result.username)
    }

    @Test
    fun logoutEndsTheSession() = runBlocking {
        logIn()

        assertEquals(200, component.getLoginHandler().logout().statusCode)

        try {
            component.getCustomerCurrentHandler().getCurrentCustomer()
            fail("session still open after logout")
        } catch (refused: RenteRoException) {
            assertEquals(401, refused.statusCode)
        }
        assertTrue("a 401 on the session's headers logs out", auth.isEmpty())
    }

    @Test
    fun receiptOfAnUnknownPurchaseIsRefused() = runBlocking {
        logIn()
        try {
            // A receipt for an order ID the server does not know is refused with 404.
            component.getReceiptRequestHandler().requestReceipt(ReceiptTicketDto("B-999999-1", "K-100001"))
            fail("receipt of an unknown purchase sent")
        } catch (refused: RenteRoException) {
            assertEquals(404, refused.statusCode)
        }
    }

    @Test
    fun deletedAccountCanNoLongerLogIn() = runBlocking {
        // Uses its own server on its own port, because deleting the account would break the login
        // that other tests need on the class-wide server.
        val ownPort = ServerSocket(0).use { it.localPort }
        val own = launch(ownPort)
        try {
            val shop = component(ownPort)
            val header = shop.getLoginHandler()
                .login(LoginRequestDto(AuthorizationCredentialsDto("test1234", "erika@example.org")))
                .result.authorizationTypes.single().header
            // Same header handling as logIn, but the header comes from shop rather than component.
            auth += AuthHeader(header.name, header.type + " " + header.value)

            assertEquals(200, shop.getAccountDeletionHandler().deleteAccount().statusCode)

            try {
                shop.getLoginHandler().login(LoginRequestDto(AuthorizationCredentialsDto("test1234", "erika@example.org")))
                fail("deleted account logged in")
            } catch (refused: RenteRoException) {
                // The same credentials are refused with 401 once the account is gone.
                assertEquals(401, refused.statusCode)
            }
        } finally {
            // The own server ends in finally, whatever the outcome of the test.
            own.destroy()
        }
    }
}
