// Stand-in for Mojang DataFixerUpper's com.mojang.datafixers.kinds.Applicative, written from the mod's callers.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends K1> {
    <R> App<F, R> combine(List<App<F, ?>> parts, Function<Object[], R> function);

    <A> App<F, A> point(A value);
}
