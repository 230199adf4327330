// Stand-in for the bridge SDK (not served by any registry): a light. An operation is requested,
// then completed when the light reports its new level.
package bridge.sdk.core.proxy;

import bridge.sdk.core.data.DeviceAttributes.DeviceAttribute;
import bridge.sdk.core.data.DeviceAttributes.PowerLevel;
import bridge.sdk.core.data.LocalDataStore;

public class LightProxy extends SubDeviceProxy {

    public enum Operation {
        OperationNone,
        OperationRequested,
        OperationStarted,
        OperationFailed,
        OperationCompleted
    }

    public enum Light {
        LightOn,
        LightPartiallyOn,
        LightOff
    }

    public enum Direction {
        TurningOn,
        TurningOff
    }

    public static class Status {
        public Operation operation = Operation.OperationNone;
        public Light light = Light.LightOff;
        public Direction direction = Direction.TurningOn;
    }

    private final Status status = new Status();

    LightProxy(Controller controller, String tag) {
        super(controller, tag);
    }

    @Override
    DeviceAttribute mainAttribute() {
        return DeviceAttribute.On_P;
    }

    /** A light keeps one status, under its tag. */
    public String currentStatusKey() {
        return getTag();
    }

    public Status statusFor(String key) {
        return key.equals(getTag()) ? status : new Status();
    }

    public void turnOn() {
        operate(PowerLevel.On, 100);
    }

    public void turnOff() {
        operate(PowerLevel.Off, 0);
    }

    public void toggle() {
        if (getDimPercent() > 0) {
            turnOff();
        } else {
            turnOn();
        }
    }

    public void dimTo(int percent) {
        operate(PowerLevel.DimPercent, percent);
    }

    public int getDimPercent() {
        return (Integer) getValues().get(DeviceAttribute.On_P);
    }

    private void operate(PowerLevel command, int percent) {
        status.operation = Operation.OperationRequested;
        status.direction = percent > getDimPercent() ? Direction.TurningOn : Direction.TurningOff;
        LocalDataStore.getInstance().storeCommand(getDeviceId(), getTag(), command, percent);
    }

    @Override
    public void reported() {
        super.reported();
        int percent = getDimPercent();
        if (status.operation == Operation.OperationRequested) {
            status.operation = Operation.OperationCompleted;
        }
        status.light = percent >= 100 ? Light.LightOn : percent > 0 ? Light.LightPartiallyOn : Light.LightOff;
    }

    @Override
    public void timeOutOperation() {
        super.timeOutOperation();
        status.operation = Operation.OperationFailed;
    }
}
