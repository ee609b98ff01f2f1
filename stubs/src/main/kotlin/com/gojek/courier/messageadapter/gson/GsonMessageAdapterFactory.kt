// Stand-in for Courier's Gson message adapter (Courier is not served): decodes UTF-8 JSON with Gson.
package com.gojek.courier.messageadapter.gson

import com.gojek.courier.Message
import com.gojek.courier.MessageAdapter
import com.google.gson.Gson
import java.lang.reflect.Type

class GsonMessageAdapterFactory(private val gson: Gson = Gson()) : MessageAdapter.Factory {
    override fun create(type: Type) = object : MessageAdapter<Any?> {
        override fun fromMessage(message: Message): Any? =
            gson.fromJson((message as Message.Bytes).value.toString(Charsets.UTF_8), type)
    }
}
