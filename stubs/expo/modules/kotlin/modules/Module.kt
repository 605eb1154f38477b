// Stand-in for Expo's Module and its definition DSL: what a module declares (name, events,
// functions, lifecycle hooks, views), kept for the host (expo.modules.ExpoReactHost) to run.
package expo.modules.kotlin.modules

import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.emit(this, name, body ?: emptyMap())
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data

/** A function JS can call: its argument types, and a body over the converted arguments. */
class FunctionComponent(
  val async: Boolean,
  val argTypes: List<Class<*>>,
  val body: (Array<Any?>) -> Any?,
) {
  /** Null is the host's own module queue. */
  var queue: Any? = null
    private set

  val takesPromise get() = argTypes.lastOrNull() == Promise::class.java

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  fun runOnQueue(scope: CoroutineScope) = apply { this.queue = scope }
}

class ViewDefinition<T : View>(val type: Class<T>) {
  val props = HashMap<String, Pair<Class<*>, (T, Any?) -> Unit>>()
}

class ModuleDefinitionData {
  var name = ""
  val events = ArrayList<String>()
  val functions = HashMap<String, FunctionComponent>()
  val onCreate = ArrayList<() -> Unit>()
  val onDestroy = ArrayList<() -> Unit>()
  val onStartObserving = ArrayList<() -> Unit>()
  val onStopObserving = ArrayList<() -> Unit>()
  val onActivityEntersForeground = ArrayList<() -> Unit>()
  val onNewIntent = ArrayList<(Intent) -> Unit>()
  var view: ViewDefinition<*>? = null
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events += names
  }

  inline fun <reified T> type(): Class<*> = (typeOf<T>().classifier as KClass<*>).javaObjectType

  fun add(name: String, async: Boolean, types: List<Class<*>>, body: (Array<Any?>) -> Any?) =
    FunctionComponent(async, types, body).also { data.functions[name] = it }

  fun Function(name: String, body: () -> Any?) = add(name, false, emptyList()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(type<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = add(name, false, listOf(type<P0>(), type<P1>())) {
    body(it[0] as P0, it[1] as P1)
  }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(type<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ) = add(name, true, listOf(type<P0>(), type<P1>())) {
    body(it[0] as P0, it[1] as P1)
  }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ) = add(
    name,
    true,
    listOf(type<P0>(), type<P1>(), type<P2>()),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  /**
   * Plain functions here take at most two arguments and async ones at most four, while Expo's own
   * builder declares both kinds with up to eight.
   */
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(
    name,
    true,
    listOf(
      type<P0>(),
      type<P1>(),
      type<P2>(),
      type<P3>(),
    ),
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  fun OnCreate(body: () -> Unit) {
    data.onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    data.onDestroy += body
  }

  fun OnStartObserving(body: () -> Unit) {
    data.onStartObserving += body
  }

  fun OnStopObserving(body: () -> Unit) {
    data.onStopObserving += body
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    data.onActivityEntersForeground += body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    data.onNewIntent += body
  }

  fun <T : View> View(type: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    data.view = ViewDefinitionBuilder(ViewDefinition(type.java)).apply(block).definition
  }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val definition: ViewDefinition<T>) {
  inline fun <reified P> Prop(name: String, noinline body: (T, P) -> Unit) {
    definition.props[name] = (typeOf<P>().classifier as KClass<*>).javaObjectType to { view, value -> body(view, value as P) }
  }
}
