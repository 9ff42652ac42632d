// Stand-in for zawadz88's material-popup-menu (not served by any registry here): the
// popupMenu { section { item { ... } } } builder; show(context, anchor) lists the items in an
// android.widget.PopupMenu (one group a section) and a tap on an item runs its callback.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.os.Build
import android.view.Menu
import android.view.View
import android.widget.PopupMenu

fun popupMenu(init: MaterialPopupMenu.() -> Unit): MaterialPopupMenu = MaterialPopupMenu().apply(init)

class MaterialPopupMenu {
    private val sections = ArrayList<MenuSection>()

    fun section(init: MenuSection.() -> Unit) {
        sections.add(MenuSection().apply(init))
    }

    fun show(context: Context, anchor: View) {
        val popup = PopupMenu(context, anchor)
        sections.forEachIndexed { group, section ->
            for (entry in section.items) {
                val menuItem = popup.menu.add(group, popup.menu.size(), Menu.NONE,
                    entry.label ?: context.getString(entry.labelRes))
                if (entry.icon != 0) {
                    val drawable = context.getDrawable(entry.icon)?.mutate()
                    if (entry.iconColor != 0) drawable?.setTint(entry.iconColor)
                    menuItem.icon = drawable
                }
                menuItem.setOnMenuItemClickListener {
                    entry.callback()
                    true
                }
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) popup.setForceShowIcon(true)
        popup.show()
    }
}

class MenuSection {
    internal val items = ArrayList<MenuEntry>()

    fun item(init: MenuEntry.() -> Unit) {
        items.add(MenuEntry().apply(init))
    }
}

class MenuEntry {
    var label: String? = null
    var labelRes = 0
    var icon = 0
    var iconColor = 0
    var callback: () -> Unit = {}
}
