package ir.dorravo.referrer.di

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import ir.dorravo.internal.MetrixInternals

/**
 * Started with the app (declared in the manifest): creates the referrer component and registers
 * it. It serves no content.
 */
class ReferrerInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        MetrixInternals.INSTANCE.registerComponent(ReferrerComponent::class.java, ReferrerComponent(context!!))
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
