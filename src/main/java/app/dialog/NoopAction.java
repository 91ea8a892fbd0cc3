package app.dialog;

import e4.LambdaBase;

import d4.NoArgFunction;

import u3.UnitValue;

/**
 * A shared stateless action whose invoke does nothing and returns UnitValue.INSTANCE.
 */
public final class NoopAction extends LambdaBase implements NoArgFunction {
    public static final NoopAction INSTANCE = new NoopAction();

    public NoopAction() {
        super(0);
    }

    @Override
    public final Object invoke() {
        return UnitValue.INSTANCE;
    }
}
