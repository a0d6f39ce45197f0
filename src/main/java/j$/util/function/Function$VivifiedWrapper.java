/*
 * Adapts a java.util.function.Function to the j$ Function interface by holding it and forwarding
 * apply, equals and hashCode to it. convert returns null for null, gives back the field a of an
 * o_2, sends a UnaryOperator to its own wrapper, and otherwise wraps here; andThen and compose
 * pass their argument through o_2.a, then convert the result.
 */
package j$.util.function;

public final class Function$VivifiedWrapper implements Function {
    public final java.util.function.Function a;

    public Function$VivifiedWrapper(java.util.function.Function function) {
        this.a = function;
    }

    public static Function convert(java.util.function.Function function) {
        if (function == null) {
            return null;
        }
        // An o_2 already holds a j$ Function, so returning it avoids stacking wrappers.
        if (function instanceof o_2) {
            return ((o_2) function).a;
        }
        if (function instanceof java.util.function.UnaryOperator) {
            return UnaryOperator$VivifiedWrapper.convert((java.util.function.UnaryOperator) function);
        }
        return new Function$VivifiedWrapper(function);
    }

    @Override // j$.util.function.Function
    public final Function andThen(Function function) {
        return convert(this.a.andThen(o_2.a(function)));
    }

    @Override // j$.util.function.Function
    public final Object apply(Object obj) {
        return this.a.apply(obj);
    }

    @Override // j$.util.function.Function
    public final Function compose(Function function) {
        return convert(this.a.compose(o_2.a(function)));
    }

    @Override
    public final boolean equals(Object obj) {
        java.util.function.Function function = this.a;
        // Unwrapping first lets two wrappers around one function compare equal, consistent with
        // hashCode delegating to a.
        if (obj instanceof Function$VivifiedWrapper) {
            obj = ((Function$VivifiedWrapper) obj).a;
        }
        return function.equals(obj);
    }

    @Override
    public final int hashCode() {
        return this.a.hashCode();
    }
}
