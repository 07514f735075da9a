package messaging

import org.json.JSONObject
import purchases.ChoiceProduct

// A user's choice of alternative billing, as the billing client hands it in.
class ChoiceDetails(original: String) {
    @JvmField val json = JSONObject(original)
    @JvmField val products = ArrayList<ChoiceProduct>()

    init {
        val list = json.optJSONArray("products")
        for (i in 0 until (list?.length() ?: 0)) {
            val product = list!!.getJSONObject(i)
            products.add(ChoiceProduct(product.getString("id"), product.optString("offerToken").ifEmpty { null }, product.getString("type")))
        }
    }
}
