package ads.internal;

/** Interface for a suspending operation. */
public interface Resumable {

  /* suspend */ public Object execute(wa.e_2 continuation);
}
