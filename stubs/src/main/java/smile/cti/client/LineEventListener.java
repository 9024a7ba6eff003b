// Replacement of the SDK line callback interface.
package smile.cti.client;

public interface LineEventListener {

    /** Any change of the line (state, parties, conference, video, recording). */
    void stateChanged(LineInfo lineInfo);
}
