/*
 * Builds the permission-request Intent carrying the requested names, then turns the returned
 * Intent into a map from permission name to granted flag, giving an empty map when the result is
 * not OK or data is missing.
 */
package app.result

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract

class PermissionsContract : ActivityResultContract<Array<String>, Map<String, Boolean>>() {

	/** The system's permission request, with the names parseResult reads back. */
	override fun createIntent(context: Context, input: Array<String>): Intent =
		Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
			.putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)

	override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
		if (resultCode != Activity.RESULT_OK) {
			return emptyMap()
		}
		if (intent == null) {
			return emptyMap()
		}
		val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
		val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")
		return if (grantResults != null && permissions != null) {
			// zip stops at the shorter list, so three names with two results give two entries; a
			// repeated name keeps its last value in toMap.
			permissions.filterNotNull().zip(grantResults.map { it == PackageManager.PERMISSION_GRANTED }).toMap()
		} else {
			emptyMap()
		}
	}

	companion object {
	}
}
