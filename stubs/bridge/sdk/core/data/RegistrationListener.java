// Stand-in for the bridge SDK (not served by any registry): the module's answer to a push-token
// registration.
package bridge.sdk.core.data;

public interface RegistrationListener {
    void notificationRegistrationTokenStatus(String token, String tokenIdentifier, String status);
}
