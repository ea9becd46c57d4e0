package com.bosch.myspin.serversdk.audiomanagement;

/**
 * The result of an audio focus request.
 *< ul>
 *<li>{@link #NoError} - Response message in case the Audio Request was successful</li>
 *<li> {@link #UnknownError} -  Response message in case the Audio Request failed</li>
 *<li> {@link #Undefined} -  Undefined AudioRequestResult state </li>
 *</ul>
 */
public enum AudioRequestResult {
    NoError (0x00),
    /**
     * 0xff is 255 as an int; a signed byte -1 passed in matches Undefined, not UnknownError.
     */
    UnknownError (0xff),
    Undefined (-1);
    private final int code;
    AudioRequestResult(int code) {
        this.code = code;
    }
    public int valueOf() { return code; }
    /**
     * Unknown codes map to Undefined, never null.
     */
    public static AudioRequestResult valueOf(int value) {
        AudioRequestResult[] values = values();
        for (AudioRequestResult input: values){
            if(value==input.code){
                return input;
            }
        }
        return Undefined;
    }
}
