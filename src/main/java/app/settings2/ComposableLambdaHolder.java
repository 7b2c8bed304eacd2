/*
 * Builds five a0.b_2 wrappers once, in the static initializer, each pairing a fixed int key with
 * one function object from IconLambdas or IconLambdaSources and false. The class is abstract and
 * exposes only these constants, so callers read the fields and never create an instance.
 */
package app.settings2;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableLambdaHolder {
    public static final ComposableLambda accountLambda;
    public static final ComposableLambda gitHubLambda;
    public static final ComposableLambda packagesLambda;
    public static final ComposableLambda routerIconLambda;
    public static final ComposableLambda sshLambda;

    static {
        IconLambdas iconLambdas = IconLambdas.routerIconFn;
        routerIconLambda = ComposableLambdaKt.composableLambdaInstance(-1272051883, false, iconLambdas);
        IconLambdaSources iconLambdaSources = IconLambdaSources.gitHubFn;
        gitHubLambda = ComposableLambdaKt.composableLambdaInstance(1905357158, false, iconLambdaSources);
        IconLambdaSources iconLambdaSources2 = IconLambdaSources.packagesFn;
        packagesLambda = ComposableLambdaKt.composableLambdaInstance(-880509660, false, iconLambdaSources2);
        IconLambdas iconLambdas2 = IconLambdas.accountFn;
        accountLambda = ComposableLambdaKt.composableLambdaInstance(-1405035320, false, iconLambdas2);
        IconLambdas iconLambdas3 = IconLambdas.sshFn;
        sshLambda = ComposableLambdaKt.composableLambdaInstance(1996338317, false, iconLambdas3);
    }

}
