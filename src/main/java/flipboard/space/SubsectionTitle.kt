/*
 * Wraps one inflated title TextView for a topic subsection. bindSubsection stores the link and
 * shows its title, setSelected colors the text black or light gray, and a tap passes the bound
 * link to the callback with performClick true.
 */
package flipboard.space

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import core.app.R
import core.util.colorValue

import flipboard.model.ValidSectionLink

internal class SubsectionTitle(context: Context, parent: ViewGroup, onSubsectionSelected: (subsection: ValidSectionLink, performClick: Boolean) -> Unit) {
    lateinit var subsection: ValidSectionLink
    private val titleView: TextView
    private val selectedColor = context.colorValue(R.color.black)
    private val unselectedColor = context.colorValue(R.color.gray_light)

    init {
        // Inflated against the parent so it gets that parent's layout params, but not attached;
        // the owner adds view itself.
        titleView = LayoutInflater.from(context)
                .inflate(R.layout.topic_space_subsections_bar_title, parent, false) as TextView

        setSelected(false)

        // subsection is lateinit, so a tap before bindSubsection throws.
        titleView.setOnClickListener {
            onSubsectionSelected(subsection, true)
        }
    }

    val view: TextView
        get() = titleView

    fun bindSubsection(section: ValidSectionLink) {
        subsection = section
        titleView.text = section.title
    }

    fun setSelected(selected: Boolean) {
        titleView.setTextColor(if (selected) selectedColor else unselectedColor)
    }
}
