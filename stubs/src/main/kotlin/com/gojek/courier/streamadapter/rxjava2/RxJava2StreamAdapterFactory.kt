// Stand-in for Courier's RxJava 2 stream adapter (Courier is not served): streams become Observables.
package com.gojek.courier.streamadapter.rxjava2

import com.gojek.courier.Stream
import com.gojek.courier.StreamAdapter
import io.reactivex.Observable
import java.lang.reflect.Type

/** Adapts to io.reactivex.Observable, whatever the type: disposing it stops the stream. */
class RxJava2StreamAdapterFactory : StreamAdapter.Factory {
    override fun create(type: Type) = object : StreamAdapter<Observable<Any>> {
        override fun adapt(stream: Stream<Any>): Observable<Any> = Observable.create { emitter ->
            emitter.setCancellable(stream.start(emitter::onNext)::invoke)
        }
    }
}
