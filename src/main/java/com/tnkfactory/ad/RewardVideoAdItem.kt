/*
 * Ad item that forwards every call to an implementation object fetched by placement ID. When that
 * object is null, most queries return null or true, and load, show and setValue do nothing.
 */
package com.tnkfactory.ad

import android.content.Context
import com.tnkfactory.ad.pub.c1
import com.tnkfactory.ad.pub.l

class RewardVideoAdItem(private var context: Context?, placementId: String?) : AdItem  {
    private var implObj: c1? = l.a(this).a(placementId)

    override fun close() {
        implObj!!.b()
    }

    override val placementId: String?
        get() = implObj?.a

    override fun getTransactionId(): String? {
        val adSlot = implObj ?: return null

        // Returns null when there is no implementation object, and an empty string when it reports
        // no transaction ID.
        return adSlot.d() ?: ""
    }

    override fun getValue(key: String): Any? {
        val adSlot = implObj ?: return null

        return adSlot.c.get(key)
    }

    override fun isEmpty(): Boolean {
        val adSlot = implObj ?: return true

        return adSlot.d == 0
    }

    override fun isInvalidated(): Boolean {
        val adSlot = implObj ?: return true

        return adSlot.f()
    }

    override  fun isLoaded(): Boolean {
        return implObj?.g() == true
    }

    override fun load() {
        implObj?.a(context, true)
    }

    override fun setListener(listener: AdListener?) {
        // A null listener also takes this branch: onError is skipped and the stored listener is
        // left unchanged.
        if (listener !is RewardVideoAdListener) {
            listener?.onError(null, AdError.FAIL_MUST_SET_REWARD_VIDEO_LISTENER)
            return
        }
        implObj?.b = listener
    }

    override fun setValue(key: String, value: Any?) {
        implObj?.c?.put(key, value)
    }

    /**
     * Uses the context given to the constructor. The overload below uses the caller's context
     * instead.
     */
    override fun show() {
        implObj?.d(context)
    }

    override fun show(context: Context?) {
        implObj?.d(context)
    }
}
