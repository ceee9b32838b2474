// Stand-in for the data binding runtime's android.databinding.DataBindingComponent: the bindings only
// pass it along.
package android.databinding;

public interface DataBindingComponent {
}
