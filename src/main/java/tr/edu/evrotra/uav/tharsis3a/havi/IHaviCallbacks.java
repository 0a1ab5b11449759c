/*
 * Receiver for telemetry packets and severity-tagged text messages; ConsoleForm implements it.
 */
package tr.edu.evrotra.uav.tharsis3a.havi;

public interface IHaviCallbacks{
    void telemetryReceived(TelemetryPacket packet);
    void messageReceived(Severity severity, String message);
}
