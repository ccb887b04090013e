/*
 * Outcome of one step: not yet run, passed or failed.
 */
package org.velleren.kidsplayer.offlinetest

enum class StepResult { NOT_RUN, PASS, FAIL }
