// Stand-in for the Play services task completion listener that Firebase Messaging's tasks call.
package c.b.b.d.i;

public interface d_2<T> {
    /** Called once the task is complete. */
    void a(i_2<T> task);
}
