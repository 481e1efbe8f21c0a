/*
 * Defines Ktor type-safe routes for four payment method actions, each nested under one shared base
 * path.
 */
package de.rendavia.mobileservice.payment.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("/index.php/mobileService/payment_method")
@Serializable
class PaymentResource {

    /**
     * The parent property chains this path onto the enclosing one, giving
     * /index.php/mobileService/payment_method/list; its default value lets callers write List()
     * with no arguments.
     */
    @Resource("/list")
    @Serializable
    class List(
        val parent: PaymentResource = PaymentResource()
    )

    @Resource("/add")
    @Serializable
    class Add(
        val parent: PaymentResource = PaymentResource()
    )

    @Resource("/remove")
    @Serializable
    class Remove(
        val parent: PaymentResource = PaymentResource()
    )

    @Resource("/set_default")
    @Serializable
    class SetDefault(
        val parent: PaymentResource = PaymentResource()
    )
}
