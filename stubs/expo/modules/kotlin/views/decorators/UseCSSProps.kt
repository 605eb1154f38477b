// Stand-in for Expo's UseCSSProps decorator. The host applies no CSS props: JS styles are
// not laid out here.
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

@Suppress("FunctionName")
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
