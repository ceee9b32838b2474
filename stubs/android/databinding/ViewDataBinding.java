// Stand-in for the data binding runtime's android.databinding.ViewDataBinding: maps a layout's views,
// watches the observables of its variables and reruns the binding when something changed.
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class ViewDataBinding extends BaseObservable {

	private final View root;

	private final FieldListener[] fieldListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Runnable rebindRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (ViewDataBinding.this) {
				rebindPosted = false;
			}
			executePendingBindings();
		}
	};
	private boolean rebindPosted;
	private boolean rebinding;

	/** The bindings include no layouts, so it is always null. */
	protected static class IncludedLayouts {
	}

	protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
		this.root = root;
		fieldListeners = new FieldListener[localFieldCount];
	}

	/**
	 * Walks the tree under root and puts each view in its slot: the root tagged layout/name_0 in 0, a view
	 * tagged binding_N in N, a view whose id is a key of viewsWithIds in the mapped slot.
	 */
	protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
			IncludedLayouts includes, SparseIntArray viewsWithIds) {
		Object[] bindings = new Object[numBindings];
		mapViews(root, bindings, viewsWithIds, true);
		return bindings;
	}

	private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
		Object tag = view.getTag();
		String name = tag instanceof String ? (String) tag : "";
		int index = -1;
		if (isRoot && name.startsWith("layout/"))
			index = Integer.parseInt(name.substring(name.lastIndexOf('_') + 1));
		else if (name.startsWith("binding_"))
			index = Integer.parseInt(name.substring("binding_".length()));
		else if (viewsWithIds != null && view.getId() != View.NO_ID)
			index = viewsWithIds.get(view.getId(), -1);
		if (index >= 0 && bindings[index] == null)
			bindings[index] = view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				mapViews(group.getChildAt(i), bindings, viewsWithIds, false);
		}
	}

	public View getRoot() {
		return root;
	}

	/** Keeps this binding as the root's tag. */
	protected void setRootTag(View root) {
		root.setTag(this);
	}

	/** Writes the dirty values to the views. */
	protected abstract void executeBindings();

	/** Marks everything dirty and requests a rebind. */
	public abstract void invalidateAll();

	public abstract boolean hasPendingBindings();

	/** False when the layout has no variable of that id. */
	public abstract boolean setVariable(int variableId, Object value);

	/** The observable at localFieldId changed its property fieldId; true if that needs a rebind. */
	protected abstract boolean onFieldChange(int localFieldId, int fieldId);

	/**
	 * On the main thread the pending bindings run at once (unless this binding is rebinding already);
	 * otherwise, or then, they run from the main looper.
	 */
	protected void requestRebind() {
		// On the main thread this stub binds at once; the library always defers the rebind to a
		// later frame.
		if (Looper.myLooper() == Looper.getMainLooper() && !rebinding)
			executePendingBindings();
		else
			postRebind();
	}

	/** Watches observable (null: nothing) at localFieldId instead of the one watched before. */
	protected boolean updateRegistration(int localFieldId, Observable observable) {
		FieldListener old = fieldListeners[localFieldId];
		if (old != null) {
			if (old.target == observable)
				return false;
			old.target.removeOnPropertyChangedCallback(old);
			fieldListeners[localFieldId] = null;
		}
		if (observable != null) {
			fieldListeners[localFieldId] = new FieldListener(localFieldId, observable);
			observable.addOnPropertyChangedCallback(fieldListeners[localFieldId]);
		}
		return true;
	}

	/** Runs the pending bindings of another binding. */
	protected static void executeBindingsOn(ViewDataBinding other) {
		other.executePendingBindings();
	}

	/**
	 * Private in this stub; in the library this method is public.
	 */
	private void executePendingBindings() {
		if (rebinding) {
			postRebind();
			return;
		}
		if (!hasPendingBindings())
			return;
		rebinding = true;
		try {
			executeBindings();
		} finally {
			rebinding = false;
		}
	}

	private void postRebind() {
		synchronized (this) {
			if (rebindPosted)
				return;
			rebindPosted = true;
		}
		mainHandler.post(rebindRunnable);
	}

	/** Forwards a property change of the observable at one slot to onFieldChange. */
	private final class FieldListener extends Observable.OnPropertyChangedCallback {
		final int localFieldId;
		final Observable target;

		FieldListener(int localFieldId, Observable target) {
			this.localFieldId = localFieldId;
			this.target = target;
		}

		@Override
		public void onPropertyChanged(Observable sender, int fieldId) {
			if (onFieldChange(localFieldId, fieldId))
				requestRebind();
		}
	}
}
