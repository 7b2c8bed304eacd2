/*
 * Replays one of two composable calls with captured arguments, chosen by which constructor ran:
 * variant 0 calls TtsScreenLayout.RetryRow and variant 1 calls z3.z_2.i. The number and mask
 * fields swap roles between the variants, so each must be read according to the variant.
 */
package app.settings2;

public final class RetryContent implements M3.e_2 {
    public final int variant;
    public final String text;
    public final y3.e_2 callback;
    public final String secondText;
    public final int number;
    public final int mask;

    public RetryContent(int number, String text, String secondText, M3.a_2 callback, int mask) {
        variant = 0;
        this.number = number;
        this.text = text;
        this.secondText = secondText;
        this.callback = callback;
        this.mask = mask;
    }

    public RetryContent(int number, int mask, M3.c_2 callback, String text, String secondText) {
        variant = 1;
        this.text = text;
        this.callback = callback;
        this.secondText = secondText;
        this.number = number;
        this.mask = mask;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (variant) {
            case 0: {
                S.q_2 composer = (S.q_2) obj;
                ((Integer) obj2).intValue();
                // Here mask supplies the flag bits, sent as mask | 1 (mask 6 gives 7). callback is
                // cast back to the M3.a_2 that the first constructor took.
                int changed = S.d_2.g0(this.mask | 1);
                TtsScreenLayout.RetryRow(this.number, this.text, this.secondText, (M3.a_2) this.callback, composer, changed);

                break;
            }
            default: {
                S.q_2 composer = (S.q_2) obj;
                ((Integer) obj2).intValue();
                // In this variant number carries the flag bits, and mask goes through unchanged as
                // the last argument. callback is the M3.c_2 from the second constructor.
                int changed = S.d_2.g0(this.number | 1);
                z3.z_2.i(this.text, (M3.c_2) this.callback, this.secondText, composer, changed, this.mask);

                break;
            }
        }

        return y3.y_2.a;
    }
}
