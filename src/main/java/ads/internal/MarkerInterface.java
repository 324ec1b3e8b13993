package ads.internal;

/** Marker interface. */
public interface MarkerInterface {
}
