package jobs

import core.TileRenderPlugin

// Kind 4: closes every document that the plugin keeps open.
class JobRunnable(@JvmField val kind: Int, private val plugin: TileRenderPlugin) : Runnable {
    override fun run() {
        plugin.documents.values.forEach { it.close() }
        plugin.documents.clear()
    }
}
