package com.galbelia.app.ui.editor.components.panels

/** Default per-item lookup for lazy lists: yields null for every item. */
class SpeedItemKey : (Any?) -> Nothing? {
  /**
   * A null key lets the lazy list use its default keys.
   */
  override fun invoke(item: Any?): Nothing? = null

  companion object {
    @JvmField val INSTANCE = SpeedItemKey()
  }
}
