/*
 * Defines a fixed, ordered checklist of manual test steps and turns recorded outcomes into a
 * plain-text report. The report walks the step list in order and looks each step up by its number
 * in the results and notes maps, so map keys must match step numbers; keys for numbers not in the
 * list never appear. The output is header lines, a summary, one line per step, then the log in the
 * order given.
 */
package org.velleren.kidsplayer.offlinetest

object TestSteps {

    // Online steps first, then offline ones.
    val all: List<TestStep> = listOf(
        TestStep(1, "WIFI ON. Tap Connect. Approve the Spotify screen if it appears.", "Status says Connected."),
        TestStep(2, "WIFI ON. Item 1: tap Play.", "Item 1 plays."),
        TestStep(3, "WIFI ON. Item 1: tap Song 3.", "The third song of item 1 plays."),
        TestStep(4, "WIFI ON. Item 1: tap Songs.", "A list of the songs appears."),
        TestStep(5, "Open the Spotify app. Download item 1 (the down-arrow) and the episode in item 3. " +
                   "Wait until both show as downloaded. Come back here.", "Both show as downloaded in Spotify."),
        TestStep(6, "Turn ON airplane mode and make sure wifi is OFF.", "The top of this screen says OFFLINE."),
        TestStep(7, "OFFLINE. Item 1: tap Play.", "Item 1 plays."),
        TestStep(8, "OFFLINE. Item 1: tap Song 3.", "The third song plays."),
        TestStep(9, "OFFLINE. Item 1: tap Songs.", "The song list still appears."),
        TestStep(10, "OFFLINE. Item 3 (episode): tap Play.", "The episode plays."),
        TestStep(11, "OFFLINE. Item 2 (not downloaded): tap Play.", "Nothing crashes. (It is expected not to play.)"),

        TestStep(12, "OFFLINE. Play item 1, then press the power button to turn the screen off. " +
                   "Wait 1 minute.", "Music keeps playing the whole minute."),

        TestStep(13, "OFFLINE. Swipe Spotify away from recent apps. " +
                   "Back here: Connect, then item 1 Play.",
                 "Item 1 plays."),

        TestStep(14, "OFFLINE. Restart the device. Keep airplane mode on. " +
                   "Open this app: Connect, then item 1 Play.",
                 "Item 1 plays."),
    )

    fun report(
        header: Map<String, String>,
        results: Map<Int, StepResult>,
        notes: Map<Int, String>,
        log: List<String>
    ): String = buildString {
        appendLine("KIDS PLAYER - PHASE 0 OFFLINE TEST REPORT")
        // Header pairs come out in the map's own iteration order.
        for ((k, v) in header) appendLine("$k: $v")
        appendLine()

        val passed = all.count { results[it.number] == StepResult.PASS }
        val failed = all.count { results[it.number] == StepResult.FAIL }
        // Anything that is neither PASS nor FAIL counts as not run: with 14 steps, 9 passed and 2
        // failed, this prints 3 not run.
        appendLine("SUMMARY: $passed passed, $failed failed, ${all.size - passed - failed} not run")
        appendLine()

        for (step in all) {
            // A step with no recorded result shows as NOT_RUN.
            val r = results[step.number] ?: StepResult.NOT_RUN
            appendLine("${step.number}. [${r.name}] ${step.instruction}")
            // Blank or whitespace-only notes are skipped; a kept note is indented under its step.
            notes[step.number]?.takeIf { it.isNotBlank() }?.let { appendLine("   note: $it") }
        }
        appendLine()
        appendLine("LOG (oldest first)")
        for (line in log) appendLine(line)
    }
}
