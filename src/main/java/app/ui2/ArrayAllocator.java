/*
 * Each call returns a new y3.i_2 array, all null, as long as the captured sizes array.
 */
package app.ui2;

import kotlin.jvm.functions.Function0;

public final class ArrayAllocator implements Function0 {

    public final a4.h_2[] sizes;

    public ArrayAllocator(a4.h_2[] sizes) {
        this.sizes = sizes;
    }

    @Override
    public final Object invoke() {
        return new y3.i_2[this.sizes.length];
    }
}
