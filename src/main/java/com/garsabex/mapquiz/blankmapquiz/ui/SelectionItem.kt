/*
 * A clickable tile that inflates the selection_item layout into itself to show an image, a name
 * and a check mark. The si_image, si_name and si_text_colour XML attributes set its starting
 * content. Overriding setSelected lets callers such as the settings screen just set isSelected,
 * and the tile toggles the check mark and background colour itself.
 */
package com.garsabex.mapquiz.blankmapquiz.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.garsabex.mapquiz.blankmapquiz.R

import kotlinx.android.synthetic.main.selection_item.view.*

class SelectionItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        View.inflate(context, R.layout.selection_item, this)
        isClickable = true
        isFocusable = true
        // When built without attributes, nothing here runs, so the check mark and background keep
        // their layout defaults until setSelected is first called.
        if (attrs != null) {
            val typedArr = context.obtainStyledAttributes(attrs, R.styleable.SelectionItem, 0, 0)
            val imageDrawable = typedArr.getDrawable(R.styleable.SelectionItem_si_image)
            setImageDrawable(imageDrawable)
            // A missing name leaves the layout's own text.
            typedArr.getString(R.styleable.SelectionItem_si_name)?.let { setName(it) }
            setTextColour(typedArr.getColor(R.styleable.SelectionItem_si_text_colour, Color.WHITE))
            // This applies the unselected look: a hidden check mark and the mid highlight
            // background.
            isSelected = false
            // The TypedArray must not be read after recycle, so this comes after the last lookup.
            typedArr.recycle()
        }
    }

    fun setName(name: String) {
        selection_item_name.text = name
    }

    fun setTextColour(textColour: Int) {
        selection_item_name.setTextColor(textColour)
    }

    fun setImageDrawable(drawable: Drawable?) {
        selection_item_image.setImageDrawable(drawable)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // INVISIBLE keeps the check mark's space, so the layout does not shift when toggled.
        selection_item_check.visibility = if (selected) VISIBLE else INVISIBLE
        setBackgroundColor(ResourcesCompat.getColor(resources, if (selected) R.color.colorHighlight else R.color.colorHighlightMid, null))
    }

}
