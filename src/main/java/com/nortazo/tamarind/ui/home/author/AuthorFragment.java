/*
 * Fragment for the author screen: onCreateView gets a HomeViewModel, inflates fragment_author,
 * stores the host activity and passes the root view to init before returning it.
 */
package com.nortazo.tamarind.ui.home.author;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.nortazo.tamarind.R;
import com.nortazo.tamarind.ui.home.HomeViewModel;

public class AuthorFragment extends Fragment {
    private HomeViewModel viewModel;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing this scopes the view model to the fragment, not to its activity.
        viewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_author, container, false);
        activity = getActivity();
        init(root);
        return root;
    }

    private void init(View root) {
    }

}
