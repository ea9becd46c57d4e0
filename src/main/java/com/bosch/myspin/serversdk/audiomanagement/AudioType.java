package com.bosch.myspin.serversdk.audiomanagement;

/**
 *< ul>
 *<li>{@link #Ignore} - This state is deprecated. The application should ignore the audio type completely </li>
 *<li>{@link #Silent} - This state is deprecated. The application should mute the audio type </li>
 *<li>{@link #Undefined} -  Undefined AudioType state</li>
 *</ul>
 */
public enum AudioType {
    /**
     * Codes 0x01 and 0x02 still decode to these deprecated values.
     */
    @Deprecated Ignore (0x01), // Deprecated - ignore the audiotype completely
    @Deprecated Silent (0x02), // Deprecated - mute audiotype
    Main (0x03),
    Chime (0x04),
    Announcement (0x05),
    CriticalAnnouncement (0x06),
    Undefined (-1);
    private final int code;
    AudioType(int code) {
        this.code = code;
    }
    /**
     * Unknown codes map to Undefined, never null; a code of -1 also yields Undefined.
     */
    public static AudioType valueOf(int value) {
        AudioType[] values = values();
        for (AudioType input: values){
            if(value==input.code){
                return input;
            }
        }
        return Undefined;
    }
    public int valueOf() { return code; }
}
