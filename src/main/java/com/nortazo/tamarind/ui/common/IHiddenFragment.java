/*
 * Contract for fragments that can be told whether their item is hidden.
 */
package com.nortazo.tamarind.ui.common;

public interface IHiddenFragment {
    void setHidden(boolean itemHidden);
}
