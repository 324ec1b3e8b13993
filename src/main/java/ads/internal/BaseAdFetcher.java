/*
 * Abstract ScopedTask whose no-argument constructor passes a null TaskContext; both constructors
 * pass false to the superclass.
 */
package ads.internal;

import ads_mobile_sdk.ScopedTask;
import ads_mobile_sdk.TaskContext;

public abstract class BaseAdFetcher extends ScopedTask {
    public BaseAdFetcher() {
        this(null);
    }

    public BaseAdFetcher(TaskContext opt) {
        super(opt, false);
    }
}
