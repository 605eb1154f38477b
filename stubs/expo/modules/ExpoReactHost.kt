// Stand-in for the React host that Expo's factory builds, and for the JS side that runs in it.
// start() creates the React context, one instance of each module in ExpoModulesPackageList
// (running OnCreate) and the packages' native modules and view managers, then tells the
// instance-event listeners. The JS side (the example and the tests play it, as the JS bundle
// would) calls module functions by name, listens to events, mounts views with props and
// registers headless tasks.
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition
import java.lang.ref.WeakReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A rejected JS promise. */
class JsError(val code: String, message: String?) : Exception("$code: $message")

class ExpoReactHost(private val context: Context, private val packages: List<ReactPackage>) :
  ReactHost {
  override var currentReactContext: ReactApplicationContext? = null
    private set
  private var activity = WeakReference<Activity?>(null)
  val currentActivity: Activity? get() = activity.get()

  private val instanceListeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
  private val definitions = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val nativeModules = LinkedHashMap<String, ReactContextBaseJavaModule>()
  private val viewManagers = LinkedHashMap<String, SimpleViewManager<*>>()
  private val moduleQueue = Executors.newSingleThreadExecutor { Thread(it, "expo-modules") }
  private val jsListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>) -> Unit>>()
  private val headlessTasks = ConcurrentHashMap<String, (Map<String, Any?>) -> Unit>()

  /** The names JS can reach: Expo modules, native modules and view managers. */
  val moduleNames: List<String> get() = (definitions.keys + nativeModules.keys + viewManagers.keys).toList()

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners += listener
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    instanceListeners -= listener
  }

  override fun start() {
    if (currentReactContext?.hasActiveReactInstance() == true) return
    val reactContext = ReactApplicationContext(context)
    currentReactContext = reactContext
    definitions.clear()
    val appContext = AppContext(this)
    for (type in ExpoModulesPackageList().modulesList) {
      val module = type.getDeclaredConstructor().newInstance().apply { this.appContext = appContext }
      val definition = module.definition()
      definitions[definition.name] = module to definition
    }
    definitions.values.forEach { (_, definition) -> definition.onCreate.forEach { it() } }
    for (reactPackage in packages) {
      reactPackage.createNativeModules(reactContext).forEach { nativeModules[it.getName()] = it }
      reactPackage.createViewManagers(reactContext).forEach { viewManagers[it.getName()] = it }
    }
    reactContext.instanceActive = true
    instanceListeners.forEach { it.onReactContextInitialized(reactContext) }
  }

  /** The instance goes away (OnDestroy) with its JS listeners; its context lingers, inactive. */
  fun destroy() {
    definitions.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
    jsListeners.clear()
    currentReactContext?.instanceActive = false
  }

  // The activity's side, through ReactActivityDelegateWrapper.
  internal fun onActivityCreated(host: Activity) {
    activity = WeakReference(host)
  }

  internal fun onActivityResumed(host: Activity) {
    activity = WeakReference(host)
    definitions.values.forEach { (_, definition) -> definition.onActivityEntersForeground.forEach { it() } }
  }

  internal fun onNewIntent(intent: Intent) {
    definitions.values.forEach { (_, definition) -> definition.onNewIntent.forEach { it(intent) } }
  }

  /** An event from a module of an ended instance is dropped. */
  internal fun emit(module: Module, event: String, body: Map<String, Any?>) {
    val name = definitions.entries.firstOrNull { it.value.first === module }?.key ?: return
    emit(name, event, body)
  }

  /** Delivers an event to the JS listeners of [module]'s [event]. */
  fun emit(module: String, event: String, body: Map<String, Any?>) {
    jsListeners["$module.$event"]?.forEach { it(body) }
  }

  // ---- The JS side ----

  /** Calls [function] of [module] as JS does; the future settles as the JS promise would. */
  fun call(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val (_, definition) = definitions[module] ?: return callNative(module, function, args, result)
    val component = requireNotNull(definition.functions[function]) { "$module.$function is not a function" }
    val run = Runnable {
      try {
        val values = args.mapIndexed { i, arg -> convert(component.argTypes[i], arg) }
        if (component.takesPromise) component.body((values + promise(result)).toTypedArray())
        else result.complete(component.body(values.toTypedArray()).takeUnless { it == Unit })
      } catch (e: Throwable) {
        result.completeExceptionally(JsError((e as? CodedException)?.code ?: "ERR_UNEXPECTED", e.message))
      }
    }
    val queue = component.queue
    when {
      !component.async -> run.run()
      queue == Queues.MAIN -> Handler(Looper.getMainLooper()).post(run)
      queue is CoroutineScope -> queue.launch { run.run() }
      else -> moduleQueue.execute(run)
    }
    return result
  }

  private fun callNative(
    module: String,
    function: String,
    args: Array<out Any?>,
    result: CompletableFuture<Any?>,
  ): CompletableFuture<Any?> {
    val target = requireNotNull(nativeModules[module]) { "no module $module" }
    // The @ReactMethod annotation sits on the spec's declaration; a call reaches the override.
    val method = generateSequence<Class<*>>(target.javaClass) { it.superclass }
      .flatMap { it.declaredMethods.asSequence() }
      .first { it.name == function && it.isAnnotationPresent(ReactMethod::class.java) }
    val values = args.map { if (it is List<*>) ReadableArray(it) else convert(Double::class.javaObjectType, it) }
    val promise = object : com.facebook.react.bridge.Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(code: String, message: String?) {
        result.completeExceptionally(JsError(code, message))
      }
    }
    val withPromise = if (method.parameterCount > values.size) values + promise else values
    moduleQueue.execute {
      try {
        method.invoke(target, *withPromise.toTypedArray())
        if (method.parameterCount == values.size) result.complete(null)
      } catch (e: Throwable) {
        result.completeExceptionally(e.cause ?: e)
      }
    }
    return result
  }

  private fun promise(result: CompletableFuture<Any?>) = object : Promise {
    override fun resolve(value: Any?) {
      result.complete(value)
    }

    override fun reject(code: String, message: String?, cause: Throwable?) {
      result.completeExceptionally(JsError(code, message))
    }
  }

  /** JS numbers are doubles; native code takes them as the type it declares. */
  private fun convert(type: Class<*>, value: Any?): Any? = when {
    value !is Number -> value
    type == Int::class.javaObjectType -> value.toInt()
    type == Long::class.javaObjectType -> value.toLong()
    else -> value.toDouble()
  }

  /** JS subscribes; a module's first listener starts its observing. */
  fun addListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    val first = listenerCount(module) == 0
    jsListeners.getOrPut("$module.$event") { CopyOnWriteArrayList() } += listener
    if (first) definitions[module]?.second?.onStartObserving?.forEach { it() }
  }

  /** JS unsubscribes; after a module's last listener its observing stops. */
  fun removeListener(module: String, event: String, listener: (Map<String, Any?>) -> Unit) {
    jsListeners["$module.$event"]?.remove(listener)
    if (listenerCount(module) == 0) definitions[module]?.second?.onStopObserving?.forEach { it() }
  }

  private fun listenerCount(module: String) =
    jsListeners.filterKeys { it.startsWith("$module.") }.values.sumOf { it.size }

  /** Mounts the view of an Expo module or a view manager in the activity's root view. */
  fun mountView(name: String, props: Map<String, Any?> = emptyMap()): View =
    createView(name, props).also {
      currentActivity!!.findViewById<ViewGroup>(android.R.id.content)!!.addView(it)
    }

  /** Creates the view of an Expo module or a view manager with its props and view tag, unmounted. */
  @Suppress("UNCHECKED_CAST")
  fun createView(name: String, props: Map<String, Any?> = emptyMap()): View {
    val host = checkNotNull(currentActivity) { "no activity" }
    val module = definitions[name]
    val view = if (module != null) {
      val definition = module.second.view as ViewDefinition<View>
      definition.type.getConstructor(Context::class.java, AppContext::class.java)
        .newInstance(host, module.first.appContext)
        .also { view -> props.forEach { (key, value) -> definition.props[key]?.let { (type, set) -> set(view, convert(type, value)) } } }
    } else {
      viewManagers.getValue(name).createViewInstance(ThemedReactContext(currentReactContext!!, host))
    }
    view.id = View.generateViewId()
    return view
  }

  fun registerHeadlessTask(taskKey: String, task: (Map<String, Any?>) -> Unit) {
    headlessTasks[taskKey] = task
  }

  fun runHeadlessTask(taskKey: String, data: Map<String, Any?>) {
    headlessTasks[taskKey]?.invoke(data)
  }
}
