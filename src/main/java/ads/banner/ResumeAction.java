/*
 * Two-argument coroutine body: create copies the captured banner view and ad into a fresh instance
 * tied to the given continuation, and invoke runs that copy.
 */
package ads.banner;

import fb.p_2;

import sa.o_2;
import sa.t_2;

import ya.k_2;

/**
 * Coroutine body that calls BannerView.showAdInContext with the stored view and callback, then returns
 * t_2.a.
 */
public final class ResumeAction extends k_2 implements p_2 {
    public final BannerView bannerView;
    public final BannerAd callback;

    public ResumeAction(BannerView bannerView, BannerAd callback, wa.e_2 continuation) {
        super(2, continuation);
        this.bannerView = bannerView;
        this.callback = callback;
    }

    @Override
    public final wa.e_2 create(Object value, wa.e_2 continuation) {
        // The value argument is ignored; only the two captured fields and the new continuation
        // carry over.
        return new ResumeAction(this.bannerView, this.callback, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // Starts the copy with t_2.a as the initial result, which invokeSuspend hands to o_2.b
        // before showing the ad.
        return ((ResumeAction) create(scope, (wa.e_2) continuation)).invokeSuspend(t_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        xa.b_2.e();

        o_2.b(result);
        BannerView.showAdInContext(this.bannerView, this.callback);
        return t_2.a;
    }
}
