package com.nortazo.tamarind.ui.common;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's tab and book list fragments.
 */
public class BaseBookFragment extends Fragment {
}
