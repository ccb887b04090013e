package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.os.Bundle

/**
 * Answers the policy-compliance step of QR provisioning: applies the kiosk
 * setup and reports success.
 */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Kiosk.log("QR setup: policy compliance asked; device owner = ${Kiosk.isOwner(this)}")
        // Wrapped, so a failure while applying still ends with RESULT_OK being set and the
        // activity finishing.
        runCatching { Kiosk.applyWhenSetUp(this, "QR setup") }
        setResult(RESULT_OK)
        finish()
    }
}
