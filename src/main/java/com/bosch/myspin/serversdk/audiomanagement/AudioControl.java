package com.bosch.myspin.serversdk.audiomanagement;

/**
 * Enumeration includes information, what AudioFocus has been gained
 *< ul>
 * <li>{@link #Request} - Request the client application gain audio focus</li>
 * <li>{@link #Release} - Release the client application audio focus </li>
 * <li>{@link #CurrentAudioType} - The current valid audio type is requested </li>
 * <li>{@link #Undefined} -  Undefined AudioFocus state </li>
 * </ul>
 */
public enum AudioControl {
    Request (0x01),
    Release (0x05),
    CurrentAudioType (0x8E),
    Undefined (-1);
    private final int value;
    AudioControl(int value) {
        this.value = value;
    }
    /**
     * Returns the protocol code, not the ordinal.
     */
    public int valueOf() { return value; }
    /**
     * Unknown codes map to Undefined, never null; this overload sits beside the generated
     * valueOf(String).
     */
    public static AudioControl valueOf(int value) {
        AudioControl[] values = values();
        for (AudioControl input: values){
            if(value==input.value){
                return input;
            }
        }
        return Undefined;
    }
}
