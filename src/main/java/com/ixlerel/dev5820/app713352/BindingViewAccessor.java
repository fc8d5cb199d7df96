/*
 * Lets callers take two views from a data binding without depending on its generated binding
 * class.
 */
package com.ixlerel.dev5820.app713352;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Gets the primary and secondary views out of a binding.
 */
public interface BindingViewAccessor {

    View getPrimaryView(ViewDataBinding binding);

    View getSecondaryView(ViewDataBinding binding);
}
