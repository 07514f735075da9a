/*
 * One product of a billing choice: id, optional offer token and type text.
 */
package purchases

class ChoiceProduct(@JvmField val id: String, @JvmField val offerToken: String?, @JvmField val type: String)
