// Stand-in for the bridge SDK (not served by any registry): a sub-device with a vacation mode
// (VcnMode_B), such as a garage door opener.
package bridge.sdk.core.proxy;

public class VacationProxy extends SubDeviceProxy {
    VacationProxy(Controller controller, String tag) {
        super(controller, tag);
    }
}
