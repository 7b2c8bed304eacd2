/*
 * Each call returns a new Pair array, all null, as long as the captured sizes array.
 */
package app.ui2;

import kotlin.jvm.functions.Function0;

public final class ArrayAllocator implements Function0 {

    public final kotlinx.coroutines.flow.Flow[] sizes;

    public ArrayAllocator(kotlinx.coroutines.flow.Flow[] sizes) {
        this.sizes = sizes;
    }

    @Override
    public final Object invoke() {
        return new kotlin.Pair[this.sizes.length];
    }
}
