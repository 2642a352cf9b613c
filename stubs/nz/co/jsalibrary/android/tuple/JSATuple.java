// Stand-in for the jsalibrary's JSATuple (the jsalibrary is not served).
package nz.co.jsalibrary.android.tuple;

public class JSATuple<A, B> {
    private final A mA;
    private final B mB;

    public JSATuple(A a, B b) {
        mA = a;
        mB = b;
    }

    public A getA() {
        return mA;
    }

    public B getB() {
        return mB;
    }
}
