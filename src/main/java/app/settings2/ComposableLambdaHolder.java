/*
 * Builds five a0.b_2 wrappers once, in the static initializer, each pairing a fixed int key with
 * one function object from IconLambdas or IconLambdaSources and false. The class is abstract and
 * exposes only these constants, so callers read the fields and never create an instance.
 */
package app.settings2;

public abstract class ComposableLambdaHolder {
    public static final a0.b_2 accountLambda;
    public static final a0.b_2 gitHubLambda;
    public static final a0.b_2 packagesLambda;
    public static final a0.b_2 routerIconLambda;
    public static final a0.b_2 sshLambda;

    static {
        IconLambdas iconLambdas = IconLambdas.routerIconFn;
        routerIconLambda = new a0.b_2(-1272051883, iconLambdas, false);
        IconLambdaSources iconLambdaSources = IconLambdaSources.gitHubFn;
        gitHubLambda = new a0.b_2(1905357158, iconLambdaSources, false);
        IconLambdaSources iconLambdaSources2 = IconLambdaSources.packagesFn;
        packagesLambda = new a0.b_2(-880509660, iconLambdaSources2, false);
        IconLambdas iconLambdas2 = IconLambdas.accountFn;
        accountLambda = new a0.b_2(-1405035320, iconLambdas2, false);
        IconLambdas iconLambdas3 = IconLambdas.sshFn;
        sshLambda = new a0.b_2(1996338317, iconLambdas3, false);
    }

}
