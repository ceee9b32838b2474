// Stand-in for the data binding runtime's android.databinding.ObservableBoolean: an observable boolean;
// the bindings only take it as a variable and watch it, so it carries no value members.
package android.databinding;

public class ObservableBoolean extends BaseObservable {
}
