/*
 * Holds five a0.b_2 constants built once when the class initializes, each from a fixed int key,
 * one function object and false. insightsIconLambda and advancedLambda take their objects from
 * IconLambdas, and the other three take theirs from IconLambdaSources.
 */
package app.settings2;

public abstract class InsightsLambdaHolder {
    public static final a0.b_2 advancedLambda;
    public static final a0.b_2 autoUpdateLambda;
    public static final a0.b_2 insightsIconLambda;
    public static final a0.b_2 notificationsLambda;
    public static final a0.b_2 powerIconLambda;

    static {
        IconLambdas iconLambdas = IconLambdas.insightsFn;
        insightsIconLambda = new a0.b_2(870416469, iconLambdas, false);
        IconLambdaSources iconLambdaSources = IconLambdaSources.powerFn;
        powerIconLambda = new a0.b_2(-24386374, iconLambdaSources, false);
        IconLambdaSources iconLambdaSources2 = IconLambdaSources.autoUpdateFn;
        autoUpdateLambda = new a0.b_2(204036326, iconLambdaSources2, false);
        IconLambdaSources iconLambdaSources3 = IconLambdaSources.notificationsFn;
        notificationsLambda = new a0.b_2(-500823995, iconLambdaSources3, false);
        IconLambdas iconLambdas2 = IconLambdas.advancedFn;
        advancedLambda = new a0.b_2(1891906941, iconLambdas2, false);
    }

}
