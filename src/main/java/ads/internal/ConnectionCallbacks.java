/*
 * Declares a final class implementing i_2.c_2 with no members of its own.
 */
package ads.internal;

import wa.i_2;

public final class ConnectionCallbacks implements i_2.c_2 {
}
