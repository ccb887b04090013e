/*
 * Drives the player through its story screens, tapping visible labels and waiting for text, and
 * records which story recordings it opens. launch() marks setup as done, sets the PIN and installs
 * a file-descriptor hook that names each opened asset by matching its bytes against the shipped
 * files, appending the name to opened. The tests then compare the order of opened names and read
 * the "storyteller" and "kid" preferences to see what was stored. The last test skips the UI: it
 * loads the pack files with Gson and checks the validation messages for the shipped pack and for a
 * deliberately broken copy.
 */
package org.velleren.kidsplayer.offlinetest

import android.content.Context
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileInputStream

/** The stories: make a story, path stories, the series, the narrator and the grown-ups' switches. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StoriesTest {
    /**
     * A getter rather than a stored value, so each use fetches the application that Robolectric
     * set up for the running test.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Where the storyteller keeps the narrator, the path endings found and the series picks, as
     * the assertions below read them.
     */
    private val story get() = app.getSharedPreferences("storyteller", Context.MODE_PRIVATE)
    /**
     * The path is relative to the working directory, so these tests expect to run from the module
     * folder.
     */
    private val assets = File("src/main/assets/story")

    /** The story files the player opened, in order, named as in pack.json. */
    private val opened = ArrayList<String>()

    /** The player at its Make tab; every file the player opens is noted in [opened]. */
    private fun launch(): Driver {
        app.getSharedPreferences("kid", Context.MODE_PRIVATE).edit()
            .putBoolean("setupDone", true).putString("pin", "1357").apply()
        // Maps each shipped file's relative path, such as "ana/ask-hero.wav", to its bytes, so an
        // opened descriptor can be matched by content.
        val files = assets.walkTopDown().filter { it.isFile }.associate { it.relativeTo(assets).path to it.readBytes() }
        // Assets open as a descriptor into the resource package: the bytes at the offset tell which file it is.
        DataSource.setFileDescriptorTransform { fd, off ->
            val all = FileInputStream(fd).readAllBytes()
            // The first file whose bytes equal the bytes at the offset wins, so two files with
            // identical contents would both be recorded under one name. The size check keeps
            // copyOfRange inside the buffer, and an unmatched read is recorded as "?".
            val name = files.entries.firstOrNull { (_, b) ->
                off + b.size <= all.size && b.contentEquals(all.copyOfRange(off.toInt(), off.toInt() + b.size))
            }?.key ?: "?"
            opened.add(name)
            name
        }
        val d = Driver().launch(LaunchActivity::class.java)
        // The story section is entered from the kids' home by tapping its card label.
        d.tap("Mixette Originals")
        return d
    }

    /**
     * The cast throws if some other activity is in front, which fails the test at that point.
     */
    private val Driver.kid get() = top as KidActivity

    /**
     * Matching is by substring, so a partial label such as "Part 2 of 5" is found inside longer
     * text.
     */
    private fun Driver.shows(s: String) = texts().any { it.contains(s) }

    /** Lets the clock run until [s] is on screen, at most [seconds]. */
    private fun Driver.until(s: String, seconds: Int = 20) {
        // Checks twice per second, so the default of 20 allows 40 checks. The return leaves until
        // itself, because repeat is inline.
        repeat(seconds * 2) { if (shows(s)) return; wait(0.5) }
        // The failure message lists the screen texts and the files opened so far, which shows
        // where the flow stopped.
        fail("never showed \"$s\"; on screen ${texts()}; opened $opened")
    }

    @Test
    fun makeAStoryTakesThreePicksThenPlaysItsPartsAndKeepsNothing() {
        val d = launch()
        d.tap("Make a new story: pick")
        d.until("Pick your hero")
        // The first recording is the hero prompt in the default narrator's folder.
        assertEquals("ana/ask-hero.wav", opened.last())
        d.tap("Mia")
        d.until("Pick a place")
        d.tap("The castle")
        d.until("Pick an object")
        // drop(1) skips the hero prompt: each pick is spoken back, then the next prompt plays.
        assertEquals(listOf("ana/say-mia.wav", "ana/ask-place.wav", "ana/say-castle.wav", "ana/ask-object.wav"), opened.drop(1))
        // Back steps to the place again; nothing plays before the third pick.
        d.back()
        assertTrue(d.shows("Pick a place"))
        d.tap("The forest")
        d.until("Pick an object")
        // Nothing is playing yet; the story starts only after the third pick.
        assertNull(d.kid.storyActive())
        d.tap("A kite")
        d.until("Your story is playing")
        // A story has five parts: opening, hero, place, object and ending, as the list checked
        // further down shows.
        assertTrue(d.shows("Part 1 of 5"))
        d.tap("Pause")
        d.until("Paused")
        // Four seconds pass while paused and the part number stays at 1, so pausing stops the
        // story from moving on.
        d.wait(4.0)
        assertTrue(d.shows("Part 1 of 5"))
        d.tap("Play")
        d.until("Part 2 of 5")
        // Back leaves the story playing under the player bar; its title brings the story back.
        d.back()
        assertTrue(d.shows("Make a new story"))
        d.tap("Mia · The forest · A kite")
        d.until("Part 3 of 5")
        // After the last part the flow returns to the hero pick, which is allowed 12 seconds.
        d.until("Pick your hero", 12)
        // The parts follow the picks as they stand at the end: the forest replaced the castle
        // after Back.
        assertEquals(listOf("ana/opening.wav", "ana/hero-mia.wav", "ana/place-forest.wav", "ana/object-kite.wav", "ana/ending.wav"),
            opened.takeLast(5))
        // Saving is off: the end asks nothing and keeps nothing.
        assertFalse(Storyteller.SAVING)
        assertFalse(d.shows("Keep this story"))
        assertNull(story.getString("kept", null))
        assertNull(d.kid.storyActive())
    }

    @Test
    fun pathStoryAsksAgainTakesOneAnswerAndRemembersItsEndings() {
        val d = launch()
        d.tap("Choose your path: you pick")
        d.tap("The Moon Trip")
        d.until("How will Mia fly to the moon?")
        // The opening plays first, then the chime, before the question is shown.
        assertEquals(listOf("ana/moon-opening.wav", "chime.wav"), opened.take(2))
        // Unanswered, the question is asked again twice and then waits.
        d.until("Tap the rocket or the balloon!")
        // Left unanswered for 25 seconds, the "again" prompt plays exactly twice and then stops.
        d.wait(25.0)
        assertEquals(2, opened.count { it == "ana/moon-how-again.wav" })
        d.tap("Hear the question again")
        // The replay button plays the plain question, not its "again" form.
        assertEquals("ana/moon-how.wav", opened.last())
        assertTrue(d.shows("How will Mia fly to the moon?"))
        d.tap("Rocket")
        d.until("Who does Mia meet on the moon?")
        assertTrue(opened.contains("ana/moon-rocket.wav"))
        // Only the first tap on a question counts.
        d.tap("A moon cat")
        d.tap("A friendly alien")
        d.until("The end!")
        assertTrue(d.shows("You found 1 of 2 endings"))
        // Endings found are kept as a string set of ending ids under a key that carries the path
        // story's id.
        assertEquals(setOf("cat"), story.getStringSet("path:moon:found", null))
        assertFalse(opened.contains("ana/moon-alien.wav"))
        d.tap("Try the other way")
        d.until("Who does Mia meet on the moon?")
        d.tap("A friendly alien")
        d.until("You found 2 of 2 endings")
        // A second run adds the other ending to the same set instead of replacing it.
        assertEquals(setOf("cat", "alien"), story.getStringSet("path:moon:found", null))
        d.tap("Start from the beginning")
        d.until("How will Mia fly to the moon?")
        d.back()
        assertTrue(d.shows("The Moon Trip. One story, 2 choices"))
    }

    @Test
    fun seriesEpisodePlaysItsPickAndLeadsToTheNext() {
        val d = launch()
        d.tap("Choose your path: you pick")
        d.tap("Chloe's Big Days")
        assertTrue(d.shows("Episode 1, The New Pet, up next"))
        d.tap("Episode 1, The New Pet")
        d.until("Which pet will Chloe take home?")
        // opened must equal this one-item list, so nothing else is opened before the episode's
        // question.
        assertEquals(listOf("series/chloe/ep1-before.wav"), opened)
        d.tap("Hear it again")
        // A short wait gives the replayed recording time to open before the check.
        d.wait(0.5)
        assertEquals("series/chloe/ep1-again.wav", opened.last())
        d.tap("The kitten")
        d.until("To be continued")
        assertEquals(listOf("series/chloe/ep1-cat.wav", "series/chloe/ep1-after.wav"), opened.takeLast(2))
        assertTrue(d.shows("Chloe took the kitten"))
        // Heard episodes are kept as a set of episode numbers, and each pick under a key that ends
        // with the episode number.
        assertEquals(setOf("1"), story.getStringSet("ser:chloe:heard", null))
        assertEquals("cat", story.getString("ser:chloe:pick:1", null))
        d.tap("Play Episode 2")
        d.until("Where will they walk?")
        assertEquals("series/chloe/ep2-before.wav", opened.last())
        d.back()
        // The episode list then labels episode 1 as heard and episode 2 as up next.
        assertTrue(d.shows("Episode 1, The New Pet, heard"))
        assertTrue(d.shows("Episode 2, The Big Walk, up next"))
    }

    @Test
    fun narratorPickerChangesTheVoiceFolderAndKeepsIt() {
        val d = launch()
        d.tap("Narrator: Ana")
        d.until("Tap a name to hear the voice")
        d.tap("Ben tells the story")
        d.wait(0.5)
        // The voice preview plays the hero prompt from the chosen narrator's folder.
        assertEquals("ben/ask-hero.wav", opened.last())
        d.tap("Done")
        d.until("Narrator: Ben")
        // The narrator preference stores the folder name, not the display name.
        assertEquals("ben", story.getString("narrator", null))
        d.tap("Make a new story: pick")
        d.tap("Pip")
        d.until("Pick a place")
        // Once the narrator changes, the make flow takes every recording from the new folder.
        assertEquals(listOf("ben/ask-hero.wav", "ben/say-pip.wav", "ben/ask-place.wav"), opened.takeLast(3))
    }

    @Test
    fun grownUpsTurnStoriesAndSingleStoriesOnAndOff() {
        val d = launch()
        d.tap("Grown-ups")
        d.type("1357"); d.tap("OK")
        // Three of each pick give 3 × 3 × 3 = 27 stories.
        assertTrue(d.shows("3 heroes · 3 places · 3 objects · 27 stories"))
        assertTrue(d.shows("Choose your path: The Moon Trip (0 of 2 endings found)"))
        // No "Problem:" line here means the shipped pack passed validation.
        assertFalse(d.shows("Problem:"))
        // Hiding the make card leaves the paths; hiding the last story turns stories off.
        d.tap("Make a new story")
        // Tapping the make card hides it: its id is the only entry in the hidden set in the "kid"
        // preferences.
        assertEquals(setOf("app:en-1"), app.getSharedPreferences("kid", 0).getStringSet(Storyteller.HIDDEN, null))
        d.back()
        assertFalse(d.shows("Make a new story"))
        assertTrue(d.shows("Choose your path"))
        d.tap("Grown-ups"); d.type("1357"); d.tap("OK")
        d.tap("The Moon Trip")
        // Hiding the remaining path story leaves no story shown, so the whole section is reported
        // as hidden and disappears from the home, while Music stays.
        assertTrue(d.shows("Off: Mixette Originals is hidden"))
        d.back()
        assertFalse(d.shows("Mixette Originals"))
        assertTrue(d.shows("Music"))
        // Turning one story on while stories are off turns on that one alone.
        d.tap("Grown-ups"); d.type("1357"); d.tap("OK")
        d.tap("The Moon Trip")
        assertTrue(d.shows("On: Mixette Originals is at the top"))
        // Turning the path story back on leaves only the make card's id in the hidden set.
        assertEquals(setOf("app:en-1"), app.getSharedPreferences("kid", 0).getStringSet(Storyteller.HIDDEN, null))
        d.tap("Storyteller Off")
        d.tap("Storyteller On")
        d.back()
        d.tap("Mixette Originals")
        assertTrue(d.shows("Choose your path"))
        // Turning the storyteller off and on again keeps the per-story hiding: the paths show and
        // the make card does not.
        assertFalse(d.shows("Make a new story"))
    }

    @Test
    fun theShippedPackPassesAndBadPacksAreNamed() {
        val gson = Gson()
        val pack = gson.fromJson(File(assets, "pack.json").readText(), StoryPack::class.java)
        // The shipped pack gives an empty problem list.
        assertEquals(emptyList<String>(), pack.problems())
        // Every file it names is shipped: recordings in each voice folder, pictures and the chime at the root.
        val present = assets.walkTopDown().filter { it.isFile }.map { it.relativeTo(assets).path }.toSet()
        assertEquals(emptyList<String>(), pack.files().filter { it !in present })
        val series = gson.fromJson(File(assets, "series/chloe/series.json").readText(), SeriesStory::class.java)
        // Only episodes 1 and 2 report ready, and every file the episodes name must be shipped.
        assertEquals(listOf(1, 2), series.list().filter { it.ready() }.map { it.n })
        assertEquals(emptyList<String>(), series.list().flatMap { it.files() }.filter { it !in present })

        val path = pack.pathStories().single()
        val q = path.questions().first()
        // The copy breaks the pack in four ways: two heroes instead of three, a place whose id
        // equals the hero id "mia", a narrator folder with a capital letter and a slash, and a
        // path story whose first question has one option and whose second question repeats the
        // first.
        val bad = pack.copy(
            heroes = pack.heroes.take(2),
            places = pack.places.map { if (it.id == "beach") it.copy(id = "mia") else it },
            narrators = pack.voices() + StoryNarrator("cy", "Cy", "Cy/x"),
            paths = listOf(path.copy(choices = listOf(q.copy(options = q.options.take(1)), q))),
        )
        val problems = bad.problems()
        // The messages are compared as exact strings. Narrators are counted from 1, so the
        // appended narrator is the third, after the two the pack already has.
        assertTrue(problems.contains("heroes: needs exactly 3, has 2"))
        assertTrue(problems.contains("two choices share an id"))
        assertTrue(problems.contains("narrator 3: folder 'Cy/x' must be lowercase letters, digits or '-'"))
        assertTrue(problems.contains("path story moon: question 1: needs at least 2 options, has 1"))
        assertTrue(problems.contains("path story moon: two questions share an id"))
    }
}
