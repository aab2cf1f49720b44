// Stand-in for the host's container (persona) manager. This host has no containers: there is no
// container info, a user is its own parent and kiosk mode is off.
package android.os;

public class PersonaManager {
    public static Bundle getKnoxInfo() {
        return null;
    }

    public int getParentId(int userId) {
        return userId;
    }

    public boolean isKioskModeEnabled(int userId) {
        return false;
    }
}
