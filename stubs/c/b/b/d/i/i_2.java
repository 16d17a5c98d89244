// Stand-in for the Play services task that Firebase Messaging returns: it completes at once and
// calls each listener that is added.
package c.b.b.d.i;

public class i_2<T> {
    private final boolean successful;

    public i_2(boolean successful) {
        this.successful = successful;
    }

    /** Adds a completion listener; the task is already complete, so it is called now. */
    public i_2<T> b(d_2<T> listener) {
        listener.a(this);
        return this;
    }

    /** Whether the task succeeded. */
    public boolean o() {
        return successful;
    }
}
