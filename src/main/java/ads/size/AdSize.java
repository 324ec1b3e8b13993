/*
 * An ad size built from an OptionsBuilder, or from a new default builder when none is given.
 */
package ads.size;

import core.ConfiguredBase;

import options.OptionsBuilder;

public class AdSize extends ConfiguredBase {

    public AdSize() {
        this(new OptionsBuilder());
    }

    public AdSize(OptionsBuilder builder) {
        super(builder);
    }
}
