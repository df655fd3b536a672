/*
 * Launches the caller's Intent unchanged and wraps the returned result code and data Intent into
 * an ActivityResult without interpreting them.
 */
package app.result

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class IntentResultContract : ActivityResultContract<Intent, ActivityResult>() {

	override fun createIntent(context: Context, input: Intent): Intent = input

	override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult {
		return ActivityResult(resultCode, intent)
	}

	companion object {
	}
}
