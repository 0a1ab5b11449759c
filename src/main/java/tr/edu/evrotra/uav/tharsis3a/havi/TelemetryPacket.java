/*
 * Mutable holder for one telemetry reading, with public fields, a parser for the capture time and
 * a comma-separated text form.
 */
package tr.edu.evrotra.uav.tharsis3a.havi;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class TelemetryPacket{

    public int teamId;
    public int packetNumber;
    public LocalDateTime captureTime;
    public float pressure;
    public float altitude;
    public float verticalSpeed;
    public float temperature;
    public float voltage;
    public float latitude;
    public float longitude;
    public float gpsAltitude;
    public String status;
    public float pitch;
    public float roll;
    public float yaw;
    public int spin;
    public String videoState;

    /**
     * The pattern separates day, month and four-digit year with slashes, then a space, then hour,
     * minute and second also separated by slashes, not colons.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH/mm/ss");

    /**
     * Replaces captureTime; input that does not match the pattern makes LocalDateTime.parse throw
     * DateTimeParseException.
     */
    public void setDate(String dateStr) {
        this.captureTime = LocalDateTime.parse(dateStr, formatter);
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps '.' as the decimal mark, so commas only separate fields; each %f
        // prints six decimals, and captureTime prints in LocalDateTime's ISO form, not the parse
        // pattern.
        return String.format(Locale.ENGLISH, "%d,%d,%s,%f,%f,%f,%f,%f,%f,%f,%f,%s,%f,%f,%f,%d,%s", teamId, packetNumber, captureTime, pressure, altitude, verticalSpeed, temperature, voltage, latitude, longitude, gpsAltitude, status, pitch, roll, yaw, spin, videoState);
    }

}
