/*
 * Holds five a0.b_2 constants built once when the class initializes, each from a fixed int key,
 * one function object and false. insightsIconLambda and advancedLambda take their objects from
 * IconLambdas, and the other three take theirs from IconLambdaSources.
 */
package app.settings2;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class InsightsLambdaHolder {
    public static final ComposableLambda advancedLambda;
    public static final ComposableLambda autoUpdateLambda;
    public static final ComposableLambda insightsIconLambda;
    public static final ComposableLambda notificationsLambda;
    public static final ComposableLambda powerIconLambda;

    static {
        IconLambdas iconLambdas = IconLambdas.insightsFn;
        insightsIconLambda = ComposableLambdaKt.composableLambdaInstance(870416469, false, iconLambdas);
        IconLambdaSources iconLambdaSources = IconLambdaSources.powerFn;
        powerIconLambda = ComposableLambdaKt.composableLambdaInstance(-24386374, false, iconLambdaSources);
        IconLambdaSources iconLambdaSources2 = IconLambdaSources.autoUpdateFn;
        autoUpdateLambda = ComposableLambdaKt.composableLambdaInstance(204036326, false, iconLambdaSources2);
        IconLambdaSources iconLambdaSources3 = IconLambdaSources.notificationsFn;
        notificationsLambda = ComposableLambdaKt.composableLambdaInstance(-500823995, false, iconLambdaSources3);
        IconLambdas iconLambdas2 = IconLambdas.advancedFn;
        advancedLambda = ComposableLambdaKt.composableLambdaInstance(1891906941, false, iconLambdas2);
    }

}
