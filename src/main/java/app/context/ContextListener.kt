package app.context

import android.content.Context

/** Told by ContextHolder when a context is set (and at once when added after one was). */
fun interface ContextListener {
	fun onContextAvailable(context: Context)
}
