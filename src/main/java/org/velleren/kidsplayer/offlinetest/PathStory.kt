package org.velleren.kidsplayer.offlinetest

/**
 * A choose-your-own-adventure story: an [opening], then one fork per question, each answer
 * playing its own piece.  The answers to the last question are the story's endings.
 *
 * A story may also offer magic [objects]: one is picked before it starts, and its piece plays
 * after the last answer, with the [closing] after it.  There the objects are the endings.
 *
 * The progress bar has one bar for the opening, one per answered question, and one for the
 * object's part when there are objects.
 */
data class PathStory(
    val id: String,
    val title: String,
    /** The cover picture. */
    val picture: String? = null,
    /** The hero's name, for "Mia's story is playing".  Null or blank reads "Your story". */
    val hero: String? = null,
    /** The first recording, before the first question. */
    val opening: String? = null,
    /** The forks, in the order they are asked. */
    val choices: List<PathChoice?>? = null,
    /** The magic objects.  Null or empty means the story has none. */
    val objects: List<PathObject?>? = null,
    /** The heading of the object pick page.  Null or blank reads "Pick a magic object". */
    val objectAsk: String? = null,
    /** The last recording, after the object's part.  Null or blank means none. */
    val closing: String? = null,
    /** A story-wide end picture for stories with objects. */
    val endPicture: String? = null,
    /** The ids of the voices that read this story.  Null or empty means the pack's. */
    val narrators: List<String>? = null,
    val version: Int? = null,
) {
    /** The questions that are present, in order. */
    fun questions(): List<PathChoice> = choices.orEmpty().filterNotNull()

    /** The answers to the last question: each one ends the story its own way. */
    fun endings(): List<PathOption> = questions().lastOrNull()?.answers().orEmpty()

    /** What a finished run records as its ending: the object's id with objects, else the last answer's. */
    fun endingIds(): Collection<String> =
        if (hasObjects()) magicObjects().map { it.id } else endings().map { it.id }

    fun hasObjects(): Boolean = magicObjects().isNotEmpty()

    /** The magic objects that are present, in order. */
    fun magicObjects(): List<PathObject> = objects.orEmpty().filterNotNull()

    /** One magic object, or null for a null or unknown id. */
    fun magicObject(id: String?): PathObject? = magicObjects().firstOrNull { it.id == id }

    /** How many progress bars the story shows. */
    fun bars(): Int = 1 + questions().size + (if (hasObjects()) 1 else 0)

    /** The bar of the part that plays after question [questionIndex] is answered. */
    fun barsBefore(questionIndex: Int): Int = 1 + questionIndex

    /** The bar of the magic object's part: after the last answer's. */
    fun objectBar(): Int = barsBefore(questions().size)

    /** Every recording, read from a voice's folder: nulls and blanks dropped, each name once. */
    fun recordings(): List<String> = (listOf(opening, closing) +
        questions().flatMap { q -> listOf(q.question, q.again, q.then) + q.answers().map { it.piece } } +
        magicObjects().map { it.piece }
    ).filterNotNull().filter { it.isNotBlank() }.distinct()

    /** Every picture, read from the pack root: nulls and blanks dropped, each name once. */
    fun pictures(): List<String> = (listOf(picture, endPicture) +
        questions().flatMap { q -> listOf(q.thenPicture) + q.answers().flatMap { listOf(it.picture, it.endPicture) } } +
        magicObjects().map { it.picture }
    ).filterNotNull().filter { it.isNotBlank() }.distinct()

    /** The story's defects, named. */
    fun problems(): List<String> {
        val out = mutableListOf<String>()
        val name = "path story ${id ?: "?"}"
        // As in StoryPack, each check allows for null, since Gson leaves missing fields null.
        if (id.isNullOrBlank()) out.add("a path story has no id")
        if (title.isNullOrBlank()) out.add("$name: no title")
        if (opening.isNullOrBlank()) out.add("$name: no opening recording")
        if (questions().isEmpty()) out.add("$name: no questions")
        // Each blank field of a part is named; ids are read back by id, so two alike would read as the first.
        fun blanks(where: String, vararg fields: Pair<String, String?>) =
            fields.filter { it.second.isNullOrBlank() }.forEach { (field, _) -> out.add("$where: no $field") }
        fun shared(where: String, what: String, ids: List<String>) {
            if (ids.size != ids.toSet().size) out.add("$where: two $what share an id")
        }
        choices?.forEachIndexed { i, q ->
            if (q == null) {
                out.add("$name: question ${i + 1}: empty")
                return@forEachIndexed
            }
            blanks("$name: question ${i + 1}", "id" to q.id, "question" to q.question, "again" to q.again,
                "ask" to q.ask, "askAgain" to q.askAgain)
            // A fork needs two ways to go.
            if (q.answers().size < 2) out.add("$name: question ${i + 1}: needs at least 2 options, has ${q.answers().size}")
            q.options?.forEachIndexed { j, o ->
                if (o == null) {
                    out.add("$name: question ${i + 1} option ${j + 1}: empty")
                } else {
                    blanks("$name: question ${i + 1} option ${j + 1}", "id" to o.id, "label" to o.label, "picture" to o.picture, "piece" to o.piece)
                }
            }
            shared("$name: question ${i + 1}", "options", q.answers().mapNotNull { it.id })
        }
        shared(name, "questions", questions().mapNotNull { it.id })
        objects?.forEachIndexed { i, o ->
            if (o == null) {
                out.add("$name: object ${i + 1}: empty")
            } else {
                blanks("$name: object ${i + 1}", "id" to o.id, "label" to o.label, "picture" to o.picture, "piece" to o.piece)
            }
        }
        // The picked object is its story's ending, found by id.
        shared(name, "objects", magicObjects().mapNotNull { it.id })
        return out
    }
}
