// Stand-in for the host's editor model: text attribute keys and render settings.
package noria.model.components.editor

data class TextAttributesKey(val name: String) {
  override fun toString() = name
}

typealias MarkupData = TextAttributesKey

enum class RenderLineNumbers { On, Off }
