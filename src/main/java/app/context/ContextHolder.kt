/*
 * Holds one Context and hands it to registered ContextListener objects: setContext notifies every
 * current listener, and addListener immediately passes along any context already held.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextHolder {

	@Volatile
	private var context: Context? = null
	private val listeners = CopyOnWriteArraySet<ContextListener>()

	fun addListener(listener: ContextListener) {
		context?.let(listener::onContextAvailable)
		listeners.add(listener)
	}

	fun clear() {
		context = null
	}

	fun setContext(context: Context) {
		this.context = context
		for (listener in listeners) {
			listener.onContextAvailable(context)
		}
	}
}
