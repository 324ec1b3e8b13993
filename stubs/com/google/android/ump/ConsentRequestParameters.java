// Stand-in for Google's User Messaging Platform (com.google.android.ump): the parameters of a
// consent information update.
package com.google.android.ump;

public class ConsentRequestParameters {
    ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
