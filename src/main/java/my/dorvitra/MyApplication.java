/*
 * Application class whose onCreate only calls the superclass.
 */
package my.dorvitra;

public class MyApplication extends android.app.Application {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
