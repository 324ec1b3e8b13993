/*
 * Declares access to an int array, a pair setter, keyed strings and a book key.
 */
package my.download;

public interface ValueStore {
    String getString2(int key, int flags);

    int[] getData();

    void setData(int[] data);

    void setPair(int a, int b);

    String getBookKey();
}
