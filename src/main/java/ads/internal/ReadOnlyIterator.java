/*
 * An ElementIterator whose next() delegates to nextElement() and whose remove() always throws
 * UnsupportedOperationException.
 */
package ads.internal;

public abstract class ReadOnlyIterator implements ElementIterator {
    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object next() {
        return nextElement();
    }
}
