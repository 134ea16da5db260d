/*
 * Holds one composable lambda in a static field, built once when the class initializes so the same
 * instance is shared.
 */
package com.calrivik.library.util;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.coroutines.CombinedContext$$ExternalSyntheticLambda0;

public abstract class ComposableSingletons$NavigationKt {
    /**
     * The integer key equals the negated number in the field's name.
     */
    public static final ComposableLambdaImpl _lambda$_1380488889 = new ComposableLambdaImpl(-1380488889, false, new CombinedContext$$ExternalSyntheticLambda0(19));
}
