/*
 * Exposes the primaryView and secondaryView fields of a ContentBinding through
 * BindingViewAccessor. Any other binding class, or null, fails the instanceof test and yields
 * null, so callers must handle a null view.
 */
package com.ixlerel.dev5820.app713352;

import android.databinding.ViewDataBinding;
import android.view.View;

public final class BindingViewProvider implements BindingViewAccessor {

    @Override
    public final View getPrimaryView(ViewDataBinding binding) {
        View view = null;
        if (binding instanceof com.ixlerel.dev5820.app713352.databinding.ContentBinding) {
            view = ((com.ixlerel.dev5820.app713352.databinding.ContentBinding) binding).primaryView;
        }
        return view;
    }

    @Override
    public final View getSecondaryView(ViewDataBinding binding) {
        View view = null;
        if (binding instanceof com.ixlerel.dev5820.app713352.databinding.ContentBinding) {
            view = ((com.ixlerel.dev5820.app713352.databinding.ContentBinding) binding).secondaryView;
        }
        return view;
    }
}
