package com.nortazo.tamarind.ui.home;

import androidx.lifecycle.ViewModel;

/**
 * View model of the home tab.
 */
public class HomeViewModel extends ViewModel {
}
