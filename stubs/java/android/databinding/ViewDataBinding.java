/*
 * Stand-in for the base class of the Android data-binding library
 * (com.android.databinding:library), which the package registry does not serve. It holds nothing:
 * the app's only binding, ContentBinding, looks its views up itself.
 */
package android.databinding;

/**
 * Empty, unlike the library's ViewDataBinding, which provides getRoot() and
 * executePendingBindings().
 */
public abstract class ViewDataBinding {
}
