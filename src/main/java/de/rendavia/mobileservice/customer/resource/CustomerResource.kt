package de.rendavia.mobileservice.customer.resource

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

/**
 * Resource representing the customer endpoints within the mobile service.
 *
 * This class serves as the central access point for all customer-related endpoints
 * and resources. It provides the base path for various customer operations.
 */
@Serializable
@Resource("/index.php/mobileService/customer")
class CustomerResource(
    ) {

        /**
         * Resource representing a customer's current information.
         */
        @Serializable
        @Resource("/current")
        class CustomerCurrent(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource representing a customer's data fields.
         */
        @Serializable
        @Resource("/fields")
        class CustomerDataFields(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource representing the customer-data-save endpoint.
         */
        @Serializable
        @Resource("/save")
        class CustomerDataSave(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Represents the resource for resending an email.
         *
         * This class encapsulates the parent resource associated with the email resend operation.
         *
         * @property parent The parent [CustomerResource] that this resource belongs to.
         *                  Defaults to an instance of [CustomerResource].
         */
        @Serializable
        @Resource("/confirmation/email/send")
        class ResendEmail(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource representing the customer-password-reset endpoint.
         */
        @Serializable
        @Resource("/password/reset")
        class PasswordReset(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource for personal data synchronization of a customer.
         */
        @Serializable
        @Resource("/personal_data_sync")
        class CustomerPersonalDataSync(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource representing the customer-login-fields endpoint.
         */
        @Serializable
        @Resource("/login/credentials/fields")
        class CustomerLoginFields(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource representing the customer-login-save endpoint.
         */
        @Serializable
        @Resource("/login/credentials/save")
        class CustomerLoginSave(
            val parent: CustomerResource = CustomerResource(),
        )

        /**
         * Resource representing the customer storages.
         *
         * Nested resources address a single storage and the keys and values within it.
         *
         * @property parent The parent [CustomerResource] object, used to establish the resource structure and paths.
         */
        @Serializable
        @Resource("/storages")
        class STORAGES(
            val parent: CustomerResource = CustomerResource(),
        ) {

            /**
             * Addresses one storage by name. The placeholder {storageName} is filled from the
             * property of the same name, so renaming either one alone breaks the path. The result
             * is appended to the path of STORAGES, giving
             * /index.php/mobileService/customer/storages/{storageName}.
             */
            @Serializable
            @Resource("/{storageName}")
            class STORAGE(
                val parent: STORAGES = STORAGES(),
                val storageName: String,
            ) {

                /**
                 * Addresses a single value in a storage. The parent has no default because STORAGE
                 * cannot be built without a storageName, so every caller must name the storage.
                 * For example, storageName "prefs" and key "theme" give
                 * /index.php/mobileService/customer/storages/prefs/values/theme.
                 */
                @Serializable
                @Resource("/values/{key}")
                class VALUE(
                    val parent: STORAGE,
                    val key: String,
                )

                /**
                 * Has the same shape as VALUE but resolves under /keys/ instead of /values/. With
                 * the same "prefs" and "theme", this gives
                 * /index.php/mobileService/customer/storages/prefs/keys/theme. The property must
                 * stay named key to match the {key} placeholder.
                 */
                @Serializable
                @Resource("/keys/{key}")
                class KEY(
                    val parent: STORAGE,
                    val key: String,
                )
            }
        }

        /**
         * Represents the account deletion resource.
         *
         * This class handles operations related to customer account deletion.
         *
         * @property parent The parent resource, serving as the base for the resource hierarchy.
         */
        @Serializable
        @Resource("account_deletion/request")
        class AccountDeletion(
            val parent: CustomerResource = CustomerResource(),
        )

    }
