/*
 * Five message levels, each with a fixed integer id from Debug 0 to Fatal 4.
 */
package tr.edu.evrotra.uav.tharsis3a.havi;

public enum Severity {
    Debug(0),
    Info(1),
    Warning(2),
    Error(3),
    Fatal(4);

    public final int id;
    Severity(int id){
        this.id = id;
    }
}
