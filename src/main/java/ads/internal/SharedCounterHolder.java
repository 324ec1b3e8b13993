package ads.internal;

/** Holds a shared instance of [ChoiceDialog2]. */
public abstract class SharedCounterHolder {
  /**
   * Created once at class initialization; every user shares this same instance.
   */
  public static final ChoiceDialog2 SHARED_COUNTER = new ChoiceDialog2();
}
