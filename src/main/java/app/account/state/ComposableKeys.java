/*
 * Builds nine ComposableLambda wrappers once, when the class is initialised, each pairing a fixed
 * integer key and false with one shared function object from CatalogRepository or
 * ResourceTextLambda. The three resourceText fields wrap the ResourceTextLambda singletons with
 * switchId 0, 1 and 2, so each one always draws the same text.
 */
package app.account.state;

import app.compose.ComposableLambda;

public abstract class ComposableKeys {
   public static final ComposableLambda catalogFirst = new ComposableLambda(810976551, CatalogRepository.FIRST, false);
   public static final ComposableLambda catalogSecond = new ComposableLambda(1951225732, CatalogRepository.SECOND, false);
   public static final ComposableLambda resourceTextFirst = new ComposableLambda(403878993, ResourceTextLambda.FIRST, false);
   public static final ComposableLambda resourceTextSecond = new ComposableLambda(1865530147, ResourceTextLambda.SECOND, false);
   public static final ComposableLambda resourceTextThird = new ComposableLambda(1177051052, ResourceTextLambda.THIRD, false);
   public static final ComposableLambda catalogThird = new ComposableLambda(-1399333260, CatalogRepository.THIRD, false);
   public static final ComposableLambda catalogFourth = new ComposableLambda(1811895125, CatalogRepository.FOURTH, false);
   public static final ComposableLambda catalogFifth = new ComposableLambda(902982779, CatalogRepository.FIFTH, false);
   public static final ComposableLambda catalogSixth = new ComposableLambda(-1153338736, CatalogRepository.SIXTH, false);
}
