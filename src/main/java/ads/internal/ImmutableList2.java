/*
 * Random-access list contract that adds a subList overload taking a single offset.
 */
package ads.internal;

import java.util.List;
import java.util.RandomAccess;

public interface ImmutableList2 extends List, RandomAccess {
    ImmutableList2 subList(int offset);
}
