package org.velleren.kidsplayer.offlinetest

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Forwards straight to [KidActivity]'s front intent, carrying this launch's extras, then finishes.
 */
class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any failure is swallowed; this activity finishes either way.
        runCatching {
            val front = KidActivity.frontIntent(this)
            // putExtras merges, so front keeps its own extras and takes this launch's value for
            // any shared key.
            intent?.extras?.let { front.putExtras(it) }
            startActivity(front)
        }
        // finish runs even when forwarding failed, so this screen never stays open.
        finish()
    }

    companion object {
        /** Starts [LaunchActivity] in a new task with [extras]; a failure is returned, not thrown. */
        fun open(ctx: Context, extras: Bundle? = null): Result<Unit> = runCatching<Unit> {
            // NEW_TASK is required because ctx need not be an Activity.
            val intent = Intent(ctx, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            extras?.let { bundle -> intent.putExtras(bundle) }
            ctx.startActivity(intent)
        }
    }
}
