/*
 * Runs one of four unrelated jobs, selected by kind, using up to three untyped arguments that are
 * cast for that job. Kind 0 builds the flow parameters for one product and launches a purchase
 * flow with a BillingManager, a ProductInfo and an Activity. Kind 1 loads the emoji configuration
 * and routes its metadata loading onto a given ThreadPoolExecutor. Kind 2 applies a pending
 * operation's final state to its view, but only if that operation is still awaited. Every other
 * kind ends a view transition on a fragment container and marks its animation complete.
 */
package billing;

import billingapi.BillingConnection;
import billingapi.BillingOutcome;
import billingapi.FlowParams;
import billingapi.ParamsValidator;
import billingapi.ProductInfo;
import billingapi.ProductParams;
import billingapi.SubscriptionOffer;

import checks.NullChecks;

import effects.EffectInfo;

import emoji.EmojiConfigFactory;

import startup.EmojiLoader;

import subscriptions.SubscriptionUpdate;

import views.ViewStates;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import androidx.emoji2.text.f_2;
import androidx.emoji2.text.i_2;
import androidx.emoji2.text.k_2;
import androidx.emoji2.text.p;
import androidx.fragment.app.X_2;
import androidx.fragment.app.e_2;

import com.google.android.gms.internal.ads.Zj;
import com.google.android.gms.internal.play_billing.B_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public final class BillingTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public BillingTask(Object obj, Object obj2, Object obj3, int kind) {
        this.kind = kind;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                BillingManager billingManager = (BillingManager) first;
                BillingConnection billingClient = billingManager.billingClient;
                Zj zj = new Zj(5);
                ProductInfo product = (ProductInfo) second;
                // zj.j gets the product and zj.k the offer token, and both are checked below
                // before ProductParams reads them.
                zj.j = product;
                if (product.oneTimeOffer() != null) {
                    product.oneTimeOffer().getClass();
                    String offerToken = product.oneTimeOffer().offerToken;
                    if (offerToken != null) {
                        zj.k = offerToken;
                    }
                }
                // The comparison ignores case, so a type such as "SUBS" also matches. For
                // subscriptions, the first offer's token replaces any one-time token, and an empty
                // token throws.
                if (product.productType.equalsIgnoreCase("subs")) {
                    String subscriptionToken = ((SubscriptionOffer) product.offers.get(0)).offerToken;
                    if (TextUtils.isEmpty(subscriptionToken)) {
                        throw new IllegalArgumentException("offerToken can not be empty");
                    }
                    zj.k = subscriptionToken;
                }
                ProductInfo paramsProduct = (ProductInfo) zj.j;
                if (paramsProduct == null) {
                    throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
                }
                // A product that has an offers list must also have a token by this point.
                if (paramsProduct.offers != null && ((String) zj.k) == null) {
                    throw new NullPointerException("offerToken is required for constructing ProductDetailsParams for subscriptions.");
                }
                List singletonList = Collections.singletonList(new ProductParams(zj));
                ArrayList arrayList = new ArrayList(singletonList);
                // noProducts is true only for an empty list, and the singleton list built above
                // never is.
                boolean noProducts = (arrayList.isEmpty() ? false : true) ^ true;
                if (noProducts) {
                    throw new IllegalArgumentException("Details of the products must be provided.");
                }
                arrayList.forEach(new ParamsValidator());
                FlowParams flowParams = new FlowParams();
                // hasPackageName is true only when the first product reports a non-empty package
                // name.
                flowParams.hasPackageName = (!arrayList.isEmpty()) && !((ProductParams) arrayList.get(0)).product.packageName().isEmpty();
                flowParams.accountId = null;
                flowParams.profileId = null;
                // Every argument here is null, so oldPurchaseGiven is 0 and externalIdGiven is
                // false, and the check below cannot throw with these values.
                int oldPurchaseGiven = (!TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)) ? 1 : 0;
                boolean externalIdGiven = TextUtils.isEmpty(null) ^ true;
                if (oldPurchaseGiven != 0 && externalIdGiven) {
                    throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                }
                // The update carries no old purchase token, replacement mode 0 and no external
                // transaction id.
                SubscriptionUpdate update = new SubscriptionUpdate();
                update.oldPurchaseToken = null;
                update.replacementMode = 0;
                update.externalTransactionId = null;
                flowParams.subscriptionUpdate = update;
                flowParams.legacyDetails = new ArrayList();
                flowParams.personalized = false;
                flowParams.productParams = B_2.n(arrayList);
                // A non-zero outcome code goes to the manager's listener with its message. A code
                // of 0 returns without notifying anyone from here.
                BillingOutcome outcome = billingClient.launchFlow((Activity) third, flowParams);
                int code = outcome.code;
                if (code != 0) {
                    billingManager.listener.onResult(code, outcome.message);
                    return;
                }
                return;
            case 1:
                EmojiLoader loader = (EmojiLoader) first;
                android.support.v4.media.session.a_2 loadCallback = (android.support.v4.media.session.a_2) second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) third;
                loader.getClass();
                try {
                    // A null config throws inside the try, so it takes the same path as any other
                    // failure below.
                    f_2 config = EmojiConfigFactory.create(loader.context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    p metadataLoader = (p) ((i_2) config.b);
                    // The executor is assigned while holding the loader's d_2 lock, so other code
                    // that synchronizes on d_2 sees a consistent value.
                    synchronized (metadataLoader.d_2) {
                        metadataLoader.f = threadPoolExecutor;
                    }
                    ((i_2) config.b).a(new k_2(loadCallback, threadPoolExecutor));
                    return;
                } catch (Throwable th) {
                    loadCallback.Q(th);
                    threadPoolExecutor.shutdown();
                    return;
                }
            case 2:
                List awaitingContainerChanges = (List) first;
                NullChecks.checkParameter("$awaitingContainerChanges", awaitingContainerChanges);
                X_2 operation = (X_2) second;
                NullChecks.checkParameter("$operation", operation);
                NullChecks.checkParameter("this$0", (androidx.fragment.app.i_2) third);
                // Removing the operation from the list means a second run for the same operation
                // finds nothing and does nothing.
                if (awaitingContainerChanges.contains(operation)) {
                    awaitingContainerChanges.remove(operation);
                    View view = operation.c.N_3;
                    int finalState = operation.a;
                    NullChecks.checkExpression("view", view);
                    // The operation's final state, read from operation.a, is applied to its
                    // fragment's view.
                    ViewStates.apply(view, finalState);
                    return;
                }
                return;
            default:
                androidx.fragment.app.i_2 controller = (androidx.fragment.app.i_2) first;
                NullChecks.checkParameter("this$0", controller);
                EffectInfo animationInfo = (e_2) third;
                NullChecks.checkParameter("$animationInfo", animationInfo);
                // endViewTransition is called on the container held in controller.a for the view
                // passed as second. Only after that is the animation marked complete.
                controller.a.endViewTransition((View) second);
                animationInfo.complete();
                return;
        }
    }
}
