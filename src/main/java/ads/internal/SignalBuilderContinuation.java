/*
 * Produces a SignalMessage. invoke makes a new instance through create and runs invokeSuspend on
 * it. invokeSuspend builds a message from a fresh builder after applying its defaults. The
 * incoming object is not used, and each run returns a new message.
 */
package ads.internal;

import ads_mobile_sdk.Message;
import ads_mobile_sdk.SignalMessage;
import ads_mobile_sdk.SignalMessageBuilder;

import sa.t_2;

public final class SignalBuilderContinuation extends ya.k_2 implements fb.p_2 {
  public SignalBuilderContinuation(wa.e_2 continuation) {
    super(2, continuation);
  }

  @Override
  public final wa.e_2 create(Object obj, wa.e_2 continuation) {
    return new SignalBuilderContinuation(continuation);
  }

  @Override
  public final Object invoke(Object obj, Object continuation) {
    // The result of invokeSuspend is returned directly from invoke.
    return ((SignalBuilderContinuation) create(obj, (wa.e_2) continuation)).invokeSuspend(t_2.a);
  }

  @Override
  public final Object invokeSuspend(Object obj) {
    xa.b_2.e();
    sa.o_2.b(obj);
    SignalMessageBuilder newBuilder = SignalMessage.newBuilder();
    gb.l_2.d(newBuilder, "newBuilder(...)");
    gb.l_2.e(newBuilder, "builder");
    // Defaults must be applied before build, or the built message would not carry them.
    newBuilder.applyDefaults();
    Message message = newBuilder.build();
    gb.l_2.d(message, "build(...)");
    // The built Message is cast to SignalMessage; this relies on the builder producing that type.
    return (SignalMessage) message;
  }
}
