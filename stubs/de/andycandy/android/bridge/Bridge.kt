// Stand-in for the de.andycandy.android.bridge library, which no registry here serves; written
// from this app's calls. Bridge puts one JavaScript interface on the WebView; init(), run at each
// page start, defines Bridge.interfaces.<interfaceName>.<method> for every @NativeCall method.
package de.andycandy.android.bridge

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Method

enum class CallType { FULL_SYNC, FULL_PROMISE }

@Target(AnnotationTarget.FUNCTION)
annotation class NativeCall(val callType: CallType)

/** Settles once; the bridge hands the outcome to the page's JS promise. */
class Promise<T> {
    private var outcome: Pair<Boolean, Any?>? = null
    private var listener: ((Boolean, Any?) -> Unit)? = null

    fun resolve(value: T) = settle(true, value)

    fun reject(e: Exception) = settle(false, e.message)

    @Synchronized
    private fun settle(ok: Boolean, value: Any?) {
        if (outcome != null) return
        outcome = ok to value
        listener?.invoke(ok, value)
    }

    @Synchronized
    internal fun onSettled(listener: (Boolean, Any?) -> Unit) {
        this.listener = listener
        outcome?.let { listener(it.first, it.second) }
    }
}

open class DefaultJSInterface(val interfaceName: String) {
    /** Runs block on its own thread, so the page's call returns at once with the promise. */
    fun <T> doInBackground(block: (Promise<T>) -> Unit): Promise<T> {
        val promise = Promise<T>()
        Thread {
            try {
                block(promise)
            } catch (e: Exception) {
                promise.reject(e)
            }
        }.start()
        return promise
    }
}

class Bridge(context: Context, private val webView: WebView) {
    private val interfaces = mutableMapOf<String, DefaultJSInterface>()

    init {
        webView.addJavascriptInterface(this, NAME)
    }

    fun addJSInterface(jsInterface: DefaultJSInterface) {
        interfaces[jsInterface.interfaceName] = jsInterface
    }

    fun init() {
        val definitions = interfaces.values.joinToString(",") { i ->
            JSONObject.quote(i.interfaceName) + ":{" + nativeCalls(i).joinToString(",") { m ->
                val promise = m.getAnnotation(NativeCall::class.java)!!.callType == CallType.FULL_PROMISE
                "${m.name}:function(){return Bridge.call(${JSONObject.quote(i.interfaceName)},'${m.name}',arguments,$promise)}"
            } + "}"
        }
        webView.evaluateJavascript(
            "window.Bridge={n:0,p:{},interfaces:{$definitions}," +
                "call:function(i,m,a,promise){var args=JSON.stringify(Array.prototype.slice.call(a));" +
                "if(!promise)return JSON.parse($NAME.call(i,m,args,0))[0];var id=++Bridge.n;" +
                "return new Promise(function(res,rej){Bridge.p[id]=[res,rej];$NAME.call(i,m,args,id);});}," +
                "settle:function(id,ok,v){var p=Bridge.p[id];delete Bridge.p[id];if(p){ok?p[0](v):p[1](new Error(v));}}};",
            null
        )
    }

    /** Called by the page: runs the method with the JSON array args; a promiseId of 0 means FULL_SYNC. */
    @JavascriptInterface
    fun call(interfaceName: String, method: String, args: String, promiseId: Int): String {
        val target = interfaces.getValue(interfaceName)
        val arguments = JSONArray(args)
        val result = nativeCalls(target).first { it.name == method }
            .invoke(target, *Array(arguments.length()) { arguments.opt(it).takeIf { v -> v != JSONObject.NULL } })
        if (promiseId == 0) return json(result)
        (result as Promise<*>).onSettled { ok, value ->
            webView.post { webView.evaluateJavascript("Bridge.settle($promiseId,$ok,${json(value)}[0]);", null) }
        }
        return json(null)
    }

    private fun nativeCalls(i: DefaultJSInterface): List<Method> =
        i.javaClass.methods.filter { it.isAnnotationPresent(NativeCall::class.java) }

    private fun json(value: Any?) = JSONArray(listOf(value)).toString()

    companion object {
        const val NAME = "BridgeNative"
    }
}
