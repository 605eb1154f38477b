// Stand-in for Expo's Promise, handed to an AsyncFunction whose last argument is one.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
