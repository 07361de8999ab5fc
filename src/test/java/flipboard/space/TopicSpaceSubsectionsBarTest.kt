/*
 * Checks the layout and selection of TopicSpaceSubsectionsBar under Robolectric by reading the
 * TextViews it puts in its titles container. Each test sets the bar's links, then checks the
 * titles' text, margins, padding and colors: the selected title is black, the others light gray,
 * and a tap selects a title and reports its link. JUnit builds the fields again for every test, so
 * each test starts with a fresh activity and an empty picked list.
 */
package flipboard.space

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import core.app.R
import flipboard.model.ValidSectionLink
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TopicSpaceSubsectionsBarTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val bar = TopicSpaceSubsectionsBar(activity).also { activity.setContentView(it) }
    private val container: ViewGroup = bar.findViewById(R.id.topic_space_subsections_bar_titles_container)
    private val sections = listOf(ValidSectionLink("a", "Alpha"), ValidSectionLink("b", "Beta"), ValidSectionLink("c", "Gamma"))
    private val picked = mutableListOf<ValidSectionLink>()
    private val black = activity.getColor(R.color.black)
    private val gray = activity.getColor(R.color.gray_light)
    /**
     * The outer margin for the first title's left side and the last title's right side. Together
     * with the side padding of half of spacing_12, it adds up to the carousel's inside border. For
     * example, a 16px border and 12px spacing give 16 - 6 = 10px.
     */
    private val edge = px(R.dimen.home_carousel_scrolling_item_border_inside) - px(R.dimen.spacing_12) / 2

    /**
     * Converts a dimension to whole pixels for the current density.
     */
    private fun px(id: Int) = activity.resources.getDimensionPixelSize(id)

    /**
     * Assumes every child of the container is a TextView; the cast throws otherwise.
     */
    private fun titles() = (0 until container.childCount).map { container.getChildAt(it) as TextView }

    /**
     * Each title's left and right margins, as a pair.
     */
    private fun margins() = titles().map { (it.layoutParams as ViewGroup.MarginLayoutParams).run { listOf(leftMargin, rightMargin) } }

    @Test
    fun showsTitlesWithSpacingAndInitialSelection() {
        bar.setSubsections(sections, "b") { picked += it }
        assertEquals(listOf("Alpha", "Beta", "Gamma"), titles().map { it.text.toString() })
        // Only the outer ends get the edge margin; titles inside the row have zero margins and are
        // spaced by their padding.
        assertEquals(listOf(listOf(edge, 0), listOf(0, 0), listOf(0, edge)), margins())
        val title = titles()[1]
        // Checked on the middle title: half of spacing_12 on the left side and spacing_10 at the
        // top.
        assertEquals(listOf(px(R.dimen.spacing_12) / 2, px(R.dimen.spacing_10)), listOf(title.paddingLeft, title.paddingTop))
        assertEquals(listOf(gray, black, gray), titles().map { it.currentTextColor })
        // Setting the initial selection does not call the callback.
        assertEquals(emptyList<ValidSectionLink>(), picked)
    }

    @Test
    fun tapHighlightsTitleAndCallsBack() {
        bar.setSubsections(sections, "a") { picked += it }
        // A tap on the third title moves the black color to it and reports its link exactly once.
        titles()[2].performClick()
        assertEquals(listOf(gray, gray, black), titles().map { it.currentTextColor })
        assertEquals(listOf(sections[2]), picked)
    }

    @Test
    fun singleTitleReplacesRowWithBothMarginsAndUnknownIdSelectsNone() {
        bar.setSubsections(sections, "a") { picked += it }
        // A second call replaces the row rather than adding to it. A single title gets the edge
        // margin on both sides, and an id that matches no link leaves every title gray.
        bar.setSubsections(sections.take(1), "unknown") { picked += it }
        assertEquals(listOf(listOf(edge, edge)), margins())
        assertEquals(listOf(gray), titles().map { it.currentTextColor })
    }
}
