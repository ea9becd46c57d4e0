package com.bosch.myspin.serversdk.audiomanagement;

/**
 * <ul>
 * <li>{@link #Reject}  - The application rejected the head units requested audio type </li>
 * <li>{@link #Open}    - The audio type is granted by the application</li>
 * <li>{@link #Suspend} - The audio type is suspended by the application</li>
 * <li>{@link #Close}   - The audio type should be closed by the head unit</li>
 * <li>{@link #CurrentAudioType} -  Deprecated way to get the current audio focus  </li>
 * <li>{@link #Undefined} -  Undefined AudioStatus state </li>
 * </ul>
 */
public enum AudioStatus {
    Reject (0x02),
    Open (0x03),
    Suspend (0x04),
    Close (0x06),
    /**
     * No code in this enum repeats one in AudioControl.
     */
    @Deprecated CurrentAudioType (0x8F),
    Undefined (-1);
    private final int code;
    AudioStatus(int code) {
        this.code = code;
    }
    public int valueOf() { return code; }
    /**
     * Unknown codes map to Undefined, never null, so callers need no null check.
     */
    public static AudioStatus valueOf(int value) {
        AudioStatus[] values = values();
        for (AudioStatus input: values){
            if(value==input.code){
                return input;
            }
        }
        return Undefined;
    }
}
