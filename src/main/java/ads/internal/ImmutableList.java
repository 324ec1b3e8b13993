/*
 * Abstract random-access list base whose constructor passes false to ProtoListBase.
 */
package ads.internal;

import ads_mobile_sdk.ProtoListBase;

import java.util.RandomAccess;

public abstract class ImmutableList extends ProtoListBase implements RandomAccess, TypeMarker {

  protected ImmutableList() {
    super(false);
  }
}
