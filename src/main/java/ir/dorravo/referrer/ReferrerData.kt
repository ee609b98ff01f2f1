package ir.dorravo.referrer

/**
 * One store's install referrer: whether the store had one, the store's name, install begin and
 * referral times in ms, and the referrer string.
 */
class ReferrerData(
    val availability: Boolean,
    val store: String,
    val installBeginTime: Long?,
    val referralTime: Long?,
    val referrer: String?,
)
