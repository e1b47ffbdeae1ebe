// Stand-in for the shrunk zxing class com.google.zxing.common.u3817 (a Binarizer built from a LuminanceSource).
// zxing core's HybridBinarizer is final, so this one hands every call on to a HybridBinarizer over the same source.
package com.google.zxing.common;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;

public class u3817 extends Binarizer {

    private final HybridBinarizer binarizer;

    public u3817(LuminanceSource source) {
        super(source);
        binarizer = new HybridBinarizer(source);
    }

    @Override
    public BitArray getBlackRow(int y, BitArray row) throws NotFoundException {
        return binarizer.getBlackRow(y, row);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        return binarizer.getBlackMatrix();
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        return new u3817(source);
    }
}
