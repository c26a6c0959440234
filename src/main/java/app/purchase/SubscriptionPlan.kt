/*
 * Maps plan ids to plans, and fromId maps an id back to its subscription ProductSku. AV_TOPO,
 * unknown ids and null all give null.
 */
package app.purchase

enum class SubscriptionPlan(val id: String) {
    PRO("2016"),
    PRO_PLUS("2017"),
    AV_TOPO("23771137");

    companion object {
        fun fromId(id: String?): ProductSku? {
            return when {
                id == PRO.id -> ProductSku.SUBSCRIPTION_PRO
                id == PRO_PLUS.id -> ProductSku.SUBSCRIPTION_PRO_PLUS
                else -> null
            }
        }
    }
}
