/*
 * Callback that the favourite filter dialog calls on its host after Apply.
 */
package com.nortazo.tamarind.ui.favourite;

public interface BookFilterDismissListener {
    void onFilterApply();
}
