// Stand-in for Fabric API's class of this name: only the members this mod calls, plus the invoker the host fires.
package net.fabricmc.fabric.api.event;

/** Listeners run in the order they were registered. */
public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
