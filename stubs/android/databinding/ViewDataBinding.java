/*
 * Keeps only the root view passed in; the library's constructor also takes a binding component and
 * a field count.
 */
package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding, which no registry here serves: the
 * base of the hand-written binding classes, holding the root view of the layout they bind.
 */
public abstract class ViewDataBinding {

    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
