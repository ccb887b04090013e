/*
 * A trampoline with no UI of its own: its one onCreate copies the incoming intent's data into a
 * new intent for MainActivity and then closes.
 */
package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives the return from the system browser and forwards its data to MainActivity as a BROWSER_RETURN intent.
 */
class BrowserReturnActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // CLEAR_TOP|SINGLE_TOP lands on a live MainActivity instead of stacking a new one.
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                action = MainActivity.BROWSER_RETURN
                // When there is no intent, the safe call sends the return with null data.
                data = intent?.data
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            },
        )
        // Finishing right after the launch keeps this activity off the back stack.
        finish()
    }
}
