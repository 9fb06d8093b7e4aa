/*
 * Declares one no-argument hook, adjustMarginBottom, for implementing classes.
 */
package com.nortazo.tamarind;

public interface IResizableNavigationBar {
    void adjustMarginBottom();
}
