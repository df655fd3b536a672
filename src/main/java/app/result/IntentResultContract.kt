package app.result

import android.content.Intent
import androidx.activity.result.ActivityResult

class IntentResultContract : ActivityResultContract<Intent, ActivityResult>() {

	/**
	 * Passes the code and intent through unchanged so the caller reads both.
	 */
	override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
		return ActivityResult(resultCode, intent)
	}

	companion object {
	}
}
