// Stand-in for Expo's Queues: the main thread's queue.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
}
