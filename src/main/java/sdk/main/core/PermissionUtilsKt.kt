@file:JvmName("PermissionUtilsKt")

package sdk.main.core

import J0.a_2
import android.content.Context
import android.content.pm.PackageManager

/**
 * This returns true only for PERMISSION_GRANTED; every other result gives false.
 */
fun hasSelfPermission(context: Context, permission: String): Boolean = a_2.a(
    context,
    permission,
) == PackageManager.PERMISSION_GRANTED
