/*
 * Holds the two child views of a content layout, found by id once in the constructor so callers
 * need not look them up again. Either field is null if the root has no view with that id.
 */
package com.ixlerel.dev5820.app713352.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

import com.ixlerel.dev5820.app713352.R;

/**
 * Binding of the content layout: its primary_view and secondary_view, looked up once.
 */
public class ContentBinding extends ViewDataBinding {

    public final View primaryView;
    public final View secondaryView;

    public ContentBinding(View root) {
        this.primaryView = root.findViewById(R.id.primary_view);
        this.secondaryView = root.findViewById(R.id.secondary_view);
    }
}
