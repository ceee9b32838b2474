// Stand-in for the data binding runtime's android.databinding.DataBindingComponent under its obfuscated
// name android.databinding.f: the bindings only pass it along.
package android.databinding;

public interface f {
}
