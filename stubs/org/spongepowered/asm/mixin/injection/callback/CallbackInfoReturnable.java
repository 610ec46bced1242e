// Stand-in for the Minecraft/Forge type org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable, written from StageBox's calls.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> {
    private final String name;
    private final boolean cancellable;
    private R returnValue;

    // host: a callback for a method about to return returnValue.
    public CallbackInfoReturnable(String name, boolean cancellable, R returnValue) {
        this.name = name;
        this.cancellable = cancellable;
        this.returnValue = returnValue;
    }

    public void cancel() {
        if (!cancellable) {
            throw new IllegalStateException("The call " + name + " is not cancellable.");
        }
    }

    // Setting a return value cancels the call, as in Mixin.
    public void setReturnValue(R value) {
        cancel();
        returnValue = value;
    }

    public boolean getReturnValueZ() {
        return returnValue instanceof Boolean b && b;
    }

    public int getReturnValueI() {
        return returnValue instanceof Number n ? n.intValue() : 0;
    }
}
