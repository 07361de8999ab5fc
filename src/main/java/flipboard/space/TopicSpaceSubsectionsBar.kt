/*
 * Shows a row of subsection titles inside the inflated bar layout and tracks which one is
 * highlighted. setSubsections rebuilds every title from the given list, spacing them with padding
 * and end margins, and marks the initial id without notifying the caller. A tap on any title goes
 * through setSubsectionSelected, which recolors all titles by remoteId and then calls the callback
 * stored by the latest setSubsections.
 */
package flipboard.space

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import core.app.R

import flipboard.model.ValidSectionLink

public class TopicSpaceSubsectionsBar : FrameLayout {

    private val itemSpacing: Int
    private val horizontalPadding: Int
    private val edgeMargin: Int
    private val titleViews = mutableListOf<SubsectionTitle>()
    private val titleViewsContainer: ViewGroup
    private var onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).run {
            inflate(R.layout.topic_space_subsections_bar, this@TopicSpaceSubsectionsBar)
        }
        titleViewsContainer = findViewById(R.id.topic_space_subsections_bar_titles_container)
        itemSpacing = resources.getDimensionPixelSize(R.dimen.spacing_10)
        horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_12) / 2
        // Each side of a title gets half of spacing_12 as padding, and edgeMargin subtracts that
        // padding, so margin plus padding equals the border-inside size. For example, an inside
        // size of 16 and spacing_12 of 12 give padding 6 and margin 10.
        edgeMargin = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside) - horizontalPadding
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).run {
            inflate(R.layout.topic_space_subsections_bar, this@TopicSpaceSubsectionsBar)
        }
        titleViewsContainer = findViewById(R.id.topic_space_subsections_bar_titles_container)
        itemSpacing = resources.getDimensionPixelSize(R.dimen.spacing_10)
        horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_12) / 2
        edgeMargin = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside) - horizontalPadding
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).run {
            inflate(R.layout.topic_space_subsections_bar, this@TopicSpaceSubsectionsBar)
        }
        titleViewsContainer = findViewById(R.id.topic_space_subsections_bar_titles_container)
        itemSpacing = resources.getDimensionPixelSize(R.dimen.spacing_10)
        horizontalPadding = resources.getDimensionPixelSize(R.dimen.spacing_12) / 2
        edgeMargin = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside) - horizontalPadding
    }

    public fun setSubsections(subsections: List<ValidSectionLink>, initialSubsectionId: String?, onUserSelectedSubsection: (subsection: ValidSectionLink) -> Unit) {
        onSubsectionSelected = onUserSelectedSubsection
        // Both are cleared so titles from an earlier call neither stay on screen nor get
        // recolored.
        titleViews.clear()
        titleViewsContainer.removeAllViews()
        subsections.forEachIndexed { index, section ->
            val subsectionTitle = SubsectionTitle(context, titleViewsContainer, ::setSubsectionSelected)
            subsectionTitle.bindSubsection(section)
            subsectionTitle.view.setPadding(horizontalPadding, itemSpacing, horizontalPadding, itemSpacing)

            // The cast relies on inflation against titleViewsContainer having produced params that
            // support margins.
            val params = subsectionTitle.view.layoutParams as ViewGroup.MarginLayoutParams
            // Only the two outer ends get edgeMargin. With a single subsection, index 0 is also
            // lastIndex, so that title gets both margins.
            params.leftMargin = if (index == 0) edgeMargin else 0
            params.rightMargin = if (index == subsections.lastIndex) edgeMargin else 0
            subsectionTitle.view.layoutParams = params

            titleViewsContainer.addView(subsectionTitle.view)
            titleViews.add(subsectionTitle)
        }
        // If no remoteId matches initialSubsectionId, every title stays unselected. Passing
        // performClick false keeps the caller's callback from firing for this initial selection.
        subsections.firstOrNull { section -> section.remoteId == initialSubsectionId }?.let { subsection ->
            setSubsectionSelected(subsection, performClick = false)
        }
    }

    private fun setSubsectionSelected(subsection: ValidSectionLink, performClick: Boolean) {
        // Matching is by remoteId, so every title sharing the chosen id is highlighted and all
        // others revert to the unselected color.
        titleViews.forEach { titleView -> titleView.setSelected(titleView.subsection.remoteId == subsection.remoteId) }
        if (performClick) {
            onSubsectionSelected?.invoke(subsection)
        }
    }
}
