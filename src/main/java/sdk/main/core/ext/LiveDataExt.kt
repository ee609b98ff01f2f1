/*
 * Sets LiveData at once when called on the main thread, and otherwise posts the value to be
 * applied on it later.
 */
package sdk.main.core.ext

import android.os.Looper
import androidx.lifecycle.MutableLiveData

fun <T> MutableLiveData<T>.emit(value: T? = null) {
    this.setOrPostValue(value)
}

fun <T> MutableLiveData<T>.setOrPostValue(value: T? = null) {
    if (Looper.myLooper() == Looper.getMainLooper())
        this.setValue(value)
    else
        this.postValue(value)
}
