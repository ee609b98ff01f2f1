/*
 * Checks whether the app currently holds a permission, and returns true only when the platform
 * reports it as granted.
 */
package sdk.main.core

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun hasSelfPermission(context: Context, permission: String): Boolean = ContextCompat.checkSelfPermission(
    context,
    permission,
) == PackageManager.PERMISSION_GRANTED
