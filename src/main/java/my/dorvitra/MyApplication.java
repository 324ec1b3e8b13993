package my.dorvitra;

/**
 * Adds nothing to its base class; onCreate only calls super.
 */
public class MyApplication extends a.k.b_2 {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
