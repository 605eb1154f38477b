// Stand-in for Expo's Exceptions: a function that throws one rejects with its code.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?) : RuntimeException(message)

object Exceptions {
  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The react context has been lost")
}
