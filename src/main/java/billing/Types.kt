/*
 * Serializable values sent to Dart for a user's alternative billing choice, each listing its
 * products and their product type.
 */
package billing

import java.io.Serializable

enum class ProductType { INAPP, SUBS }

data class UserChoiceProduct(val id: String, val offerToken: String?, val type: ProductType) : Serializable

data class UserChoiceDetails(
    val originalExternalTransactionId: String?,
    val externalTransactionToken: String,
    val products: List<UserChoiceProduct>
) : Serializable
