/*
 * Set that forwards its operations to a delegate set through DelegatingCollection; the delegate's
 * null check runs only after the superclass constructor.
 */
package ads.internal;

import ads_mobile_sdk.DelegatingCollection;

import checks.RuntimeChecks;

import java.util.Set;

public final class ForwardingSet extends DelegatingCollection implements Set {
    public ForwardingSet(Set set) {
        super(set);
        RuntimeChecks.checkParameterNotNull(set, "delegate");
    }
}
