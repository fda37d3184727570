package androidx.databinding;

/**
 * The app declares no binding adapters, so the component that would carry them is empty.
 */
public interface DataBindingComponent {
}
