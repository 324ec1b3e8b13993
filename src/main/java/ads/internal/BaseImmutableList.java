/*
 * Abstract list base marked RandomAccess and TypeMarker; its only constructor passes false to
 * BaseMutableList.
 */
package ads.internal;

import ads_mobile_sdk.BaseMutableList;

import java.util.RandomAccess;

public abstract class BaseImmutableList extends BaseMutableList implements RandomAccess, TypeMarker {
    protected BaseImmutableList() {
        super(false);
    }
}
