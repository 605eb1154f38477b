// Stand-in for React Native's ReactApplication: the application that holds the React host.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost?
}
