/*
 * Abstract list base that adds the RandomAccess markers and always passes false to its parent
 * constructor.
 */
package ads.internal;

import java.util.RandomAccess;

public abstract class AbstractRandomList extends ads_mobile_sdk.BaseList implements RandomAccess, RandomAccessMarker {
  protected AbstractRandomList() {
    super(false);
  }
}
